/*
 * Builds a month view of daily income and expense from the movements database and keeps it in step
 * with edits. Month and year are read from shared preferences when the view is created, changed
 * through the two chooser dialogs and saved back; each change, each resume and each closed detail
 * dialog reruns updateAgenda, which refills three parallel per-day lists: the rows shown by the
 * adapter, and the CSV and export rows used by the share button. Tapping a day or the list button
 * passes a SQL condition to dialogDetail, which stores it in preferences before listing the
 * matching movements.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsDouble;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.models.ModelReportDouble;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Agenda: every day of the chosen month with its income, expense and balance (income minus
 * expense of that day), and the month's totals. A day, or the list button for the whole month,
 * opens its movements, each with the record menu.
 */
public class FragmentAgenda extends Fragment {

    /**
     * Passed along with every getSumMultiCurrency call made here.
     */
    private static final String TAG = "FRAGMENT_AGENDA";
    /**
     * Handed to AdapterList for the rows of the detail dialog.
     */
    private static final int TEXT_SMALL = 0;

    private Context context;
    private Currency currency;
    private Function func;
    private CustomDialog dialog;
    private Database database;
    private SharedPreferences preferences;

    private Button spinnerMonth;
    private Button spinnerYear;
    private TextView textIncome;
    private TextView textExpense;
    private TextView textBalance;
    private AdapterReportsDouble adapter;

    /**
     * The three lists hold one entry per day at the same index; updateAgenda clears and refills
     * these instances rather than replacing them, and notifyDataSetChanged then redraws the list
     * built on listDays.
     */
    private List<ModelReportDouble> listDays = new ArrayList<>();
    private List<String[]> listCSV = new ArrayList<>();
    private List<ModelExport> listExport = new ArrayList<>();

    /**
     * Month is 1-based (1 to 12); every use as an array index or Calendar month subtracts one.
     */
    private int month;
    private int year;

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        // Kept for onCreateView, which builds all helper objects from it.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_agenda, container, false);

        currency = new Currency(context);
        func = new Function(context);
        dialog = new CustomDialog(context);
        database = new Database(context);
        preferences = func.getSharedPreferences();

        // Without a saved value both default to the current date; saveChanges writes the same
        // keys, so a chosen period is kept for the next visit.
        month = preferences.getInt("views_month_number", func.getMonthNumber(func.getDate()));
        year = preferences.getInt("views_year_number", func.getYearNumber(func.getDate()));

        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);

        TextView textAccountName = theme.setTextView(R.id.textAccountName);
        textAccountName.setText(func.getSelectedAccounts(database));

        LinearLayout layoutToolBar = view.findViewById(R.id.layoutToolBar);
        layoutToolBar.setBackgroundResource(theme.getToolBarBackground());

        spinnerMonth = theme.setSpinner(R.id.spinnerMonth);
        spinnerYear = theme.setSpinner(R.id.spinnerYear);
        ImageButton imageList = view.findViewById(R.id.imageList);
        ImageButton imageShare = view.findViewById(R.id.imageShare);
        imageList.setImageResource(theme.getAgendaList());
        imageShare.setImageResource(theme.getShare());

        ListView listAgenda = theme.setListView(R.id.listAgenda);
        textIncome = theme.setTotalText(R.id.textIncome);
        textExpense = theme.setTotalText(R.id.textExpense);
        textBalance = theme.setTotalText(R.id.textBalance);

        TextView textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        // When the currency symbol is hidden, its ISO code is shown once under the list instead.
        if (currency.isCurrencyHidden()) {
            textCurrencyUsed.setText(func.getstr(R.string.currency_used) + " " + currency.getIsoCode());
            textCurrencyUsed.setVisibility(View.VISIBLE);
        }

        adapter = new AdapterReportsDouble(context, currency, func.isTablet(), listDays);
        listAgenda.setAdapter(adapter);

        spinnerMonth.setOnClickListener(v -> getListMonths());
        spinnerYear.setOnClickListener(v -> getListYears());

        // Positions match listDays because the adapter is built on that list; the stored date has
        // the day/month/year form built in updateAgenda.
        listAgenda.setOnItemClickListener((parent, v, position, id) -> {
            String date = listDays.get(position).getDate();
            dialogDetail("date='" + date + "'", func.getDateToDisplay(date));
        });

        // Whole-month filter on the month and year columns, with unpadded numbers such as
        // month='3'.
        imageList.setOnClickListener(v -> dialogDetail("month='" + month + "' AND year='" + year + "'", getSubtitle()));

        // Shares the rows from the last updateAgenda run, so they match what is on screen.
        imageShare.setOnClickListener(v -> new FileShare(context).setFileExcelFromAgenda(getSubtitle(), listCSV, listExport));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);

        // Los registros pueden haber cambiado en ActivityEditRecords
        updateAgenda();
    }

    /**
     * Movements of the given period in the detail dialog. The filter and order go to the
     * preferences MenuRecords reads to refresh the list after a change.
     */
    private void dialogDetail(String where, String subtitle) {

        // The transfer text from the preference key is appended after the period condition in both
        // filters.
        String transfer = func.getSqlTransfer("transfers_reports_by_date");
        // Only the cursor filter is restricted to the selected accounts; sumWhere carries the
        // period and transfer parts alone.
        String cursorWhere = database.getSqlAccounts() + " AND " + where + " " + transfer;
        String sumWhere = where + " " + transfer;

        // apply updates the in-memory preferences at once, so these values are readable as soon as
        // the dialog opens, while the disk write happens later.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cursor_where", cursorWhere);
        editor.putString("cursor_order", "date_idx");
        editor.putString("sum_where", sumWhere);
        editor.apply();

        Cursor cursor = database.getCursorWhere("table_movements", "*", cursorWhere, "date_idx");

        Dialog dialogList = dialog.buildDialog(R.layout.dialog_list_detail, true);
        dialog.setTitleDialog(R.id.titleDialog).setText(subtitle);
        ListView listDetail = dialog.setListViewDialog(R.id.listDetail);
        TextView textTotal = dialog.setTotalText(R.id.textTotal);
        dialog.setTextDialog(R.id.textCurrencyUsed).setVisibility(View.GONE);
        Button buttonExport = dialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);

        // The sign argument is "*" here, where getSum passes "+" or "-".
        textTotal.setText(currency.format(database.getSumMultiCurrency("*", sumWhere, TAG)));

        AdapterList adapterList = new AdapterList(context, cursor, database, func, currency, TEXT_SMALL, true);
        listDetail.setAdapter(adapterList);
        listDetail.setOnItemClickListener((parent, view, position, id) -> {
            MenuRecords menuRecords = new MenuRecords(context, adapterList);
            menuRecords.setValues(id, "*");
            // The menu receives the dialog's total label along with the adapter and record id.
            menuRecords.setTotal(textTotal);
            menuRecords.show(view);
        });

        // No matching movements means nothing to export.
        if (cursor.getCount() == 0) {
            buttonExport.setVisibility(View.INVISIBLE);
        }

        // Exports whatever cursor the adapter holds at click time, not the one captured when the
        // dialog opened.
        buttonExport.setOnClickListener(v -> new FileShare(context).setFileExcelAgendaDetail1(subtitle, adapterList.getCursor()));

        buttonClose.setOnClickListener(v -> dialogList.dismiss());

        // Un registro borrado o cambiado en el detalle cambia los importes del día
        dialogList.setOnDismissListener(d -> {
            // Releases the adapter's current cursor before the agenda is rebuilt.
            adapterList.getCursor().close();
            updateAgenda();
        });
    }

    private void getListMonths() {

        Dialog dialogList = dialog.buildDialog(R.layout.dialog_listview, true);
        List<String> months = func.getListFromResource(R.array.months);
        ListView listView = func.createListToChoose(dialogList, spinnerMonth.getText().toString(), months);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The chooser lists the months array in order, so position 2 becomes month 3.
            month = position + 1;
            saveChanges();
            updateAgenda();
            dialogList.dismiss();
        });
    }

    private void getListYears() {

        Dialog dialogList = dialog.buildDialog(R.layout.dialog_listview, true);
        List<String> years = database.getYears("DESC");
        // A year with no movements, kept from preferences, would be missing from the database
        // list; it is put at the front so the chooser always contains the current selection.
        if (!years.contains(String.valueOf(year))) {
            years.add(0, String.valueOf(year));
        }
        ListView listView = func.createListToChoose(dialogList, spinnerYear.getText().toString(), years);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            year = func.strToInt(years.get(position));
            saveChanges();
            updateAgenda();
            dialogList.dismiss();
        });
    }

    private String getSubtitle() {
        // Turns the 1-based month back into an index of the months array.
        return func.getElementFromResource(month - 1, R.array.months) + " " + year;
    }

    private double getSum(String sign, String date) {
        // Matches movements by the exact date string, so the format must equal the one stored in
        // the date column.
        String where = "date='" + date + "' " + func.getSqlTransfer("transfers_reports_by_date");
        return database.getSumMultiCurrency(sign, where, TAG);
    }

    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("views_month_number", month);
        editor.putInt("views_year_number", year);
        editor.apply();
    }

    /**
     * One row per day of the month, numbered by its day for the export, and the month's totals.
     */
    private void updateAgenda() {

        listDays.clear();
        listCSV.clear();
        listExport.clear();
        double totalIncome = 0;
        double totalExpense = 0;

        spinnerMonth.setText(func.getElementFromResource(month - 1, R.array.months));
        spinnerYear.setText(String.valueOf(year));

        List<String> weekDays = func.getListFromResource(R.array.week_days);
        // GregorianCalendar takes a 0-based month; getActualMaximum then gives the month's length,
        // from 28 to 31, for example 29 for February of a leap year.
        Calendar calendar = new GregorianCalendar(year, month - 1, 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int day = 1; day <= lastDay; day++) {
            // Moving the same calendar to each day lets DAY_OF_WEEK be read for it; Calendar
            // numbers Sunday as 1 through Saturday as 7.
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // The same padded day/month/year string is used for the sums and for the day's detail
            // filter.
            String date = func.doubleDigit(day) + "/" + func.doubleDigit(month) + "/" + year;
            // Subtracting one maps Sunday to index 0 of week_days; a Monday (2) reads index 1.
            String title = func.doubleDigit(day) + " " + weekDays.get(calendar.get(Calendar.DAY_OF_WEEK) - 1);
            // Two sum queries per day, so a 31-day month runs 62 queries each time the agenda is
            // rebuilt.
            double income = getSum("+", date);
            double expense = getSum("-", date);

            listDays.add(new ModelReportDouble(title, func.doubleDigit(day), date, income, expense));
            // CSV columns are the day number, income, expense and that day's balance, already
            // formatted as currency.
            listCSV.add(new String[]{String.valueOf(day), currency.format(income),
                    currency.format(expense), currency.format(income - expense)});
            listExport.add(new ModelExport(day, title, income, expense, ""));
            totalIncome += income;
            totalExpense += expense;
        }

        // Totals are the sums of the daily values, and the month's balance is their difference,
        // for example 500 income and 320 expense showing 180.
        adapter.notifyDataSetChanged();
        textIncome.setText(currency.format(totalIncome));
        textExpense.setText(currency.format(totalExpense));
        textBalance.setText(currency.format(totalIncome - totalExpense));
    }
}
