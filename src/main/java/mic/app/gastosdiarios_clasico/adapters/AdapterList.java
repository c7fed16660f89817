/*
 * Binds movement rows from a cursor through Database and Function: formatted date and time,
 * account, signed amount colour, photo mark and, when enabled, category icon, name and detail. The
 * size index and the showCategory flag are fixed per adapter in the constructor.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Movement rows of a table_movements cursor: category icon, category, detail, account, date
 * and time, the amount coloured by its sign, and a mark when the record has photos.
 * textSize 0 (small) or 1 (medium) gives 14 or 16 sp for category and amount. showCategory
 * false leaves out icon, category and detail, for lists whose records all share them (the
 * records of one frequent operation).
 */
public class AdapterList extends CursorAdapter {

    private Database database;
    private Function func;
    private Currency currency;
    private int textSize;
    private boolean showCategory;

    public AdapterList(Context context, Cursor cursor, Database database, Function func, Currency currency, int textSize, boolean showCategory) {
        super(context, cursor, 0);
        this.database = database;
        this.func = func;
        this.currency = currency;
        // The index is turned into sp here, so the field holds sp: textSize 0 gives 14 and 1 gives
        // 16.
        this.textSize = 14 + 2 * textSize;
        this.showCategory = showCategory;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String category = database.getString(cursor, "category");
        String sign = database.getString(cursor, "sign");
        String account = database.getString(cursor, "account");
        String detail = database.getString(cursor, "detail");
        // Date and time are each converted by Function to display form and joined with one space.
        String date = func.getDateToDisplay(database.getString(cursor, "date"))
                + " " + func.getTimeToDisplay(database.getString(cursor, "time"));

        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        // One visibility value drives both the icon and the category name, so they are shown or
        // hidden together.
        int visibility = showCategory ? View.VISIBLE : View.GONE;

        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        imageCategory.setVisibility(visibility);
        TextView textCategory = view.findViewById(R.id.textCategory);
        textCategory.setVisibility(visibility);
        TextView textDetail = theme.setRowTextDiscrete(R.id.textDetail);
        // The detail line shows only when categories are shown and the detail is not empty;
        // otherwise GONE frees its space.
        textDetail.setVisibility(showCategory && !detail.isEmpty() ? View.VISIBLE : View.GONE);

        // Category views are filled only when visible; hidden ones may keep a recycled row's
        // content, which is not seen.
        if (showCategory) {
            // Database chooses the icon from the category, sign, account and transfer flag
            // together, so the same category can show different icons for transfers.
            imageCategory.setImageResource(database.getCategoryIcon(category, sign, account, database.getBoolean(cursor, "transfer")));
            textCategory.setText(category);
            textCategory.setTextColor(theme.getRowTextColor());
            textCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            textDetail.setText(detail);
        }

        // Account and date are set on every row, whether or not categories are shown.
        theme.setRowTextDiscrete(R.id.textAccount).setText(account);
        theme.setRowTextDiscrete(R.id.textDate).setText(date);

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(database.getDouble(cursor, "amount")));
        // Only a sign of "+" takes the income colour; any other value is shown as an expense.
        textAmount.setTextColor(sign.equals("+") ? theme.getIncomeTextColor() : theme.getExpenseTextColor());
        textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // An empty picture column hides the photo mark; any other value shows it.
        view.findViewById(R.id.imagePhoto).setVisibility(database.getString(cursor, "picture").isEmpty() ? View.GONE : View.VISIBLE);
    }
}
