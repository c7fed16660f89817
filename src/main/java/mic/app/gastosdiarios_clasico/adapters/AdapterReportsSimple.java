/*
 * Binds ModelReportSimple lines to row_report_simple rows, with a Theme per row for the background
 * and colours. Concept and amount share one size, fixed once in the constructor. The detail takes
 * the theme's discrete styling and is hidden when empty. The amount's colour follows its sign.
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
import mic.app.gastosdiarios_clasico.models.ModelReportSimple;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Single-sign report lines: concept (category by day, period label otherwise), detail when
 * there is one, and the amount coloured by its sign. textSize is added in sp to the base size
 * of concept and amount (12 on phones, 16 on tablets).
 */
public class AdapterReportsSimple extends ArrayAdapter<ModelReportSimple> {

    private Currency currency;
    private int textSize;

    public AdapterReportsSimple(Context context, Currency currency, boolean isTablet, List<ModelReportSimple> list, int textSize) {
        super(context, 0, list);
        this.currency = currency;
        // E.g. a phone with textSize 2 gives 12 + 2 = 14 sp, and a tablet with 0 gives 16 sp; a
        // negative value makes the text smaller.
        this.textSize = (isTablet ? 16 : 12) + textSize;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_report_simple, parent, false);
        }

        ModelReportSimple item = getItem(position);
        Theme theme = new Theme(getContext(), view);
        theme.setRowLayout(R.id.layoutRow);

        TextView textConcept = view.findViewById(R.id.textConcept);
        textConcept.setText(item.getConcept());
        textConcept.setTextColor(theme.getRowTextColor());
        textConcept.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // The theme hands back the detail TextView found by this id, so the same view is filled
        // below.
        TextView textDetail = theme.setRowTextDiscrete(R.id.textDetail);
        textDetail.setText(item.getDetail());
        // getDetail must not be null, since isEmpty is called on it. An empty detail hides the
        // view, and visibility is set both ways because rows are recycled.
        textDetail.setVisibility(item.getDetail().isEmpty() ? View.GONE : View.VISIBLE);

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(item.getAmount()));
        // Only "+" takes the income colour; every other sign is shown as an expense.
        textAmount.setTextColor(item.getSign().equals("+") ? theme.getIncomeTextColor() : theme.getExpenseTextColor());
        textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        return view;
    }
}
