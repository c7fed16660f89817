/*
 * Builds income and expense reports over the movements table, grouped by one day, a chosen date
 * range, the days of a month, weeks, fortnights, months or years. Each report is either two-column
 * (income against expense) or single-sign. The choices are restored from SharedPreferences in
 * onCreateView and changed through picker dialogs, and every change starts an asyncUpdate. That
 * task runs prepareViews on the UI thread, then createReport in the background to fill listSimple
 * or listDouble and the running totals and save the choices, then updateViews to bind the adapter
 * and fill the chart and export lists. The field cursor is shared by the builders and by the
 * getString, getAmount and getWeek helpers.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityGraph;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsDouble;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsSimple;
import mic.app.gastosdiarios_clasico.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.models.ModelReportDouble;
import mic.app.gastosdiarios_clasico.models.ModelReportSimple;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentReportByDate extends Fragment {

    private static final String TAG = "REPORT_BY_DATE";
    /**
     * Values of type. They double as positions in list1 (reports_01), because getListTypes stores
     * the picked position straight into type.
     */
    private static final int DOUBLE_REPORT = 0;
    private static final int INCOME_SIMPLE = 1;
    private static final int EXPENSE_SIMPLE = 2;

    /**
     * Values of period, also positions in list2 (reports_02), since getListPeriods assigns the
     * picked position to period. REPORT_BY_DAY being 0 also matches action 0 of
     * showDialogCalendar.
     */
    private static final int REPORT_BY_DAY = 0;
    private static final int REPORT_BY_PERIOD = 1;
    private static final int REPORT_DAILY = 2;
    private static final int REPORT_WEEKLY = 3;
    private static final int REPORT_BIWEEKLY = 4;
    private static final int REPORT_MONTHLY = 5;
    private static final int REPORT_ANNUALLY = 6;
    /**
     * Value of the account_selection preference for which updateBalance adds every amount without
     * applying an account rate.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int TEXT_SMALL = 0;
    private Context context;
    private Currency currency;
    private Function func;
    private CustomDialog dialog;
    private Database database;
    private SharedPreferences preferences;
    /**
     * Cursor of the report being built. Builders assign it, and getString, getAmount and getWeek
     * read its current row, so they are only valid while a builder is walking it.
     */
    private Cursor cursor;

    private Button spinnerType;
    private Button spinnerPeriod;
    private Button spinnerLeft;
    private Button spinnerRight;
    private ListView listReport;
    private Button buttonExport;
    private Button buttonGraph;

    private TextView textIncome;
    private TextView textExpense;
    private TextView textBalance;
    private TextView textCurrencyUsed;
    private LinearLayout layoutProgress;

    /**
     * Bounds of the custom range. The calendar dialogs set them at once, but they only take effect
     * in a report when OK in dialogPeriod starts a rebuild.
     */
    private String datePeriod1;
    private String datePeriod2;

    /**
     * Both are set by each period builder. titleGraph is written to preferences before opening the
     * graph screen, and sheetName is handed to the Excel export.
     */
    private String titleGraph;
    private String sheetName;

    /**
     * listSimple holds rows for single-sign reports and for REPORT_BY_DAY whatever the type;
     * listDouble holds rows for two-column reports of the other periods.
     */
    private List<ModelReportSimple> listSimple = new ArrayList<>();
    private List<ModelReportDouble> listDouble = new ArrayList<>();
    /**
     * Export rows derived from the shown list in updateListReportSimple or updateListReportDouble;
     * the export button passes them as they stand after the last rebuild.
     */
    private List<String[]> listCSV = new ArrayList<>();
    private List<ModelExport> listExport = new ArrayList<>();

    /**
     * Static, so the static getters at the end can hand them out without an instance.
     * clearVariables empties them on each rebuild before the list-binding methods refill them.
     */
    private static List<String> listLabels = new ArrayList<>();
    private static List<Double> listIncomes = new ArrayList<>();
    private static List<Double> listExpenses = new ArrayList<>();

    private List<String> list1 = new ArrayList<>();
    private List<String> list2 = new ArrayList<>();

    private String nameMonth;
    private String dateReport;
    private String appIsoCode;

    /**
     * Set while createReport runs in a background task; a task whose doInBackground starts during
     * that time skips building and returns straight away.
     */
    private boolean isWorking = false;
    /**
     * Marks that a record was tapped in the detail dialog, so closing it rebuilds the report.
     */
    private boolean isEdited;

    /**
     * Running totals filled by sum() during building, or by updateBalance for REPORT_BY_DAY, and
     * shown by updateControls.
     */
    private double totalIncome = 0;
    private double totalExpense = 0;

    /**
     * month runs 1 to 12 and indexes the months array at month - 1; type and period default to 0
     * until read from preferences.
     */
    private int type = 0;
    private int period = 0;
    private int month;
    private int year;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the helpers created in onCreateView, which runs after onAttach.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Not attached here; the Fragment framework attaches the returned root itself.
        View root = inflater.inflate(
                R.layout.fragment_reports, container, false
        );

        currency = new Currency(context);
        func = new Function(context);
        dialog = new CustomDialog(context);
        database = new Database(context);
        preferences = func.getSharedPreferences();
        // ISO code compared in updateBalance with each movement's account code to decide whether a
        // rate is applied.
        appIsoCode = database.getISOCode();

        // Restores the last choices written by saveChanges, defaulting to a two-column monthly
        // report on today's date.
        type = preferences.getInt("report_date_type", DOUBLE_REPORT);
        period = preferences.getInt("report_date_period", REPORT_MONTHLY);
        dateReport = preferences.getString("report_date_date", func.getDate());
        month = preferences.getInt("report_date_month_number", func.getMonthNumber(dateReport));
        year = preferences.getInt("report_date_year_number", func.getYearNumber(dateReport));
        datePeriod1 = preferences.getString("report_date_period_1", func.getDate());
        datePeriod2 = preferences.getString("report_date_period_2", func.getDate());
        // Needs month already restored, since it looks up the month name at month - 1.
        updateNameMonth();

        Theme theme = new Theme(context, root);

        TextView textAccountName = theme.setTextView(R.id.textAccountName);
        textAccountName.setText(func.getSelectedAccounts(database));

        layoutProgress = root.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        // Must be loaded before type and period are used as positions in these lists below, so the
        // stored values have to stay valid positions.
        list1 = func.getListFromResource(R.array.reports_01);
        list2 = func.getListFromResource(R.array.reports_02);

        LinearLayout layoutToolBar = root.findViewById(R.id.layoutToolBar);
        layoutToolBar.setBackgroundResource(theme.getToolBarBackground());

        spinnerType = theme.setSpinner(R.id.spinnerType);
        spinnerPeriod = theme.setSpinner(R.id.spinnerPeriod);
        spinnerLeft = theme.setSpinner(R.id.spinnerLeft);
        spinnerRight = theme.setSpinner(R.id.spinnerRight);

        listReport = theme.setListView(R.id.listReport);

        textIncome = theme.setTotalText(R.id.textIncome);
        textExpense = theme.setTotalText(R.id.textExpense);
        textBalance = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);

        buttonGraph = theme.setButton(R.id.buttonGraph);
        buttonExport = theme.setButton(R.id.buttonExport);

        // Tablets get the small sign drawables and phones the extra-small ones, placed to the
        // right of the total texts.
        if (func.isTablet()) {
            updateDrawable(textIncome, R.drawable.sign_small_income);
            updateDrawable(textExpense, R.drawable.sign_small_expense);
            updateDrawable(textBalance, R.drawable.sign_small_result);
        } else {
            updateDrawable(textIncome, R.drawable.sign_xsmall_income);
            updateDrawable(textExpense, R.drawable.sign_xsmall_expense);
            updateDrawable(textBalance, R.drawable.sign_xsmall_result);
        }

        spinnerType.setText(list1.get(type));
        spinnerPeriod.setText(list2.get(period));

        // Export is hidden, not removed, so the layout keeps its slot.
        if (!func.isScreenPRO()) {
            buttonExport.setVisibility(View.INVISIBLE);
        }

        listReport.setOnItemClickListener((parent, view, position, id) -> {
            dialogDetail(position);
        });

        spinnerType.setOnClickListener(v -> {
            getListTypes();
        });

        spinnerPeriod.setOnClickListener(v -> {
            getListPeriods();
        });

        // The title and the report kind are saved before the graph screen starts, so they are in
        // preferences when it opens.
        buttonGraph.setOnClickListener(v -> {
            preferences.edit().putString("report_title_graph", titleGraph).apply();
            preferences.edit().putString("report_type_graph", "reports_by_date").apply();
            startActivity(new Intent(context, ActivityGraph.class));
            getActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });

        buttonExport.setOnClickListener(v -> {
            new FileShare(context).setFileExcelFromReportByDate(
                    sheetName, period, listCSV, listExport
            );
        });

        // First build with the restored choices; every later choice change starts another
        // asyncUpdate the same way.
        new asyncUpdate().execute();

        return root;
    }

    /**
     * One rebuild cycle: onPreExecute resets views and totals on the UI thread, doInBackground
     * queries and groups, onPostExecute binds the results.
     */
    private class asyncUpdate extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prepareViews();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The flag is checked and set without locking; the guard only stops the building step,
            // and onPostExecute still runs updateViews.
            if (!isWorking) {
                isWorking = true;
                createReport();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Views are touched only when the fragment is still added with a view, as the task may
            // end after it has been removed.
            isWorking = false;
            if (isFragmentSafe() && !isCancelled()) {
                updateViews();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the last cursor assigned to the field. Each rebuild closes the one before it.
        if (cursor != null) cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics is set up on every resume, not just on first creation.
        new SetAnalytics(context);
    }

    /**
     * Resets every accumulator, including the static chart lists, before a rebuild. It writes zero
     * totals into TextViews, which is why it runs from prepareViews on the UI thread.
     */
    private void clearVariables() {
        listSimple.clear();
        listDouble.clear();
        listExport.clear();
        listCSV.clear();
        listLabels.clear();
        listIncomes.clear();
        listExpenses.clear();
        totalIncome = 0;
        totalExpense = 0;

        String cero = currency.format(0);
        textIncome.setText(cero);
        textExpense.setText(cero);
        textBalance.setText(cero);
    }

    /**
     * The four spinners are null-checked but the two buttons are not, so this must run after
     * onCreateView has bound them.
     */
    private void setEnableControls(boolean enabled) {
        if (spinnerType != null) spinnerType.setEnabled(enabled);
        if (spinnerPeriod != null) spinnerPeriod.setEnabled(enabled);
        if (spinnerLeft != null) spinnerLeft.setEnabled(enabled);
        if (spinnerRight != null) spinnerRight.setEnabled(enabled);
        buttonExport.setEnabled(enabled);
        buttonGraph.setEnabled(enabled);
    }

    private void createReport() {
        // El cursor del informe anterior ya no se lee
        if (cursor != null) cursor.close();
        // A period outside 0 to 6 matches no case and leaves the lists empty, but saveChanges
        // still runs.
        switch (period) {
            case REPORT_BY_DAY:
                setReportByDay();
                break;
            case REPORT_BY_PERIOD:
                setReportByPeriod();
                break;
            case REPORT_DAILY:
                setDailyReport();
                break;
            case REPORT_WEEKLY:
                setWeeklyReport();
                break;
            case REPORT_BIWEEKLY:
                setBiweeklyReport();
                break;
            case REPORT_MONTHLY:
                setMonthlyReport();
                break;
            case REPORT_ANNUALLY:
                setAnnuallyReport();
                break;
        }
        // Saved after building so the preferences hold the choices behind the report last shown.
        saveChanges();
    }

    /**
     * Two-column totals are summed while building; REPORT_BY_DAY gets its totals here from
     * updateBalance because they may need per-account rates.
     */
    private void updateViews() {
        setEnableControls(true);
        if (period == REPORT_BY_DAY) {
            updateBalance();
            updateListReportSimple();
        }
        else {
            if (type == DOUBLE_REPORT) {
                updateListReportDouble();
            }
            else {
                updateListReportSimple();
            }
        }
    }

    /**
     * Shows the progress layout, resets state, sets which date spinners are visible and what their
     * clicks open for the current period, then disables all controls until updateViews turns them
     * back on.
     */
    private void prepareViews() {
        layoutProgress.setVisibility(View.VISIBLE);
        listReport.setVisibility(View.GONE);
        clearVariables();
        // REPORT_BY_DAY uses the right spinner as a date picker, REPORT_BY_PERIOD as a range
        // dialog, daily uses month and year, weekly to monthly use only the year, and annual needs
        // neither.
        switch (period) {
            case REPORT_BY_DAY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(func.getDateToDisplay(dateReport));
                // REPORT_BY_DAY is passed as the action, and being 0 it makes showDialogCalendar
                // update dateReport and rebuild.
                spinnerRight.setOnClickListener(v -> {
                    showDialogCalendar(spinnerRight, REPORT_BY_DAY);
                });
                break;
            case REPORT_BY_PERIOD:
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(func.getDateToDisplay(datePeriod1) + " "
                        + func.getstr(R.string.to) + " "
                        + func.getDateToDisplay(datePeriod2));
                spinnerRight.setOnClickListener(v -> {
                    dialogPeriod();
                });
                break;
            case REPORT_DAILY:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(v -> {
                    getListMonths(spinnerLeft);
                });
                spinnerRight.setOnClickListener(v -> {
                    getListYears(spinnerRight);
                });
                break;
            case REPORT_WEEKLY:
            case REPORT_BIWEEKLY:
            case REPORT_MONTHLY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(String.valueOf(year));
                spinnerRight.setOnClickListener(v -> {
                    getListYears(spinnerRight);
                });
                break;
            case REPORT_ANNUALLY:
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.GONE);
                break;
        }
        setEnableControls(false);
    }

    /**
     * Unlike the other periods, rows here are individual movements of dateReport, not sums, and
     * they carry category, detail, account and the account's ISO code for updateBalance.
     */
    private void setReportByDay() {
        sheetName = func.getstr(R.string.report_title_per_day);
        titleGraph = sheetName + " - " + func.getDateToDisplay(dateReport);

        // DOUBLE_REPORT reads movements of both signs for the day; the simple types filter by
        // sign.
        switch (type) {
            case INCOME_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' " +
                        "AND sign='+'", "date_idx");
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' " +
                        "AND sign='-'", "date_idx");
                break;
            case DOUBLE_REPORT:
                cursor = getCursor("AND date='" + dateReport + "'", "date_idx");
                break;
        }

        // A NullPointerException while reading is logged and leaves the rows gathered up to that
        // point.
        try {
            if (cursor.moveToFirst()) {
                do {
                    double amount = getAmount();
                    String category = getString("category");
                    String sign = getString("sign");
                    String detail = getString("detail");
                    String account = getString("account");
                    String isoCode = database.getISOCodeFromAccount(account);
                    Log.i(TAG, category + ", " + amount + " " + sign);
                    listSimple.add(new ModelReportSimple(
                            category, "", dateReport, sign, amount, detail, account, isoCode
                    ));
                } while (cursor.moveToNext());
            }
        } catch (NullPointerException e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    private void setReportByPeriod() {
        // Each bound is paired with the start and end of its day, so BETWEEN on date_idx takes in
        // every movement of both end days.
        String date1 = func.getDateIdx(datePeriod1, "00:00:00");
        String date2 = func.getDateIdx(datePeriod2, "23:59:59");

        sheetName = func.getstr(R.string.report_title_by_period);
        titleGraph = sheetName + " - " + func.getDateToDisplay(datePeriod1) + " " + func.getstr(R.string.to) + " " + func.getDateToDisplay(datePeriod2);

        // Rows are grouped per day, reusing the daily builders on the range cursor.
        switch (type) {
            case INCOME_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '" + date1 + "' AND '" + date2 + "' " +
                        "AND sign='+'", "date_idx");
                setDailyReportSimple();
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '" + date1 + "' AND '" + date2 + "' " +
                        "AND sign='-'", "date_idx");
                setDailyReportSimple();
                break;
            case DOUBLE_REPORT:
                cursor = getCursor("AND date_idx BETWEEN '" + date1 + "' AND '" + date2 + "'", "date_idx");
                setDailyReportDouble();
                break;
        }
    }

    /**
     * Groups the days of the chosen month and year; the double cursor is ordered by date_idx then
     * sign and the simple one is filtered by getSign.
     */
    private void setDailyReport() {
        sheetName = func.getstr(R.string.report_title_daily);
        titleGraph = sheetName + " - " + nameMonth + " " + year;

        if (type == DOUBLE_REPORT) {
            cursor = getCursor("AND year='" + year + "' " +
                    "AND month='" + month + "'", "date_idx, sign");
            setDailyReportDouble();
        } else {
            cursor = getCursor("AND year='" + year + "' " +
                    "AND month='" + month + "' " +
                    "AND sign='" + getSign() + "'", "date_idx");
            setDailyReportSimple();
        }
    }

    /**
     * Two passes. First, each cursor row adds a day row with zero amounts unless searchDouble
     * already finds the label, so rows follow the cursor's date order. Second, each day's income
     * and expense come from getSum on that date and feed the totals.
     */
    private void setDailyReportDouble() {
        String date;
        String label;
        String index;

        if (cursor.moveToFirst()) {
            do {
                date = getString("date");
                label = func.getCompleteDate(date);
                if (searchDouble(label) == -1) {
                    index = func.getDayStr(date);
                    listDouble.add(new ModelReportDouble(label, index, date, 0, 0));
                }
            } while (cursor.moveToNext());
        }

        // Sums come from separate queries per date rather than from the cursor rows, so the cursor
        // only decides which days appear.
        if (!listDouble.isEmpty()) {
            for (int i = 0; i < listDouble.size(); i++) {
                ModelReportDouble report = listDouble.get(i);
                double income = getSum("+", "date='" + report.getDate() + "'");
                double expense = getSum("-", "date='" + report.getDate() + "'");
                report.setIncome(income);
                report.setExpense(expense);
                listDouble.set(i, report);
                sum("+", income);
                sum("-", expense);
            }
        }
    }

    /**
     * Same two passes as setDailyReportDouble for one sign. Each row takes its sign from the first
     * movement of its day, which is the report's sign because the cursor is already filtered by
     * it.
     */
    private void setDailyReportSimple() {
        String date;
        String label;
        String sign;

        if (cursor.moveToFirst()) {
            do {
                date = getString("date");
                label = func.getDateToDisplay(date);
                sign = getString("sign");
                if (searchSimple(label) == -1) {
                    listSimple.add(new ModelReportSimple(label, func.getDayStr(date), date, sign, 0));
                }
            } while (cursor.moveToNext());
        }

        if (!listSimple.isEmpty()) {
            for (int i = 0; i < listSimple.size(); i++) {
                ModelReportSimple report = listSimple.get(i);
                // Summed with the row's own sign, so a row only counts toward the income or the
                // expense total.
                double amount = getSum(report.getSign(), "date='" + report.getDate() + "'");
                report.setAmount(amount);
                listSimple.set(i, report);
                sum(report.getSign(), amount);
            }
        }
    }

    /**
     * Both variants label rows with the week names from func.getWeeks for the chosen year.
     */
    private void setWeeklyReport() {
        sheetName = func.getstr(R.string.report_title_weekly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) {
            setWeeklyReportDouble();
        } else {
            setWeeklyReportSimple();
        }
    }

    /**
     * Walks the distinct week numbers of the year. Week n is labelled listWeeks[n - 1], and
     * numbers outside the list are skipped. Each new label gets its own income and expense sums.
     */
    private void setWeeklyReportDouble() {
        List<String> listWeeks = func.getWeeks(year);

        cursor = getCursorDistinct("AND year='" + year + "'");
        if (cursor.moveToFirst()) {
            do {
                int index = getWeek() - 1;
                if (index >= 0 && index < listWeeks.size()) {
                    String label = listWeeks.get(index);
                    if (searchDouble(label) == -1) {
                        String week = getString("week");
                        // Passed through doubleDigit because orderListDoubleByDate compares text,
                        // where, for example, "10" would otherwise sort before "9".
                        String idx = func.doubleDigit(getWeek());
                        double income = getSum("+", "week='" + week + "' AND year='" + year + "'");
                        double expense = getSum("-", "week='" + week + "' AND year='" + year + "'");
                        listDouble.add(new ModelReportDouble(label, week, idx, income, expense));
                        sum("+", income);
                        sum("-", expense);
                    }
                }
            } while (cursor.moveToNext());
        }
        orderListDoubleByDate();
    }

    /**
     * Walks every movement of the sign in the year rather than distinct weeks, and sums each week
     * only the first time its label appears.
     */
    private void setWeeklyReportSimple() {
        List<String> listWeeks = func.getWeeks(year);

        cursor = getCursor("AND year='" + year + "' AND sign='" + getSign() + "'", "date_idx");
        try {
            if (cursor.moveToFirst()) {
                do {
                    int index = getWeek() - 1;
                    if (index >= 0 && index < listWeeks.size()) {
                        String label = listWeeks.get(index);
                        if (searchSimple(label) == -1) {
                            String week = getString("week");
                            String idx = func.doubleDigit(getWeek());
                            String sign = getString("sign");
                            double amount = getSum(sign, "week='" + week + "' AND year='" + year + "'");
                            listSimple.add(new ModelReportSimple(label, week, idx, sign, amount));
                            sum(sign, amount);
                        }
                    }
                } while (cursor.moveToNext());
            }
            orderListSimpleByDate();
        } catch (NullPointerException e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Fortnights are built from database.getMonths(year), so only months with movements appear.
     */
    private void setBiweeklyReport() {
        sheetName = func.getstr(R.string.report_title_biweekly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) {
            setBiweeklyReportDouble();
        } else {
            setBiweeklyReportSimple();
        }
    }

    /**
     * Each listed month adds two rows, days 1 to 15 and 16 to the month's last day, each with its
     * own income and expense sums over the fortnight column.
     */
    private void setBiweeklyReportDouble() {
        String index;
        String label;
        String ref1 = "";
        String ref2 = "";
        String start;
        int index1;
        int index2;

        List<Integer> arrayMonths = database.getMonths(year);
        for (int i = 0; i < arrayMonths.size(); i++) {
            index = String.valueOf(arrayMonths.get(i));
            // each month has two fortnights: 2 * month - 1 and 2 * month
            index1 = Integer.valueOf(index) * 2 - 1;
            // For example month 3 gives fortnights 5 and 6.
            index2 = Integer.valueOf(index) * 2;
            label = getMonthName(Integer.valueOf(index));
            double income1 = getSum("+", "year='" + year + "' AND fortnight='" + index1 + "'");
            double income2 = getSum("+", "year='" + year + "' AND fortnight='" + index2 + "'");
            double expense1 = getSum("-", "year='" + year + "' AND fortnight='" + index1 + "'");
            double expense2 = getSum("-", "year='" + year + "' AND fortnight='" + index2 + "'");

            // Order keys come from getBiweekNumber of the 1st and of the 16th, and are padded so
            // the text sort keeps fortnight order.
            start = "01/" + func.doubleDigit(Integer.valueOf(index)) + "/" + year;
            ref1 = func.doubleDigit(func.getBiweekNumber(start));
            start = "16/" + func.doubleDigit(Integer.valueOf(index)) + "/" + year;
            ref2 = func.doubleDigit(func.getBiweekNumber(start));

            this.listDouble.add(new ModelReportDouble(label + " (1-15)", cutMonth(label) + " (1-15)", ref1, income1, expense1));
            // start now holds the 16th, so getLastDayOfMonth gives the end of the second label,
            // for example "(16-30)" for a 30-day month.
            this.listDouble.add(new ModelReportDouble(label + " (16-" + func.getLastDayOfMonth(start) + ")", cutMonth(label) + " (16-" + func.getLastDayOfMonth(start) + ")", ref2, income2, expense2));

            // Totals are added before empty rows are dropped; empty rows add nothing, so the
            // result is the same.
            sum("+", income1);
            sum("+", income2);
            sum("-", expense1);
            sum("-", expense2);
        }

        // Walks backwards so removing a row does not shift the rows still to be checked; a row is
        // dropped only if both income and expense are zero.
        for (int i = this.listDouble.size(); i > 0; i--) {
            if (listDouble.get(i - 1).getIncome() == 0 && listDouble.get(i - 1).getExpense() == 0)
                this.listDouble.remove(i - 1);
        }
        orderListDoubleByDate();
        // Run after sorting, since sorting relies on the padding and dialogDetail relies on the
        // unpadded value.
        deleteZeroFromDateDouble();
    }

    /**
     * Single-sign form of setBiweeklyReportDouble; a fortnight is dropped when its one amount is
     * zero.
     */
    private void setBiweeklyReportSimple() {
        String index;
        String label;
        String ref1 = "";
        String ref2 = "";
        String start;
        String sign = getSign();
        int index1;
        int index2;

        List<Integer> arrayMonths = database.getMonths(year);
        for (int i = 0; i < arrayMonths.size(); i++) {
            index = String.valueOf(arrayMonths.get(i));

            index1 = Integer.valueOf(index) * 2 - 1;
            index2 = Integer.valueOf(index) * 2;
            label = getMonthName(Integer.valueOf(index));

            double amount1 = getSum(sign, "year='" + year + "' AND fortnight='" + index1 + "'");
            double amount2 = getSum(sign, "year='" + year + "' AND fortnight='" + index2 + "'");

            start = "01/" + func.doubleDigit(Integer.valueOf(index)) + "/" + year;
            ref1 = func.doubleDigit(func.getBiweekNumber(start));
            start = "16/" + func.doubleDigit(Integer.valueOf(index)) + "/" + year;
            ref2 = func.doubleDigit(func.getBiweekNumber(start));

            listSimple.add(new ModelReportSimple(label + " (1-15)", cutMonth(label) + " (1-15)", ref1, sign, amount1));
            listSimple.add(new ModelReportSimple(label + " (16-" + func.getLastDayOfMonth(start) + ")", cutMonth(label) + " (16-" + func.getLastDayOfMonth(start) + ")", ref2, sign, amount2));

            sum(sign, amount1);
            sum(sign, amount2);
        }

        for (int i = this.listSimple.size(); i > 0; i--) {
            if (listSimple.get(i - 1).getAmount() == 0)
                this.listSimple.remove(i - 1);
        }
        orderListSimpleByDate();
        deleteZeroFromDateSimple();
    }

    /**
     * Rows come from database.getMonths(year), one per month, then months with no amounts are
     * removed.
     */
    private void setMonthlyReport() {
        sheetName = func.getstr(R.string.report_title_monthly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) {
            setMonthlyReportDouble();
        } else {
            setMonthlyReportSimple();
        }
    }

    /**
     * The order key is the two-digit month for sorting, stripped afterwards to match the unpadded
     * month values that dialogDetail and setDailyReport put in their month conditions.
     */
    private void setMonthlyReportDouble() {
        cursor = getCursor("AND year='" + year + "'", "month, sign");
        String index;
        List<Integer> arrayMonths = database.getMonths(year);

        for (int i = 0; i < arrayMonths.size(); i++) {
            index = String.valueOf(arrayMonths.get(i));
            String label = getMonthName(Integer.valueOf(index));
            double income = getSum("+", "year='" + year + "' AND month='" + index + "'");
            double expense = getSum("-", "year='" + year + "' AND month='" + index + "'");
            this.listDouble.add(new ModelReportDouble(label, label, func.doubleDigit(Integer.valueOf(index)), income, expense));
            sum("+", income);
            sum("-", expense);
        }
        for (int i = this.listDouble.size(); i > 0; i--) {
            if (listDouble.get(i - 1).getIncome() == 0 && listDouble.get(i - 1).getExpense() == 0)
                this.listDouble.remove(i - 1);
        }
        orderListDoubleByDate();
        deleteZeroFromDateDouble();
    }

    /**
     * Single-sign form of setMonthlyReportDouble; a month is dropped when its amount is zero.
     */
    private void setMonthlyReportSimple() {
        String sign = getSign();
        cursor = getCursor("AND year='" + year + "' " +
                "AND sign='" + sign + "'", "month");

        String index;
        List<Integer> arrayMonths = database.getMonths(year);

        for (int i = 0; i < arrayMonths.size(); i++) {
            index = String.valueOf(arrayMonths.get(i));
            String label = getMonthName(Integer.valueOf(index));
            double amount = getSum(sign, "year='" + year + "' AND month='" + index + "'");
            this.listSimple.add(new ModelReportSimple(label, label, func.doubleDigit(Integer.valueOf(index)), sign, amount));
            sum(sign, amount);
        }
        for (int i = this.listSimple.size(); i > 0; i--) {
            if (listSimple.get(i - 1).getAmount() == 0)
                this.listSimple.remove(i - 1);
        }
        orderListSimpleByDate();
        deleteZeroFromDateSimple();
    }

    private void setAnnuallyReport() {
        sheetName = func.getstr(R.string.report_title_yearly);
        titleGraph = sheetName;

        if (type == DOUBLE_REPORT) {
            setAnnuallyReportDouble();
        } else {
            setAnnuallyReportSimple();
        }
    }

    /**
     * Years come in ascending order, so no sort is needed. Every year adds to the totals but gets
     * a row only if it has income or expense above zero. The year string also serves as the row's
     * date for dialogDetail.
     */
    private void setAnnuallyReportDouble() {
        ArrayList<String> arrayList = database.getYears("ASC");
        for (int i = 0; i < arrayList.size(); i++) {
            String label = arrayList.get(i);
            double income = getSum("+", "year='" + label + "'");
            double expense = getSum("-", "year='" + label + "'");
            sum("+", income);
            sum("-", expense);
            if (income > 0 || expense > 0) {
                this.listDouble.add(new ModelReportDouble(arrayList.get(i), arrayList.get(i), label, income, expense));
            }
        }
    }

    /**
     * Single-sign form: a year is listed only when its amount is above zero.
     */
    private void setAnnuallyReportSimple() {
        ArrayList<String> arrayList = database.getYears("ASC");
        for (int i = 0; i < arrayList.size(); i++) {
            String label = arrayList.get(i);
            double amount = getSum(getSign(), "year='" + label + "'");
            sum(getSign(), amount);
            if (amount > 0) {
                this.listSimple.add(new ModelReportSimple(arrayList.get(i), arrayList.get(i), label, getSign(), amount));
            }
        }
    }

    /**
     * Checked before binding results, since the background task can finish after the fragment lost
     * its activity or view.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null
                && !isDetached() && isAdded()
                && getView() != null;
    }

    /**
     * Cuts a month name to its first three characters, for example "September" to "Sep". It leaves
     * names shorter than three characters as they are, and leaves all names whole when the
     * language resource is chinese or hindi.
     */
    private String cutMonth(String monthName) {
        String language = func.getstr(R.string.language);
        String monthCut = monthName;
        if (!language.equals("chinese") && !language.equals("hindi")) {
            if (monthCut.length() >= 3) {
                monthCut = monthName.substring(0, 3);
            }
        }
        return monthCut;
    }

    /**
     * Strips leading zeros from each row's date through func.strToInt, for example "05" to "5", so
     * the value matches the unpadded period columns queried in dialogDetail.
     */
    private void deleteZeroFromDateSimple() {
        for (ModelReportSimple mr : listSimple) {
            String clean = String.valueOf(func.strToInt(mr.getDate()));
            mr.setDate(clean);
        }
    }

    private void deleteZeroFromDateDouble() {
        for (ModelReportDouble mr : listDouble) {
            String clean = String.valueOf(func.strToInt(mr.getDate()));
            mr.setDate(clean);
        }
    }

    /**
     * Used only for REPORT_BY_DAY rows. When the account selection is not a single account,
     * amounts whose ISO code differs from the app's are multiplied by their account's rate, for
     * example 10 at rate 2 adds 20; all others are added as they are.
     */
    private void updateBalance() {
        int accounts = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        for (int i = 0; i < listSimple.size(); i++) {
            ModelReportSimple mr = listSimple.get(i);
            String sign = mr.getSign();
            String account = mr.getAccount();
            double amount = mr.getAmount();

            if (accounts != SELECTION_ONE_ACCOUNT) {
                double rate = database.getRateFromAccount(account);
                if (!appIsoCode.equals(mr.getIsoCode())) {
                    if (sign.equals("+")) {
                        totalIncome += (amount * rate);
                    } else {
                        totalExpense += (amount * rate);
                    }
                } else {
                    sum(sign, amount);
                }
            } else {
                sum(sign, amount);
            }
        }
    }

    /**
     * Any sign other than "+" counts as expense, including an empty one.
     */
    private void sum(String sign, double amount) {
        if (sign.equals("+")) {
            totalIncome += amount;
        } else {
            totalExpense += amount;
        }
    }

    /**
     * Compares the date strings as text, which is why the builders pad their order keys before
     * sorting.
     */
    private void orderListSimpleByDate() {
        Collections.sort(listSimple, (report1, report2) ->
                report1.getDate().compareToIgnoreCase(
                        report2.getDate()
                )
        );
    }

    private void orderListDoubleByDate() {
        Collections.sort(listDouble, (report1, report2) ->
                report1.getDate().compareToIgnoreCase(
                        report2.getDate()
                )
        );
    }

    /**
     * Binds listSimple and builds the chart and export rows from it. A "+" row puts its amount in
     * the income column and zero in the expense column, and the reverse for other signs. Rows are
     * numbered from 1.
     */
    private void updateListReportSimple() {
        String[] arr;
        double in = 0;
        double out = 0;
        int textSize = TEXT_SMALL;

        // Size code 3 for the per-day movement list and 5 for grouped rows; its meaning is up to
        // AdapterReportsSimple.
        if (period == REPORT_BY_DAY) textSize = 3; else textSize = 5;

        AdapterReportsSimple adapterReports = new AdapterReportsSimple(context, currency, func.isTablet(), listSimple, textSize);
        listReport.setAdapter(adapterReports);
        if (!listSimple.isEmpty()) {
            for (int i = 0; i < listSimple.size(); i++) {
                ModelReportSimple mr = listSimple.get(i);
                if (mr.getSign().equals("+")) {
                    in = mr.getAmount();
                    out = 0;
                } else {
                    in = 0;
                    out = mr.getAmount();
                }
                listLabels.add(mr.getLabel());
                listIncomes.add(mr.getAmount());
                listExpenses.add(mr.getAmount());
                arr = convertToArray(String.valueOf(i + 1), mr.getConcept(), currency.format(in), currency.format(out), mr.getDetail());
                listCSV.add(arr);
                listExport.add(new ModelExport(i + 1, mr.getConcept(), in, out, mr.getDetail()));
            }
            updateControls(false);
        } else {
            updateControls(true);
        }
    }

    /**
     * Binds listDouble and fills the chart lists, CSV rows and export models with each row's
     * title, income and expense, numbering rows from 1 and leaving detail empty.
     */
    private void updateListReportDouble() {
        String[] arr;
        AdapterReportsDouble adapterReports = new AdapterReportsDouble(context, currency, func.isTablet(), listDouble);
        listReport.setAdapter(adapterReports);

        if (!listDouble.isEmpty()) {
            for (int i = 0; i < listDouble.size(); i++) {
                ModelReportDouble mr = listDouble.get(i);
                listLabels.add(mr.getLabel());
                listIncomes.add(mr.getIncome());
                listExpenses.add(mr.getExpense());
                arr = convertToArray(String.valueOf(i + 1), mr.getTitle(), currency.format(mr.getIncome()), currency.format(mr.getExpense()), "");
                listCSV.add(arr);
                listExport.add(new ModelExport(i + 1, mr.getTitle(), mr.getIncome(), mr.getExpense(), ""));
            }
            updateControls(false);
        } else {
            updateControls(true);
        }
    }

    /**
     * Ends the loading state. With data, graph and export stay disabled for REPORT_BY_DAY and are
     * enabled for grouped periods; with no data, both are disabled and all totals show zero.
     */
    private void updateControls(boolean noData) {
        layoutProgress.setVisibility(View.GONE);
        listReport.setVisibility(View.VISIBLE);
        if (!noData) {
            if (period == REPORT_BY_DAY) {
                buttonGraph.setEnabled(false);
                buttonExport.setEnabled(false);
            } else {
                buttonGraph.setEnabled(true);
                buttonExport.setEnabled(true);
            }
            textIncome.setText(currency.format(totalIncome));
            textExpense.setText(currency.format(totalExpense));
            textBalance.setText(currency.format((totalIncome - totalExpense)));
            // When the currency symbol is hidden, the ISO code is shown instead so amounts stay
            // readable.
            if (currency.isCurrencyHidden()) {
                String text = func.getstr(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(text);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }
        } else {
            buttonGraph.setEnabled(false);
            buttonExport.setEnabled(false);
            textIncome.setText(currency.format(0));
            textExpense.setText(currency.format(0));
            textBalance.setText(currency.format(0));
            textCurrencyUsed.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the filter as account clause, then the caller's condition, then the transfer clause,
     * so callers must start their condition with "AND", for example "AND sign='+'". The filter and
     * order are also saved as cursor_where and cursor_order.
     */
    private Cursor getCursor(String where, String order) {
        String getWhere = func.getSqlTransfer("transfers_reports_by_date");
        String sqlWhere = database.getSqlAccounts() + " " + where + " " + getWhere;
        preferences.edit().putString("cursor_where", sqlWhere).apply();
        preferences.edit().putString("cursor_order", order).apply();
        return database.getCursorWhere("table_movements", "*", sqlWhere, order);
    }

    /**
     * Returns only the distinct week values, ordered by date_idx then sign, under the same filter
     * as getCursor.
     */
    private Cursor getCursorDistinct(String where) {
        String getWhere = func.getSqlTransfer("transfers_reports_by_date");
        String sqlWhere = database.getSqlAccounts() + " " + where + " " + getWhere;
        preferences.edit().putString("cursor_where", sqlWhere).apply();
        preferences.edit().putString("cursor_order", "date_idx, sign").apply();
        return database.getCursor("SELECT DISTINCT week " +
                "FROM table_movements " +
                "WHERE " + sqlWhere + " " +
                "ORDER BY date_idx, sign");
    }

    /**
     * Opens a dialog listing the movements behind a tapped row. Per-day rows are already single
     * movements, so taps there are ignored. The row's date, label or year becomes the WHERE
     * condition for the current period, and simple reports also filter by the row's sign.
     */
    private void dialogDetail(int position) {
        if (period == REPORT_BY_DAY) return;
        String idx;
        String label;
        String signWhere;
        double total;
        String where = "";

        if (type == DOUBLE_REPORT) {
            ModelReportDouble mr = this.listDouble.get(position);
            idx = mr.getDate();
            label = mr.getLabel();
            // A two-column row shows its balance, income minus expense; a simple row shows its
            // amount.
            total = mr.getIncome() - mr.getExpense();
            signWhere = "";
        } else {
            ModelReportSimple mr = this.listSimple.get(position);
            idx = mr.getDate();
            label = mr.getLabel();
            total = mr.getAmount();
            signWhere = "AND sign='" + mr.getSign() + "'";
        }

        switch (period) {
            case REPORT_DAILY:
            case REPORT_BY_PERIOD:
                where = "date='" + idx + "'";
                break;
            case REPORT_WEEKLY:
                where = "week='" + label + "' AND year='" + year + "'";
                break;
            case REPORT_BIWEEKLY:
                where = "fortnight='" + idx + "' AND year='" + year + "'";
                break;
            case REPORT_MONTHLY:
                where = "month='" + idx + "' AND year='" + year + "'";
                break;
            case REPORT_ANNUALLY:
                where = "year='" + idx + "'";
                break;
        }

        // Reset for each dialog so a rebuild on close reflects only taps made in this one.
        isEdited = false;
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_list_detail, true);

        ListView listDetail = this.dialog.setListViewDialog(R.id.listDetail);
        TextView textTotal = this.dialog.setTotalText(R.id.textTotal);
        Button buttonExport = this.dialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = this.dialog.setButtonDialog(R.id.buttonClose);

        textTotal.setText(currency.format(total));
        TextView textCurrencyUsed = this.dialog.setTextDialog(R.id.textCurrencyUsed);

        if (currency.isCurrencyHidden()) {
            String text = func.getstr(R.string.currency_used) + " " + currency.getIsoCode();
            textCurrencyUsed.setText(text);
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        preferences.edit().putString("sum_where", where).apply();
        // This local cursor shadows the field, so the report's cursor stays untouched while the
        // detail list is open.
        Cursor cursor = getCursor("AND " + where + " " + signWhere, "date_idx, sign");
        AdapterList adapterList = new AdapterList(context, cursor, database, func, currency, TEXT_SMALL, true);
        listDetail.setAdapter(adapterList);
        listDetail.setOnItemClickListener((parent, view, position2, id) -> {
            isEdited = true;
            MenuRecords menuRecords = new MenuRecords(context, adapterList);
            // Two-column reports pass "*" so MenuRecords is not limited to one sign.
            menuRecords.setValues(id, type == DOUBLE_REPORT ? "*" : getSign());
            menuRecords.setTotal(textTotal);
            menuRecords.show(view);
        });

        // Export is hidden when the filter matches no movements.
        if (cursor.getCount() == 0) {
            buttonExport.setVisibility(View.INVISIBLE);
        }

        buttonExport.setOnClickListener(v -> {
            new FileShare(context).setFileExcelFromMovementList(cursor);
        });

        buttonClose.setOnClickListener(v -> {
            // Rebuilds the report only when a record was touched in the detail list, since that
            // can change the amounts.
            if (isEdited) {
                new asyncUpdate().execute();
            }
            dialog.dismiss();
        });

        // Back or a tap outside also closes the dialog, so the detail cursor is closed on dismiss
        dialog.setOnDismissListener(d -> cursor.close());
    }

    /**
     * Picking a date in this dialog writes datePeriod1 or datePeriod2 at once through
     * showDialogCalendar. OK rebuilds with them; Cancel closes without rebuilding, and the picked
     * dates stay in the fields until the next rebuild saves them.
     */
    private void dialogPeriod() {
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_period, true);

        this.dialog.setTextDialog(R.id.text1);
        this.dialog.setTextDialog(R.id.text2);
        TextView textDate1 = this.dialog.setSpinnerDialog(R.id.spinnerDate1);
        TextView textDate2 = this.dialog.setSpinnerDialog(R.id.spinnerDate2);
        textDate1.setText(func.getDateToDisplay(datePeriod1));
        textDate2.setText(func.getDateToDisplay(datePeriod2));

        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        textDate1.setOnClickListener(v -> {
            showDialogCalendar(textDate1, 1);
        });

        textDate2.setOnClickListener(v -> {
            showDialogCalendar(textDate2, 2);
        });

        buttonOk.setOnClickListener(v -> {
            new asyncUpdate().execute();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * The chosen position becomes period directly, and the report is rebuilt with it.
     */
    private void getListPeriods() {
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        func.createListToChoose(dialog, list2.get(period), list2).setOnItemClickListener((parent, view, position, id) -> {
            spinnerPeriod.setText(list2.get(position));
            period = position;
            dialog.dismiss();
            new asyncUpdate().execute();
        });
    }

    private void getListTypes() {
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        func.createListToChoose(dialog, list1.get(type), list1).setOnItemClickListener((parent, view, position, id) -> {
            spinnerType.setText(list1.get(position));
            type = position;
            dialog.dismiss();
            new asyncUpdate().execute();
        });
    }

    /**
     * Position 0 is January, so month becomes position + 1, matching getMonthName and
     * updateNameMonth.
     */
    private void getListMonths(Button spinner) {
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);

        List<String> list = func.getListFromResource(R.array.months);
        func.createListToChoose(dialog, spinner.getText().toString(), list).setOnItemClickListener((parent, view, position, id) -> {
            month = position + 1;
            nameMonth = list.get(position);
            spinner.setText(nameMonth);
            dialog.dismiss();
            new asyncUpdate().execute();
        });
    }

    /**
     * Offers the years with movements, newest first, and parses the chosen text into year before
     * rebuilding.
     */
    private void getListYears(Button button) {
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = database.getYears("DESC");
        String select = button.getText().toString();
        func.createListToChoose(dialog, select, list).setOnItemClickListener((parent, view, position, id) -> {
            String dateString = list.get(position);
            button.setText(dateString);
            year = func.strToInt(dateString);
            new asyncUpdate().execute();
            dialog.dismiss();
        });
    }

    /**
     * Column order of a CSV row: number, label, income, expense, detail.
     */
    private String[] convertToArray(String n, String mLabel, String mIncome, String mExpense, String mDetail) {
        String[] values = new String[]{
                n,
                mLabel,
                mIncome,
                mExpense,
                mDetail
        };
        return values;
    }

    /**
     * value is a 1-based month, for example 3 gives the third entry of the months array.
     */
    private String getMonthName(int value) {
        String[] array = context.getResources().getStringArray(R.array.months);
        return array[value - 1];
    }

    /**
     * Reads the week column from the field cursor's current row.
     */
    private int getWeek() {
        return database.getInteger(cursor, "week");
    }

    /**
     * Puts the drawable at the right end of the text; 0 means no drawable on the other sides.
     */
    private void updateDrawable(TextView textView, int resId) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    /**
     * Sets nameMonth only when month is between 1 and 12; otherwise nameMonth keeps whatever it
     * held.
     */
    private void updateNameMonth() {
        List<String> list = func.getListFromResource(R.array.months);
        try {
            if ((month - 1) >= 0 && (month - 1) <= 11) {
                nameMonth = list.get(month - 1);
            }
        }
        catch (NumberFormatException e) {
            Log.i(TAG, "Error: " + e.getMessage());
            nameMonth = list.get(0);
            month = 1;
        }
    }

    // action: 0 = report date, 1 = period start, 2 = period end
    private void showDialogCalendar(TextView text, int action) {
        // The calendar opens on the date that the action edits. An empty result changes nothing,
        // and only action 0 rebuilds at once.
        String date = dateReport;
        if (action == 1) date = datePeriod1;
        else if (action == 2) date = datePeriod2;
        DialogFragmentCalendar calendar = DialogFragmentCalendar.newInstance(context, date, argument -> {
            if (!argument.isEmpty()) {
                text.setText(func.getDateToDisplay(argument));
                switch (action) {
                    case 0:
                        this.dateReport = argument;
                        new asyncUpdate().execute();
                        break;
                    case 1:
                        this.datePeriod1 = argument;
                        break;
                    case 2:
                        this.datePeriod2 = argument;
                        break;
                }
            }
        });
        calendar.show(getFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Every type other than INCOME_SIMPLE gives "-", including DOUBLE_REPORT.
     */
    private String getSign() {
        if (type == INCOME_SIMPLE) {
            return "+";
        } else {
            return "-";
        }
    }

    /**
     * value is a bare condition without a leading "AND", to which the transfer clause is appended.
     * The final condition is saved as sum_where before getSumMultiCurrency totals the amounts of
     * the given sign.
     */
    private double getSum(String sign, String value) {
        String getWhere = func.getSqlTransfer("transfers_reports_by_date");
        String sqlWhere = value + " " + getWhere;
        preferences.edit().putString("sum_where", sqlWhere).apply();
        return database.getSumMultiCurrency(sign, sqlWhere, FragmentReportByDate.class.getSimpleName() + " (1134)");
    }

    private double getAmount() {
        return database.getDouble(cursor, "amount");
    }

    private String getString(String column) {
        return database.getString(cursor, column);
    }

    /**
     * Linear search of row indexes; returns the first match or -1, which the builders use to add
     * each label once.
     */
    private int searchSimple(String index) {
        for (int i = 0; i < listSimple.size(); i++) {
            String idx = listSimple.get(i).getIndex();
            if (idx.equals(index)) {
                return i;
            }
        }
        return -1;
    }

    private int searchDouble(String index) {
        for (int i = 0; i < listDouble.size(); i++) {
            String idx = listDouble.get(i).getIndex();
            if (idx.equals(index)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the keys read back in onCreateView, plus the month name, in one apply.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("report_date_type", type);
        editor.putInt("report_date_period", period);
        editor.putString("report_date_date", dateReport);
        editor.putString("report_date_month_name", nameMonth);
        editor.putInt("report_date_month_number", month);
        editor.putInt("report_date_year_number", year);
        editor.putString("report_date_period_1", datePeriod1);
        editor.putString("report_date_period_2", datePeriod2);
        editor.apply();
    }

    /**
     * Return the static lists themselves, which the next rebuild clears and refills.
     */
    public static List<String> getListLabels() {
        return listLabels;
    }

    public static List<Double> getListIncomes() {
        return listIncomes;
    }

    public static List<Double> getListExpenses() {
        return listExpenses;
    }
}
