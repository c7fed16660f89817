/*
 * Binds ModelReportCategory lines to row_report_category rows. For each bind a Theme on the row
 * styles its layout and colours. The Database supplies the icon for the category, sign and
 * account, or the transfer icon. The amount is formatted by Currency and coloured by sign. The
 * share of the period total is derived here and shown both as text and as progress.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelReportCategory;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Report by category lines: category icon, title ("Food (4)"), total, and its share of the
 * period total as a percentage and a bar.
 */
public class AdapterReportsByCategory extends ArrayAdapter<ModelReportCategory> {

    /**
     * Used only to look up each line's category icon.
     */
    private Database database;
    private Currency currency;
    /**
     * Size in sp for title and amount: 18 on tablets, 14 on phones.
     */
    private int textSize;

    public AdapterReportsByCategory(Context context, Database database, Currency currency, boolean isTablet, List<ModelReportCategory> list) {
        super(context, 0, list);
        this.database = database;
        this.currency = currency;
        textSize = isTablet ? 18 : 14;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_report_category, parent, false);
        }

        ModelReportCategory item = getItem(position);
        Theme theme = new Theme(getContext(), view);
        theme.setRowLayout(R.id.layoutRow);
        // A zero or negative period total gives 0 instead of dividing by it. E.g. amount 25 of a
        // total of 200 gives 25 * 100 / 200 = 12.5.
        double percent = item.getSumTotal() > 0 ? item.getAmount() * 100 / item.getSumTotal() : 0;

        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        imageCategory.setImageResource(database.getCategoryIcon(item.getCategory(), item.getSign(), item.getAccount(), item.isTransfer()));

        TextView textTitle = view.findViewById(R.id.textTitle);
        textTitle.setText(item.getTitle());
        textTitle.setTextColor(theme.getRowTextColor());
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(item.getAmount()));
        // Only "+" counts as income; any other sign gets the expense colour.
        textAmount.setTextColor(item.getSign().equals("+") ? theme.getIncomeTextColor() : theme.getExpenseTextColor());
        textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // The default locale picks the decimal separator, and %% prints a literal percent sign.
        // 12.5 shows as "12.5 %", or "12,5 %" where a comma is the separator.
        theme.setRowTextDiscrete(R.id.textPercent).setText(String.format(Locale.getDefault(), "%.1f %%", percent));

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        // The bar takes whole points, so the value is rounded: 12.5 becomes 13 and 12.4 becomes
        // 12.
        progressBar.setProgress((int) Math.round(percent));

        return view;
    }
}
