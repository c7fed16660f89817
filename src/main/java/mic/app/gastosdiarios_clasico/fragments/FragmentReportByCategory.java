/*
 * Builds a per-category summary of income or expense movements for a chosen day, date range, week,
 * fortnight, month or year, with a drill-down dialog per category, a chart screen and a
 * spreadsheet export. onCreateView restores the last selection from SharedPreferences and starts
 * asyncUpdate, and every selection change starts it again. Each run calls prepareViews on the main
 * thread, createReport on a background thread to build the SQL filters and merge rows into
 * listModelReportCategory, then updateViews to show the result. The same sorted list feeds the
 * list adapter, the detail dialog and, through updateListToExport, the static lists and export
 * rows.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.annotation.SuppressLint;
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

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityGraph;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsByCategory;
import mic.app.gastosdiarios_clasico.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.models.ModelReportCategory;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Selection state lives in plain fields (type, period, dates, week, biweek, month, year,
 * isAllYears). The dialogs write them on the main thread, and createReport reads them on the
 * background thread.
 */
public class FragmentReportByCategory extends Fragment {

    private static final String TAG = "REPORT_BY_CATEGORY";

    /**
     * Passed to AdapterList in the detail dialog; its meaning is defined by that adapter.
     */
    private static final int TEXT_SMALL = 0;

    /**
     * Index into listTypes: 0 is income and any other value is expense (see getSign). It is
     * also the index used by spinnerType.setText, so it must stay inside that two-item list.
     */
    private int type = 0;
    /**
     * Index into listPeriods that also matches the REPORT_BY_DAY..REPORT_BY_YEAR values 0..5.
     * spinnerPeriod.setText indexes the list with it, so it must stay inside the list loaded from
     * the resource array.
     */
    private int period = 0;

    private static final int REPORT_BY_DAY = 0;
    private static final int REPORT_BY_PERIOD = 1;
    private static final int REPORT_BY_WEEK = 2;
    private static final int REPORT_BY_BIWEEK = 3;
    private static final int REPORT_BY_MONTH = 4;
    private static final int REPORT_BY_YEAR = 5;
    /**
     * A value of type, not of period. It is the default type and selects the "-" sign through
     * getSign.
     */
    private static final int REPORT_BY_EXPENSE = 1;

    private String appIsoCode;
    private String titleGraph, sheetName;
    /**
     * whereCursor is the full row filter: accounts, then period, then sign. whereSum holds only
     * the period clause and goes to getSum with the sign as a separate argument.
     */
    private String whereCursor, whereSum;
    private String dateReport, datePeriod1, datePeriod2;

    /**
     * Week, biweek and month are 1-based, as the list dialogs store position + 1.
     */
    private int week, biweek, month, year;

    /**
     * Sum of the converted row amounts of the current report; createReport resets it before
     * reading rows.
     */
    private double totalAmount = 0;

    private boolean isAllYears;
    /**
     * Set in doInBackground and cleared in onPostExecute. A task that finds it set skips
     * createReport but still shows whatever list is already built.
     */
    private boolean isWorking = false;

    private CustomDialog dialog;
    private Currency currency;
    private Database database;
    private Function func;

    private String nameMonth;
    private boolean isEdited;
    private Context context;
    private SharedPreferences preferences;

    /**
     * Report cursor read row by row through getString, getAmount and isTransfer, and closed at the
     * end of createReport.
     */
    private Cursor cursor;

    private List<String> listTypes = new ArrayList<>();
    private List<String> listPeriods = new ArrayList<>();
    private List<ModelReportCategory> listModelReportCategory = new ArrayList<>();
    /**
     * Static so the graph screen can read them through the static getters. updateListToExport
     * refills them before that screen starts, and each call overwrites the previous contents.
     */
    private static List<String> listCategories = new ArrayList<>();
    private static List<String> listLabels = new ArrayList<>();
    private static List<Double> listAmounts = new ArrayList<>();
    /**
     * One entry per category, numbered from 1, handed to FileShare by the export button.
     */
    private List<String[]> listCSV = new ArrayList<>();
    private List<ModelExport> listExport = new ArrayList<>();

    private TextView textTotal, textCurrencyUsed;
    private Button spinnerType, spinnerPeriod, spinnerLeft, spinnerRight, buttonGraph, buttonExport;
    private ListView listReport;
    private LinearLayout layoutProgress;

    /**
     * Returns the field itself, so callers see later refills made by updateListToExport.
     */
    public static List<String> getListCategories() {
        return listCategories;
    }

    public static List<String> getListLabels() {
        return listLabels;
    }

    public static List<Double> getListAmounts() {
        return listAmounts;
    }

    /**
     * Default for the "account_selection" preference in getAmountExChange. Any other stored value
     * makes amounts go through currency conversion.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The helpers built in onCreateView use this context, and the fragment lifecycle runs
        // onAttach before onCreateView.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reports, container, false);

        currency = new Currency(context);
        func = new Function(context);
        dialog = new CustomDialog(context);
        database = new Database(context);

        preferences = func.getSharedPreferences();

        appIsoCode = database.getISOCode();

        // With nothing saved, the report starts as expense (REPORT_BY_EXPENSE = 1) by month
        // (REPORT_BY_MONTH = 4).
        type = preferences.getInt("report_category_type", REPORT_BY_EXPENSE);
        period = preferences.getInt("report_category_period", REPORT_BY_MONTH);
        dateReport = preferences.getString("report_category_date", func.getDate());

        // These defaults are derived from dateReport; the saved numbers win once saveChanges has
        // run at least once.
        month = preferences.getInt("report_category_month_number", func.getMonthNumber(dateReport));
        week = preferences.getInt("report_category_week_number", func.getWeekNumber(dateReport));
        biweek = preferences.getInt("report_category_biweek_number", func.getBiweekNumber(dateReport));
        year = preferences.getInt("report_category_year_number", func.getYearNumber(dateReport));

        datePeriod1 = preferences.getString("report_category_period_1", func.getDate());
        datePeriod2 = preferences.getString("report_category_period_2", func.getDate());

        isAllYears = preferences.getBoolean("report_category_all_years", false);

        // Needs month, which is set just above, to pick the month label.
        updateNameMonth();

        TextView textAccountName;
        Theme theme = new Theme(context, view);

        textAccountName = theme.setTextView(R.id.textAccountName);
        textAccountName.setText(func.getSelectedAccounts(database));

        layoutProgress = view.findViewById(R.id.layoutProgress);

        theme.setTextView(R.id.textProgress);

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        // The order must match getSign: index 0 is income with "+", and index 1 is expense with
        // "-".
        listTypes = new ArrayList<>(Arrays.asList(func.getstr(R.string.income),
                func.getstr(R.string.expense)));

        listPeriods = func.getListFromResource(R.array.reports_03);

        LinearLayout layoutToolBar = view.findViewById(R.id.layoutToolBar);
        layoutToolBar.setBackgroundResource(theme.getToolBarBackground());

        spinnerType = theme.setSpinner(R.id.spinnerType);
        spinnerPeriod = theme.setSpinner(R.id.spinnerPeriod);
        spinnerLeft = theme.setSpinner(R.id.spinnerLeft);
        spinnerRight = theme.setSpinner(R.id.spinnerRight);
        listReport = theme.setListView(R.id.listReport);
        TextView textIncome = theme.setTotalText(R.id.textIncome);
        TextView textExpense = theme.setTotalText(R.id.textExpense);
        textTotal = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        buttonGraph = theme.setButton(R.id.buttonGraph);
        buttonExport = theme.setButton(R.id.buttonExport);

        // Both get calls throw if a saved index lies outside its list, for example if period is 6
        // while listPeriods holds 6 items.
        spinnerType.setText(listTypes.get(type));
        spinnerPeriod.setText(listPeriods.get(period));

        // Graph and export stay off until updateViews finds at least one category.
        buttonGraph.setEnabled(false);
        buttonExport.setEnabled(false);
        textTotal.setText("");

        textIncome.setVisibility(View.GONE);
        textExpense.setVisibility(View.GONE);

        buttonGraph.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chart_pie, 0, 0, 0);

        int imageBalance = R.drawable.sign_xsmall_result;
        if (func.isTablet()) imageBalance = R.drawable.sign_small_result;
        textTotal.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageBalance, 0);

        // The row position maps straight into listModelReportCategory, because updateViews builds
        // the adapter from that same list after sortList.
        listReport.setOnItemClickListener((parent, itemView, position, id) -> {
            ModelReportCategory model = listModelReportCategory.get(position);
            dialogDetail(model.getCategory(), model.getAmount());
        });

        spinnerType.setOnClickListener(v -> getListTypes());

        spinnerPeriod.setOnClickListener(v -> getListPeriods());

        // updateListToExport must run before startActivity so the static lists hold the current
        // rows. The title and report kind are saved to preferences for the graph screen.
        buttonGraph.setOnClickListener(v -> {
            updateListToExport();
            preferences.edit().putString("report_title_graph", titleGraph).apply();
            preferences.edit().putString("report_type_graph", "reports_by_category").apply();
            startActivity(new Intent(context, ActivityGraph.class));
            getActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });

        buttonExport.setOnClickListener(v -> {
            updateListToExport();
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromReportByCategory(sheetName, listCSV, listExport);
        });

        // The first build uses the selection just restored from preferences.
        new asyncUpdate().execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    @SuppressLint("StaticFieldLeak")
    private class asyncUpdate extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prepareViews();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // When a build is already running, this task skips createReport and just returns.
            if (!isWorking) {
                isWorking = true;
                createReport();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before the view check, so a later task can build again even if this result
            // is discarded.
            isWorking = false;
            if (isFragmentSafe() && !isCancelled()) {
                updateViews();
            }
        }

    }

    /**
     * True only when the fragment is added, not detached, not being removed, and still has both
     * activity and view. updateViews touches views, so it runs only when this holds.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    private void prepareViews() {
        listReport.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);

        // Shows a zero total while the build runs.
        textTotal.setText(currency.format(0));

        if (type != REPORT_BY_YEAR) {
            if (isAllYears) {
                year = func.getYearNumber(func.getDate());
            }
        }

        // Each case decides which of the two selector buttons show and what a tap opens. Day opens
        // the calendar for dateReport and rebuilds at once. Period opens dialogPeriod. Week,
        // fortnight and month pick the unit on the left and the year on the right, without "All".
        // Year offers "All" on the right.
        switch (period) {
            case REPORT_BY_DAY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(func.getDateToDisplay(dateReport));
                spinnerRight.setOnClickListener(view -> showDialogCalendar(spinnerRight, 0));
                break;
            case REPORT_BY_PERIOD:
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                // This local String hides the int field period only inside this case.
                String period = func.getDateToDisplay(datePeriod1) + " " + func.getstr(R.string.to) + " " + func.getDateToDisplay(datePeriod2);
                spinnerRight.setText(period);
                spinnerRight.setOnClickListener(view -> dialogPeriod());
                break;
            case REPORT_BY_WEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(func.getWeekPeriod(week, year));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> getListWeeks(spinnerLeft));
                spinnerRight.setOnClickListener(view -> getListYears(spinnerRight, false));
                break;
            case REPORT_BY_BIWEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(getBiweek(biweek));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> getListBiweeks(spinnerLeft));
                spinnerRight.setOnClickListener(view -> getListYears(spinnerRight, false));
                break;
            case REPORT_BY_MONTH:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> getListMonths(spinnerLeft));
                spinnerRight.setOnClickListener(view -> getListYears(spinnerRight, false));
                break;
            case REPORT_BY_YEAR:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(isAllYears ? func.getstr(R.string.all) : String.valueOf(year));
                spinnerRight.setOnClickListener(view -> getListYears(spinnerRight, true));
                break;
        }

        // Selectors stay disabled until updateViews re-enables them, so no new selection can be
        // made mid-build.
        setEnableControls(false);

    }

    private void updateViews() {
        // Enables graph and export along with the selectors; the empty-list branch below turns
        // those two off again.
        setEnableControls(true);

        layoutProgress.setVisibility(View.GONE);
        listReport.setVisibility(View.VISIBLE);

        if (!listModelReportCategory.isEmpty()) {
            buttonGraph.setEnabled(true);
            buttonExport.setEnabled(true);
            textTotal.setText(currency.format(totalAmount));
            // When amounts are shown without a currency symbol, this label names the ISO code they
            // are in.
            if (currency.isCurrencyHidden()) {
                String message = func.getstr(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(message);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }
        } else {
            buttonGraph.setEnabled(false);
            buttonExport.setEnabled(false);
            textTotal.setText(currency.format(0));
            textCurrencyUsed.setVisibility(View.GONE);
        }

        // A new adapter is built on every refresh over the same list object the click listener
        // reads.
        listReport.setAdapter(new AdapterReportsByCategory(context, database, currency,
                func.isTablet(), listModelReportCategory));

    }

    private void setEnableControls(boolean isEnabled) {
        if (spinnerType != null) {
            spinnerType.setEnabled(isEnabled);
        }
        if (spinnerPeriod != null) {
            spinnerPeriod.setEnabled(isEnabled);
        }
        if (spinnerLeft != null) {
            spinnerLeft.setEnabled(isEnabled);
        }
        if (spinnerRight != null) {
            spinnerRight.setEnabled(isEnabled);
        }
        buttonExport.setEnabled(isEnabled);
        buttonGraph.setEnabled(isEnabled);
    }

    /**
     * Lists every movement of one category under the current period filter, with an edit menu per
     * row. The total shown is the aggregated amount passed in. isEdited records whether any row
     * was opened, and that decides whether closing rebuilds the report.
     */
    private void dialogDetail(String category, double amount) {
        isEdited = false;
        Dialog dialogSetList = dialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listDetail = dialog.setListViewDialog(R.id.listDetail);
        TextView textTotal = dialog.setTotalText(R.id.textTotal);
        Button buttonExport = dialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);

        textTotal.setText(currency.format(amount));

        TextView textCurrencyUsed = dialog.setTextDialog(R.id.textCurrencyUsed);
        if (currency.isCurrencyHidden()) {
            String message = func.getstr(R.string.currency_used) + " " + currency.getIsoCode();
            textCurrencyUsed.setText(message);
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        // Quotes in the category name are doubled so they stay inside the SQL literal
        String categorySql = category.replace("'", "''");
        // This appends to the period filter already in whereSum. For example, month='3' AND
        // year='…' becomes month='3' AND year='…' AND category='Food'. getCursor then saves it
        // under "sum_where", and the period filter is put back for the next detail.
        String wherePeriod = whereSum;
        whereSum += " AND category='" + categorySql + "'";

        // Row filter for this category, ordered by date_idx. The cursor belongs to this dialog,
        // and the dismiss listener below closes it.
        Cursor cursorList = getCursor(whereCursor + " AND category='" + categorySql + "'", "date_idx");
        whereSum = wherePeriod;

        AdapterList adapterList;

        adapterList = new AdapterList(context, cursorList, database, func, currency, TEXT_SMALL, true);

        listDetail.setAdapter(adapterList);

        // Opens the record menu with the row id and the sign of the current type. The menu
        // receives this dialog's own total text, which hides the textTotal field inside this
        // method.
        listDetail.setOnItemClickListener((parent, view, position, id) -> {
            isEdited = true;
            MenuRecords menuRecords = new MenuRecords(context, adapterList);
            menuRecords.setValues(id, getSign());
            menuRecords.setTotal(textTotal);
            menuRecords.show(view);
        });

        // Export is turned off when the category has no rows under the current filter.
        if (cursorList.getCount() == 0)
            buttonExport.setEnabled(false);

        buttonExport.setOnClickListener(view -> {
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromMovementList(cursorList);
        });

        // The report is rebuilt only after an edit.
        buttonClose.setOnClickListener(view -> {
            if (isEdited) {
                new asyncUpdate().execute();
            }
            dialogSetList.dismiss();
        });

        // Back or a tap outside also closes the dialog; the detail cursor, separate from the
        // report's own cursor field, is closed then too
        dialogSetList.setOnDismissListener(d -> cursorList.close());
    }

    /**
     * The two calendar pickers only change datePeriod1 (position 1) and datePeriod2 (position 2).
     * The report is rebuilt only on OK. Cancel closes without a rebuild, but dates already picked
     * stay in the fields and the next build uses them.
     */
    private void dialogPeriod() {

        Dialog dialogCaptureDate = dialog.buildDialog(R.layout.dialog_period, true);

        dialog.setTextDialog(R.id.text1);
        dialog.setTextDialog(R.id.text2);
        TextView spinnerDate1 = dialog.setSpinnerDialog(R.id.spinnerDate1);
        TextView spinnerDate2 = dialog.setSpinnerDialog(R.id.spinnerDate2);

        spinnerDate1.setText(func.getDateToDisplay(datePeriod1));
        spinnerDate2.setText(func.getDateToDisplay(datePeriod2));

        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        spinnerDate1.setOnClickListener(view -> showDialogCalendar(spinnerDate1, 1));

        spinnerDate2.setOnClickListener(view -> showDialogCalendar(spinnerDate2, 2));

        buttonOk.setOnClickListener(view -> {
            new asyncUpdate().execute();
            dialogCaptureDate.dismiss();
        });

        buttonCancel.setOnClickListener(view -> dialogCaptureDate.dismiss());

    }

    /**
     * The tapped position becomes type directly, so the order of listTypes is what makes getSign
     * pick the right sign.
     */
    private void getListTypes() {
        Dialog dialogSetList = dialog.buildDialog(R.layout.dialog_listview, true);
        func.createListToChoose(dialogSetList, listTypes.get(type), listTypes)
                .setOnItemClickListener((parent, view, position, id) -> {
                    spinnerType.setText(listTypes.get(position));
                    type = position;
                    dialogSetList.dismiss();
                    new asyncUpdate().execute();
                });
    }

    /**
     * The tapped position becomes period directly, so the order of the resource array must follow
     * REPORT_BY_DAY..REPORT_BY_YEAR.
     */
    private void getListPeriods() {
        Dialog dialogSetList = dialog.buildDialog(R.layout.dialog_listview, true);
        func.createListToChoose(dialogSetList, listPeriods.get(period), listPeriods)
                .setOnItemClickListener((parent, view, position, id) -> {
                    spinnerPeriod.setText(listPeriods.get(position));
                    period = position;
                    dialogSetList.dismiss();
                    new asyncUpdate().execute();
                });
    }

    private void getListWeeks(Button button) {
        Dialog dialogSetList = dialog.buildDialog(R.layout.dialog_listview, true);
        List<String> weekList = func.getWeeks(year);
        func.createListToChoose(dialogSetList, button.getText().toString(), weekList)
                .setOnItemClickListener((parent, view, position, id) -> {
                    // Position 0 is week 1. The list comes from the year selected now, and the
                    // chosen week number is kept if the year changes later.
                    week = position + 1;
                    button.setText(weekList.get(position));
                    new asyncUpdate().execute();
                    dialogSetList.dismiss();
                });
    }

    private void getListBiweeks(Button button) {
        Dialog dialogSetList = dialog.buildDialog(R.layout.dialog_listview, true);
        List<String> biweekList = func.getBiweeks(year);
        func.createListToChoose(dialogSetList, button.getText().toString(), biweekList)
                .setOnItemClickListener((parent, view, position, id) -> {
                    // Position 0 is fortnight 1, matching the fortnight column used in
                    // createReport.
                    biweek = position + 1;
                    button.setText(biweekList.get(position));
                    new asyncUpdate().execute();
                    dialogSetList.dismiss();
                });
    }

    /**
     * Maps a 1-based fortnight to its label for the current year, falling back to the first label
     * when the index is out of range. For example, biweek 3 gives index 2. Biweek 1 takes the
     * fallback, which yields the same index-0 label.
     */
    private String getBiweek(int biweek) {
        List<String> biweekList = func.getBiweeks(year);
        if (biweek - 1 > 0 && biweek - 1 < biweekList.size()) {
            return biweekList.get(biweek - 1);
        } else {
            return biweekList.get(0);
        }
    }

    private void getListMonths(Button button) {
        Dialog dialogSetList = dialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listMonths = func.getListFromResource(R.array.months);
        func.createListToChoose(dialogSetList, button.getText().toString(), listMonths)
                .setOnItemClickListener((parent, view, position, id) -> {
                    // Month is 1-based. nameMonth is kept in step because the title in
                    // createReport and saveChanges both use it.
                    month = position + 1;
                    nameMonth = listMonths.get(position);
                    button.setText(nameMonth);
                    new asyncUpdate().execute();
                    dialogSetList.dismiss();
                });
    }

    /**
     * Years come from the database newest first. With isAll, a localized "All" entry is appended
     * at the end. Choosing it sets isAllYears and leaves year as it was. Any other entry is parsed
     * into year.
     */
    private void getListYears(Button button, boolean isAll) {
        Dialog dialogSetList = dialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listYears = database.getYears("DESC");
        if (isAll)
            listYears.add(func.getstr(R.string.all));
        func.createListToChoose(dialogSetList, button.getText().toString(), listYears)
                .setOnItemClickListener((parent, view, position, id) -> {
                    String itemSelected = listYears.get(position);
                    button.setText(itemSelected);
                    // A year string never equals the localized "All" text, so this is true only
                    // for that entry.
                    isAllYears = itemSelected.equals(func.getstr(R.string.all));
                    if (!isAllYears) year = func.strToInt(itemSelected);
                    new asyncUpdate().execute();
                    dialogSetList.dismiss();
                });
    }

    /**
     * Merges one row into the per-category list. The first row of a category adds a model with
     * counter 1, and later rows add to its amount and counter. sumTotal is the same for every row
     * and is stored only when a model is created. For example, rows Food 10, Food 5 and Rent 100
     * give Food 15 with counter 2, Rent 100 with counter 1, and totalAmount 115.
     */
    private void updateList(String category, String sign, String account, double amount, double sumTotal, boolean isTransfer) {
        totalAmount += amount;
        int index = search(category, listModelReportCategory);
        if (index == -1) {
            Log.i(TAG, category + ", " + amount + " " + sign);
            listModelReportCategory.add(new ModelReportCategory(category, sign, account, amount, sumTotal, 1, isTransfer));
        } else {
            ModelReportCategory model = listModelReportCategory.get(index);
            int counter = model.getCounter() + 1;
            model.setAmount(amount + model.getAmount());
            model.setCounter(counter);
            listModelReportCategory.set(index, model);
        }
    }

    /**
     * Linear scan with exact, case-sensitive String.equals; returns the first matching index, or
     * -1.
     */
    private static int search(String category, List<ModelReportCategory> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCategory().equals(category)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the background thread. It builds the filters for the selected period, resets the
     * list and total, merges every matching row, sorts, closes the cursor and saves the selection.
     */
    private void createReport() {

        String sign = getSign();
        // Starts with the accounts filter. Every period branch appends clauses beginning with
        // "AND", so this SQL must be a condition that can be followed by AND.
        whereCursor = database.getSqlAccounts() + " ";

        switch (period) {
            case REPORT_BY_DAY:
                sheetName = func.getstr(R.string.report_title_per_day);
                titleGraph = sheetName + " - " + func.getDateToDisplay(dateReport);
                whereCursor += "AND date='" + dateReport + "' AND sign='" + sign + "'";
                whereSum = "date='" + dateReport + "'";
                break;
            case REPORT_BY_PERIOD:
                sheetName = func.getstr(R.string.report_title_by_period);
                titleGraph = sheetName + " - " + func.getDateToDisplay(datePeriod1) +
                        " " + func.getstr(R.string.to) +
                        " " + func.getDateToDisplay(datePeriod2);
                // Start-of-day and end-of-day times make BETWEEN include both end dates in full.
                String date1 = func.getDateIdx(datePeriod1, "00:00:00");
                String date2 = func.getDateIdx(datePeriod2, "23:59:59");
                whereCursor += "AND date_idx BETWEEN '" + date1 + "' AND '" + date2 + "' AND sign='" + sign + "'";
                whereSum = "date_idx BETWEEN '" + date1 + "' AND '" + date2 + "'";
                break;
            case REPORT_BY_WEEK:
                sheetName = func.getstr(R.string.report_title_weekly);
                titleGraph = sheetName + " - " + func.getWeekPeriod(week, year) + " " + year;
                whereCursor += "AND week='" + week + "' AND year='" + year + "' AND sign='" + sign + "'";
                whereSum = "week='" + week + "' AND year='" + year + "'";
                break;
            case REPORT_BY_BIWEEK:
                sheetName = func.getstr(R.string.report_title_biweekly);
                titleGraph = sheetName + " - " + getBiweek(biweek) + " " + year;
                whereCursor += "AND fortnight='" + biweek + "' AND year='" + year + "' AND sign='" + sign + "'";
                whereSum = "fortnight='" + biweek + "' AND year='" + year + "'";
                break;
            case REPORT_BY_MONTH:
                sheetName = func.getstr(R.string.report_title_monthly);
                titleGraph = sheetName + " - " + nameMonth + " " + year;
                whereCursor += "AND month='" + month + "' AND year='" + year + "' AND sign='" + sign + "'";
                whereSum = "month='" + month + "' AND year='" + year + "'";
                break;
            case REPORT_BY_YEAR:
                sheetName = func.getstr(R.string.report_title_yearly);
                if (isAllYears) {
                    // Keeps any row whose year is not '*', so the year places no limit here.
                    whereCursor += "AND year<>'*' AND sign='" + sign + "'";
                    whereSum = "year<>'*'";
                    titleGraph = sheetName + " - " + func.getstr(R.string.year_all);
                } else {
                    whereCursor += "AND year='" + year + "' AND sign='" + sign + "'";
                    whereSum = "year='" + year + "'";
                    titleGraph = sheetName + " - " + year;
                }
                break;
        }

        // Cleared before reading, so a rebuild does not add onto the previous report.
        listModelReportCategory.clear();

        totalAmount = 0;

        cursor = getCursor(whereCursor, "");

        // Sums the period with the given sign across currencies. It uses whereSum, so the accounts
        // clause in whereCursor is not part of this sum. The result is passed to each new model as
        // sumTotal.
        double amountTotal = getSum(whereSum, sign);

        if (cursor.moveToFirst()) {
            do {
                // For each row, reads the transfer flag and account, and converts the amount to
                // the app currency when needed before merging.
                boolean isTransfer = isTransfer();
                String account = getString("account");
                double amountExChange = getAmountExChange(account);
                updateList(getString("category"), sign, account, amountExChange, amountTotal, isTransfer);
            } while (cursor.moveToNext());
        }

        // Runs only after every row is merged, because titles use the final counters.
        sortList();

        cursor.close();

        // Saved only after a build, so the next onCreateView restores the selection that produced
        // the last report.
        saveChanges();

    }

    /**
     * Rebuilds the graph and export lists from the sorted models, keeping their order. For
     * example, a second row "Food" with counter 2 and amount 15 gives export row (2, "Food (2)",
     * 15) and CSV row ["2", "Food (2)", the formatted 15].
     */
    private void updateListToExport() {
        listCategories.clear();
        listLabels.clear();
        listAmounts.clear();
        listExport.clear();
        listCSV.clear();
        ModelExport modelExport;
        for (int i = 0; i < listModelReportCategory.size(); i++) {
            ModelReportCategory record = listModelReportCategory.get(i);
            listCategories.add(record.getCategory());
            listLabels.add(currency.format(record.getAmount()));
            listAmounts.add(record.getAmount());
            int counter = i + 1;
            modelExport = new ModelExport(counter, record.getCategory() + " (" + record.getCounter() + ")", record.getAmount());
            listExport.add(modelExport);
            listCSV.add(convertToArray(String.valueOf(counter),
                    record.getCategory() + " (" + record.getCounter() + ")", currency.format(record.getAmount())));
        }
    }

    private String[] convertToArray(String key, String category, String amount) {
        return new String[]{key, category, amount};
    }

    private boolean isTransfer() {
        return database.getBoolean(cursor, "transfer");
    }

    /**
     * Gives each model the title "category (count)" and sorts by amount, largest first;
     * Double.compare(right, left) reverses the natural order. Collections.sort is stable, so equal
     * amounts keep the order in which categories first appeared.
     */
    private void sortList() {
        if (!listModelReportCategory.isEmpty()) {
            for (int i = 0; i < listModelReportCategory.size(); i++) {
                ModelReportCategory model = listModelReportCategory.get(i);
                model.setTitle(model.getCategory() + " (" + model.getCounter() + ")");
            }
        }

        Collections.sort(listModelReportCategory, (o1, o2) -> {
            double left = o1.getAmount();
            double right = o2.getAmount();
            return Double.compare(right, left);
        });

    }

    /**
     * Persists every selection field in one apply call, read back by onCreateView.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("report_category_type", type);
        editor.putInt("report_category_period", period);
        editor.putString("report_category_date", dateReport);
        editor.putInt("report_category_week_number", week);
        editor.putInt("report_category_biweek_number", biweek);
        editor.putString("report_category_month_name", nameMonth);
        editor.putInt("report_category_month_number", month);
        editor.putInt("report_category_year_number", year);
        editor.putString("report_category_period_1", datePeriod1);
        editor.putString("report_category_period_2", datePeriod2);
        editor.putBoolean("report_category_all_years", isAllYears);
        editor.apply();
    }

    /**
     * Maps the 1-based month to its localized label. A month outside 1..12 leaves nameMonth as it
     * was.
     */
    private void updateNameMonth() {
        List<String> listMonths = func.getListFromResource(R.array.months);
        try {
            if (month - 1 >= 0 && month - 1 <= 11) {
                nameMonth = listMonths.get(month - 1);
            }
        } catch (NumberFormatException e) {
            Log.i(TAG, "Error: " + e.getMessage());
            nameMonth = listMonths.get(0);
            month = 1;
        }
    }


    /**
     * Appends the transfer filter from func.getSqlTransfer to the given filter. Before querying,
     * it stores whereSum, the filter and the order under "sum_where", "cursor_where" and
     * "cursor_order". dialogDetail relies on whereSum holding the category clause at that moment.
     */
    private Cursor getCursor(String where, String order) {
        String sqlTransfer = func.getSqlTransfer("transfers_reports_by_category");
        preferences.edit().putString("sum_where", whereSum).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", order).apply();
        return database.getCursorWhere("table_movements", "*", where + " " + sqlTransfer, order);
    }

    /**
     * The same transfer filter is added so the total covers the same movements as the row query.
     * The last argument is a fixed label string.
     */
    private double getSum(String where, String sign) {
        String sqlTransfer = func.getSqlTransfer("transfers_reports_by_category");
        return database.getSumMultiCurrency(sign, where + " " + sqlTransfer,
                FragmentReportByCategory.class.getSimpleName() + " (935)");
    }

    private String getString(String column) {
        return database.getString(cursor, column);
    }

    private double getAmount() {
        return database.getDouble(cursor, "amount");
    }

    /**
     * position picks which date the calendar edits: 0 is dateReport, 1 is the period start and 2
     * is the period end. Only position 0 rebuilds at once; an empty result changes nothing.
     */
    private void showDialogCalendar(TextView spinner, int position) {
        String date = this.dateReport;
        if (position == 1) {
            date = datePeriod1;
        } else if (position == 2) {
            date = datePeriod2;
        }
        DialogFragmentCalendar dialog = DialogFragmentCalendar.newInstance(context, date, newDate -> {
            if (!newDate.isEmpty()) {
                spinner.setText(func.getDateToDisplay(newDate));
                switch (position) {
                    case 0:
                        dateReport = newDate;
                        new asyncUpdate().execute();
                        break;
                    case 1:
                        datePeriod1 = newDate;
                        break;
                    case 2:
                        datePeriod2 = newDate;
                        break;
                }
            }
        });
        dialog.show(getFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Type 0 gives "+", and any other value gives "-".
     */
    private String getSign() {
        String s = "+";
        if (type != 0) {
            s = "-";
        }
        return s;
    }

    // Converts the amount to the app currency when several accounts are selected
    private double getAmountExChange(String account) {
        double amount;
        // Conversion applies only when the account selection is not a single account and the
        // account's ISO code differs from the app's. For example, an amount of 20 with a rate of
        // 0.5 becomes 10.
        int selector = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        String isoCodeFromAccount = database.getISOCodeFromAccount(account);
        amount = getAmount();
        if (selector != SELECTION_ONE_ACCOUNT) {
            if (!appIsoCode.equals(isoCodeFromAccount)) {
                double rate = database.getRateFromAccount(account);
                amount = amount * rate;
            }
        }
        return amount;
    }

}
