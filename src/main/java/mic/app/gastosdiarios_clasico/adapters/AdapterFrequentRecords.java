/*
 * Binds frequent-operation rows from a cursor: category, optional detail, frequency label, next
 * date, signed amount colour and an enabled switch image. The frequency labels are read once from
 * a resource array and indexed by each row's period column.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Frequent operation rows of a table_automatics cursor: category, detail, frequency, next
 * date, the amount coloured by its sign and the on/off switch.
 */
public class AdapterFrequentRecords extends CursorAdapter {

    private Database database;
    private Function func;
    private Currency currency;
    private List<String> frequencies;

    public AdapterFrequentRecords(Context context, Cursor cursor, Database database, Function func) {
        super(context, cursor, 0);
        this.database = database;
        this.func = func;
        // Amounts use this adapter's own Currency with its one-argument default format.
        currency = new Currency(context);
        // The period column must be a valid index into this list, or bindView throws
        // IndexOutOfBoundsException.
        frequencies = func.getListFromResource(R.array.frequent_list);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_frequent_record, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String detail = database.getString(cursor, "detail");
        String nextDate = database.getString(cursor, "next_date");
        boolean enabled = database.getBoolean(cursor, "enabled");

        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);

        TextView textCategory = view.findViewById(R.id.textCategory);
        textCategory.setText(database.getString(cursor, "category"));
        textCategory.setTextColor(theme.getRowTextColor());

        TextView textDetail = theme.setRowTextDiscrete(R.id.textDetail);
        textDetail.setText(detail);
        // An empty detail hides its line so the row closes up instead of leaving a blank gap.
        textDetail.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);

        theme.setRowTextDiscrete(R.id.textFrequency).setText(frequencies.get(database.getInteger(cursor, "period")));
        // An empty next_date shows blank and is never passed to getDateToDisplay; any other value
        // is converted to display form.
        theme.setRowTextDiscrete(R.id.textNextDate).setText(nextDate.isEmpty() ? "" : func.getDateToDisplay(nextDate));

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(database.getDouble(cursor, "amount")));
        // Only a sign of "+" takes the income colour; any other sign value shows as an expense.
        textAmount.setTextColor(database.getString(cursor, "sign").equals("+") ? theme.getIncomeTextColor() : theme.getExpenseTextColor());

        ImageView imageEnabled = view.findViewById(R.id.imageEnabled);
        // Only the switch image reflects the enabled flag; the rest of the row looks the same
        // either way.
        imageEnabled.setImageResource(enabled ? R.drawable.switch_on_small : R.drawable.switch_off_small);
    }
}
