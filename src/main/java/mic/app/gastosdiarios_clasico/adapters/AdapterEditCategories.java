/*
 * Binds category rows from a cursor through Database getters and IconFactory. One adapter-wide
 * flag decides whether each row also shows its account, and the per-row selected column drives the
 * mark. All row parts are set again on every bind.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Category rows of a table_categories cursor: icon, name, a mark on the rows selected for
 * copy or delete, and the account when the list shows all accounts.
 */
public class AdapterEditCategories extends CursorAdapter {

    private Database database;
    private IconFactory iconFactory;
    /**
     * Defaults to false, so the account line is hidden until setAllAccounts(true). Rows already
     * bound change only when rebound, for example after notifyDataSetChanged.
     */
    private boolean allAccounts;

    public AdapterEditCategories(Activity activity, Cursor cursor, Database database, IconFactory iconFactory) {
        super(activity, cursor, 0);
        this.database = database;
        this.iconFactory = iconFactory;
    }

    public void setAllAccounts(boolean allAccounts) {
        this.allAccounts = allAccounts;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_edit_category, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String icon = database.getString(cursor, "icon");

        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);

        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        // The "empty_image" value maps to the placeholder drawable; any other name is resolved by
        // IconFactory.
        imageCategory.setImageResource(icon.equals("empty_image") ? R.drawable.category_empty : iconFactory.getCategoryResource(icon));

        TextView textCategory = view.findViewById(R.id.textCategory);
        textCategory.setText(database.getString(cursor, "category"));
        textCategory.setTextColor(theme.getRowTextColor());

        TextView textAccount = theme.setRowTextDiscrete(R.id.textAccount);
        textAccount.setText(database.getString(cursor, "account"));
        // GONE removes the account line and its space when the list covers a single account.
        textAccount.setVisibility(allAccounts ? View.VISIBLE : View.GONE);

        // INVISIBLE keeps the mark's space so names stay aligned whether or not the row is
        // selected.
        view.findViewById(R.id.imageSelected).setVisibility(database.getBoolean(cursor, "selected") ? View.VISIBLE : View.INVISIBLE);
    }
}
