/*
 * Binds each budget row from the cursor: category, account and period label as discrete texts, the
 * budget amount, and the spent amount. Theme then sets the progress bar and colour from spent
 * against budget. The period labels are read once in the constructor and shared by all rows.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Budget rows of a table_budgets cursor: category, account, period, amount spent against the
 * budget, with the bar and colour of Theme.setProgressBudget.
 */
public class AdapterBudgets extends CursorAdapter {

    private Database database;
    private Currency currency;
    private List<String> periods;

    public AdapterBudgets(Context context, Cursor cursor, Database database, Function func) {
        super(context, cursor, 0);
        this.database = database;
        // Uses its own Currency and its one-argument format, so amounts use the default currency
        // format rather than a per-account one.
        currency = new Currency(context);
        // Misma lista de periodos que FragmentBudgets: sin la entrada 1
        periods = func.getListFromResource(R.array.reports_03);
        // remove(1) drops the entry at index 1 and shifts the later ones down, so a stored period
        // of 1 shows what was entry 2 of reports_03.
        periods.remove(1);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_budget, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        double spent = database.getDouble(cursor, "amount");
        double budget = database.getDouble(cursor, "budget");

        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);

        TextView textCategory = view.findViewById(R.id.textCategory);
        textCategory.setText(database.getString(cursor, "category"));
        textCategory.setTextColor(theme.getRowTextColor());

        theme.setRowTextDiscrete(R.id.textAccount).setText(database.getString(cursor, "account"));
        // The stored period must be a valid index of the shortened list; any other value throws
        // IndexOutOfBoundsException.
        theme.setRowTextDiscrete(R.id.textPeriod).setText(periods.get(database.getInteger(cursor, "period")));
        theme.setRowTextDiscrete(R.id.textBudget).setText(currency.format(budget));

        TextView textSpent = view.findViewById(R.id.textSpent);
        textSpent.setText(currency.format(spent));
        ProgressBar progressBudget = view.findViewById(R.id.progressBudget);
        // The spent text is set first so Theme.setProgressBudget can recolour it together with the
        // bar, based on spent against budget.
        theme.setProgressBudget(textSpent, progressBudget, spent, budget);
    }
}
