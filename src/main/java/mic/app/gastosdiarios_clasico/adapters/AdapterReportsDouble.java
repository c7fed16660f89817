/*
 * Binds ModelReportDouble lines to row_report_double rows, with a Theme on each row for its
 * background and colours. The private setText helper fills title, income, expense and balance with
 * one colour each and the shared size. The balance is not stored in the item; it is computed on
 * every bind from income and expense.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelReportDouble;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Income/expense report lines: period title, income, expense and their difference.
 */
public class AdapterReportsDouble extends ArrayAdapter<ModelReportDouble> {

    private Currency currency;
    /**
     * 18 sp on tablets and 14 on phones, used for all four texts of a row.
     */
    private int textSize;

    public AdapterReportsDouble(Context context, Currency currency, boolean isTablet, List<ModelReportDouble> list) {
        super(context, 0, list);
        this.currency = currency;
        textSize = isTablet ? 18 : 14;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_report_double, parent, false);
        }

        ModelReportDouble item = getItem(position);
        Theme theme = new Theme(getContext(), view);
        theme.setRowLayout(R.id.layoutRow);
        // E.g. income 300 and expense 450 give a balance of -150.
        double balance = item.getIncome() - item.getExpense();

        setText(view, R.id.textTitle, item.getTitle(), theme.getRowTextColor());
        setText(view, R.id.textIncome, currency.format(item.getIncome()), theme.getIncomeTextColor());
        setText(view, R.id.textExpense, currency.format(item.getExpense()), theme.getExpenseTextColor());
        // Zero and positive balances take the income colour; only a negative one, such as -150,
        // takes the expense colour.
        setText(view, R.id.textBalance, currency.format(balance),
                balance < 0 ? theme.getExpenseTextColor() : theme.getIncomeTextColor());

        return view;
    }

    /**
     * Finds the view by id within this row and sets its text, its colour and the common textSize,
     * so one call fills one cell.
     */
    private void setText(View view, int id, String text, int color) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }
}
