/*
 * Binds each account row straight from the cursor through Database column getters, using a
 * Currency formatter and IconFactory supplied by the caller and shared by all rows. newView only
 * inflates row_account. bindView then sets icon, texts, colours and the selected mark on every
 * bind, so a recycled view is fully reset.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Account rows of a table_accounts cursor: icon, name, detail, balance in the account's own
 * currency, and a mark on the accounts selected for the home screen.
 */
public class AdapterAccounts extends CursorAdapter {

    private Database database;
    private Currency currency;
    private IconFactory iconFactory;

    public AdapterAccounts(Context context, Cursor cursor, Database database, Currency currency, SharedPreferences preferences, IconFactory iconFactory) {
        // Flags 0 turn off auto-requery and the content observer, so changed data shows only after
        // the caller hands over a new cursor with changeCursor or swapCursor.
        super(context, cursor, 0);
        this.database = database;
        this.currency = currency;
        this.iconFactory = iconFactory;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_account, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String isoCode = database.getString(cursor, "iso_code");
        double balance = database.getDouble(cursor, "balance");

        // A Theme is built per bind on the row view so the row background and text colours follow
        // the current theme.
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);

        ImageView imageAccount = view.findViewById(R.id.imageAccount);
        imageAccount.setImageResource(iconFactory.getAccountResource(database.getString(cursor, "icon")));

        TextView textAccount = view.findViewById(R.id.textAccount);
        textAccount.setText(database.getString(cursor, "account"));
        textAccount.setTextColor(theme.getRowTextColor());

        theme.setRowTextDiscrete(R.id.textDetail).setText(database.getString(cursor, "detail"));

        TextView textBalance = view.findViewById(R.id.textBalance);
        // Formats with the account's own ISO code and the symbol looked up for it through
        // Database, so accounts in different currencies show their own symbols.
        textBalance.setText(currency.format(balance, isoCode, database.getSymbolFromIsoCode(isoCode)));
        // Only a negative balance takes the expense colour; zero counts as income, so 0.0 shows in
        // the income colour.
        textBalance.setTextColor(balance < 0 ? theme.getExpenseTextColor() : theme.getIncomeTextColor());

        // INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not the
        // account is selected.
        view.findViewById(R.id.imageSelected).setVisibility(database.getBoolean(cursor, "selected") ? View.VISIBLE : View.INVISIBLE);
    }
}
