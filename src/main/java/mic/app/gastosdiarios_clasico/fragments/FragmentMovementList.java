/*
 * Lists the movement records for a chosen month and year, filtered by sign (income, expense or
 * both), by category and by optional search text, with the matching balance shown beside the list.
 * Each control change updates the filter fields and then calls updateAdapter. updateAdapter
 * rebuilds the query in getCursor, swaps the list cursor and starts asyncUpdateBalance, which
 * computes the sum off the main thread. getCursor writes the sum WHERE clause into shared
 * preferences and the background task reads it back from there, so the cursor must be built before
 * the task starts. saveChanges persists the month, year and order choices, and onCreateView
 * restores them.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentMovementList extends Fragment {

    private final static String TAG = "MOVEMENT_LIST";
    /**
     * Passed unchanged to the AdapterList constructor as its text size argument.
     */
    private final static int TEXT_MEDIUM = 1;
    /**
     * A year field equal to this drops the year condition from both the list query and the sum
     * query, and the year spinner then shows the "all" label.
     */
    private final static int ALL_YEARS = 0;

    private Database database;
    private Function func;
    private Theme theme;
    private CustomDialog dialog;
    private SharedPreferences preferences;
    private AdapterList adapter;
    private Currency currency;
    /**
     * Current list cursor. updateAdapter replaces it through adapter.changeCursor, dialogShare
     * exports it, and it is closed once the view is destroyed.
     */
    private Cursor cursor;
    private Context context;

    private Button spinnerMonth;
    private Button spinnerYear;
    private Button spinnerCategories;
    private LinearLayout layoutToolBar;
    private TextView textBalance;
    private TextView textCurrencyUsed;
    private ImageButton imageIncome;
    private ImageButton imageExpense;
    private ImageButton imageOrder;
    private EditText editSearch;
    private RelativeLayout layoutSearch;

    /**
     * Restored from preferences. When false and search mode is off, getCursor leaves both WHERE
     * strings empty.
     */
    private boolean filters = true;
    private boolean searchMode = false;
    /**
     * Shared by every balance task. A task that finds it set skips the sum and keeps its total at
     * the default.
     */
    private boolean isWorking = false;
    private boolean showIncome = true;
    private boolean showExpense = true;
    private int year;
    private int month;
    /**
     * getCursor recognises "*" (both signs), "+" (income), "-" (expense) and "transfers".
     */
    private String signFilter = "*";
    /**
     * Either "ASC" or "DESC". It is appended to date_idx to order the list.
     */
    private String order;
    private String category;
    private String searchText = "";
    /**
     * Month label. getCursor and getWhereSum compare it with the "all" string to decide whether to
     * filter by month, rather than checking the month number.
     */
    private String nameMonth;

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_movement_list, container, false);

        // Initialize the objects
        currency = new Currency(context);
        func = new Function(context);
        dialog = new CustomDialog(context);
        database = new Database(context);
        theme = new Theme(context, mainView);

        preferences = func.getSharedPreferences();
        signFilter = "*";
        // Category always starts as "all" here. The saved list_category value is not read back.
        category = func.getstr(R.string.all);
        // The month and year default to the current date's values when nothing has been saved yet.
        month = preferences.getInt("list_month_number", func.getMonthNumber(func.getDate()));
        year = preferences.getInt("list_year_number", func.getYearNumber(func.getDate()));
        order = preferences.getString("list_order", "ASC");
        filters = preferences.getBoolean("filters_enabled", true);

        // Must run after month is loaded, because the month spinner text and the queries rely on
        // nameMonth.
        updateNameMonth();

        // Load controls
        TextView textNameAccount = theme.setTextView(R.id.textAccountName);
        textNameAccount.setText(func.getSelectedAccounts(database));

        // Set theme for this activity
        theme.setLayoutMain(R.id.layoutMain);

        layoutToolBar = mainView.findViewById(R.id.layoutToolBar);
        spinnerMonth = theme.setSpinner(R.id.spinnerMonth);
        spinnerYear = theme.setSpinner(R.id.spinnerYear);
        ImageButton imageSearch = mainView.findViewById(R.id.imageSearch);
        ImageButton imageShare = mainView.findViewById(R.id.imageShare);
        imageOrder = mainView.findViewById(R.id.imageOrder);
        imageIncome = mainView.findViewById(R.id.imageIncome);
        imageExpense = mainView.findViewById(R.id.imageExpense);
        spinnerCategories = theme.setSpinner(R.id.spinnerCategories);
        layoutSearch = mainView.findViewById(R.id.layoutSearch);
        editSearch = mainView.findViewById(R.id.editSearch);
        ImageView imageCancel = mainView.findViewById(R.id.imageCancel);

        // Set images
        layoutToolBar.setBackgroundResource(theme.getToolBarBackground());
        imageSearch.setImageResource(theme.getSearch());
        imageShare.setImageResource(theme.getShare());

        // Set text on views
        spinnerMonth.setText(nameMonth);
        spinnerYear.setText(year == ALL_YEARS ? func.getstr(R.string.all) : String.valueOf(year));
        spinnerCategories.setText(category);


        // Create main adapter
        cursor = database.getCursor("SELECT * FROM TABLE_MOVEMENTS");
        adapter = new AdapterList(context, cursor, database, func, currency, TEXT_MEDIUM, true);

        ListView mainList = mainView.findViewById(R.id.listMovements);
        mainList.setAdapter(adapter);
        mainList.setClickable(true);

        // Set balance
        textBalance = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);

        if (!filters) {
            dialog.createDialog(R.string.text_empty, "The filters are disabled",
                    R.layout.dialog_information);
        }

        // Listeners
        spinnerMonth.setOnClickListener(view -> getListMonths());
        spinnerYear.setOnClickListener(view -> getListYears());

        imageSearch.setOnClickListener(view -> searchModeEnable(true));
        imageCancel.setOnClickListener(view -> searchModeEnable(false));
        imageShare.setOnClickListener(view -> dialogShare());

        // Toggling the order goes through updateControls, which also resets the sign and category
        // from the income and expense buttons.
        imageOrder.setOnClickListener(view -> {

            if (order.equals("ASC")) {
                setOrder("DESC");
            } else {
                setOrder("ASC");
            }
        });

        // Turning both buttons off behaves like turning both on: updateControls maps either case
        // to sign "*".
        imageIncome.setOnClickListener(view -> {

            showIncome = !showIncome;
            updateControls();
        });

        imageExpense.setOnClickListener(view -> {

            showExpense = !showExpense;
            updateControls();
        });

        spinnerCategories.setOnClickListener(view -> showListCategories());

        // The text is stored in onTextChanged, and afterTextChanged requeries on every edit. The
        // setText("") call in searchModeEnable triggers this as well.
        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                searchText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

                updateAdapter();
            }
        });

        // The row id and the current sign are handed to MenuRecords together with the balance
        // view, so the menu can update the total.
        mainList.setOnItemClickListener((adapterView, view, position, id) -> {

            MenuRecords menuRecords = new MenuRecords(context, adapter);
            menuRecords.setValues(id, signFilter);
            menuRecords.setTotal(textBalance);
            menuRecords.show(view);
        });

        return mainView;
    }

    /**
     * Rebuilds the query from the current toggles each time the fragment resumes, which also
     * resets the category to "all".
     */
    @Override
    public void onResume() {

        super.onResume();

        updateControls();
        new SetAnalytics(context);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Sin la vista nadie lee ya el cursor de la lista
        cursor.close();
    }

    /**
     * Guards the view updates that a background task makes after it finishes, by which time the
     * fragment may be detached or its view gone.
     */
    private boolean isFragmentSafe() {

        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    /**
     * Maps month 1..12 to labels at index 0..11 and month 13 to "all". For example, month 13 gives
     * position 12, which gives "all". Values outside 1..13 leave nameMonth unchanged.
     */
    private void updateNameMonth() {

        List<String> months = func.getListFromResource(R.array.months);
        try {
            // Remove one position before go to list, because index starts with 0, not with 1 (jan)
            int position = month - 1;

            if (position >= 0 && position <= 11)
                nameMonth = months.get(position);

            if (position == 12)
                nameMonth = func.getstr(R.string.all);

        } catch (NumberFormatException e) {
            Log.i(TAG, "Error: " + e.getMessage());
            nameMonth = months.get(0);
            month = 1;
        }
    }

    /**
     * Lists the categories matching the current category, sign and selected accounts. If the list
     * is empty, the create-categories dialog opens instead.
     */
    private void showListCategories() {

        String account = func.getSelectedAccounts(database);
        List<ModelCategories> listCat = database.getListRowCategories(category, signFilter, account, true);

        if (!listCat.isEmpty()) {

            // This local dialog shadows the field. The field is reached through this.dialog to get
            // the list view.
            Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = this.dialog.setListViewDialog(R.id.listView);
            AdapterListCategories adp = new AdapterListCategories(context, func.isTablet(), listCat);

            listView.setAdapter(adp);
            listView.setOnItemClickListener((adapterView, view, position, id) -> {

                // Choosing a category requeries but does not call saveChanges.
                category = listCat.get(position).getCategory();
                spinnerCategories.setText(category);
                updateAdapter();
                dialog.dismiss();
            });

        } else
            this.dialog.dialogCreateCategories(account);
    }

    /**
     * apply() writes asynchronously. Of these keys, onCreateView reads back only the month number,
     * the year number and the order.
     */
    private void saveChanges() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("list_name_month", nameMonth);
        editor.putInt("list_month_number", month);
        editor.putInt("list_year_number", year);
        editor.putString("list_sign", signFilter);
        editor.putString("list_order", order);
        editor.putString("list_category", category);
        editor.apply();
    }

    private void getListMonths() {

        String selected = spinnerMonth.getText().toString();
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        List<String> months = getMonths();
        // "all" becomes the thirteenth item, so choosing it gives month = 12 + 1 = 13, which
        // updateNameMonth treats as "all".
        months.add(func.getstr(R.string.all));

        final ListView listMonth = func.createListToChoose(dialog, selected, months);

        listMonth.setOnItemClickListener((parent, view, position, id) -> {

            month = position + 1;
            nameMonth = months.get(position);
            spinnerMonth.setText(nameMonth);
            saveChanges();
            updateAdapter();
            dialog.dismiss();
        });
    }

    private void getListYears() {

        String selected = spinnerYear.getText().toString();
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        // Years come from the database newest first, with "all" appended last. The chosen label is
        // converted with func.strToInt.
        List<String> years = database.getYears("DESC");
        years.add(func.getstr(R.string.all));

        final ListView listYears = func.createListToChoose(dialog, selected, years);

        listYears.setOnItemClickListener((parent, view, position, id) -> {

            String yearText = years.get(position);
            spinnerYear.setText(yearText);
            this.year = func.strToInt(yearText);
            saveChanges();
            updateAdapter();
            dialog.dismiss();
        });
    }

    /**
     * An empty sign asks the database for a sum with no sign. Otherwise it sums only rows of the
     * given sign.
     */
    private double getSum(String where, String sign) {

        // Called from here, so put the message
        String msg = FragmentMovementList.class.getSimpleName() + " (457)";

        if (sign.isEmpty())
            return database.getSumMultiCurrency("", where, msg);
        else
            msg = FragmentMovementList.class.getSimpleName() + " (459)";

        return database.getSumMultiCurrency(sign, where, msg);
    }

    private ArrayList<String> getMonths() {

        String[] months = getResources().getStringArray(R.array.months);
        ArrayList<String> monthsList = new ArrayList<>();

        Collections.addAll(monthsList, months);
        return monthsList;
    }

    /**
     * Tablets get the small sign icons and other devices the extra-small ones. An unrecognised
     * type falls back to small_empty.
     */
    private int getDrawable(String type) {

        // Check if device is a tablet
        if (func.isTablet()) {

            if (type.equals("income"))
                return R.drawable.sign_small_income;

            if (type.equals("expense"))
                return R.drawable.sign_small_expense;

            if (type.equals("result"))
                 return R.drawable.sign_small_result;
        } else {

            if (type.equals("income"))
                return R.drawable.sign_xsmall_income;

            if (type.equals("expense"))
                return R.drawable.sign_xsmall_expense;

            if (type.equals("result"))
                return R.drawable.sign_xsmall_result;
        }

        return R.drawable.small_empty;
    }

    /**
     * Entering or leaving search always starts from empty text. Enabling it forces both signs,
     * while showIncome and showExpense stay untouched, so leaving restores the sign from them and
     * the category is kept.
     */
    private void searchModeEnable(boolean enable) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        searchMode = enable;
        searchText = "";
        editSearch.setText("");

        if (enable) {

            // Search covers both signs, whatever the income and expense buttons show.
            signFilter = "*";
            layoutToolBar.setVisibility(View.GONE);
            layoutSearch.setVisibility(View.VISIBLE);
            editSearch.requestFocus();
            imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
        } else {

            // Vuelve el signo que muestran los botones de ingresos y gastos
            signFilter = showIncome == showExpense ? "*" : (showIncome ? "+" : "-");
            layoutToolBar.setVisibility(View.VISIBLE);
            layoutSearch.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        }

        // Requeries last, so the list and balance reflect the new mode.
        updateAdapter();
    }

    private void updateDrawable(int resource) {

        textBalance.setCompoundDrawablesWithIntrinsicBounds(0, 0, resource, 0);
    }

    /**
     * Goes through updateControls so the order icon, the query and the saved preferences all
     * change together.
     */
    private void setOrder(String order) {

        this.order = order;
        updateControls();
    }

    /**
     * Builds the sum clause from the year, month and an extra condition, joined with AND only
     * where parts are present. For example, year ALL_YEARS, month 3 and condition "transfer='1'"
     * give "month='3' AND transfer='1'". Unlike the list clause, it carries no accounts part.
     */
    private String getWhereSum(String condition) {

        String year = "year='" + this.year + "'";
        String month = "month='" + this.month + "'";
        String all = func.getstr(R.string.all);
        String where = "";

        // If the year or month is all then we need all data (months from all years),
        // so then we must not apply anything to the query.
        if (this.year == ALL_YEARS)
            year = "";

        if (nameMonth.equals(all))
            month = "";

        if (year.isEmpty() && month.isEmpty())
            where = condition;
        else if (year.isEmpty() && !month.isEmpty()) {

            if (!condition.isEmpty())
                where = month + " AND " + condition;
            else
                where = month;
        } else if (!year.isEmpty() && month.isEmpty()) {

            if (!condition.isEmpty())
                where = year + " AND " + condition;
            else
                where = year;
        } else
            where = year + " AND " + month + (condition.isEmpty() ? "" : " AND " + condition);

        return where;
    }

    private Cursor getCursor() {

        // Quotes are doubled so the values stay inside their SQL string literals
        String safeCategory = this.category.replace("'", "''");
        String safeSearch = searchText.replace("'", "''");

        String year = "year='" + this.year + "'";
        String month = " AND month='" + this.month + "'";
        String category = " AND category='" + safeCategory + "'";
        String all = func.getstr(R.string.all);
        String where = "";
        String sWhere = "";

        boolean allCategories = this.category.equals(all);

        if (allCategories)
            category = "";

        if (nameMonth.equals(all))
            month = "";

        if (this.year == ALL_YEARS)
            year = "";

        // The accounts clause joins the year part only when a year is set. month and category
        // carry their own leading " AND ". For example, with ALL_YEARS and month 3 the clause
        // becomes the accounts clause followed by " AND month='3'". With a year set, it becomes
        // the accounts clause, " AND year='…'", then " AND month='3'".
        String ysWhere = year.equals("") ? "" : " AND ";

        if (searchMode) {

            // If the result come empty then show nothing.
            if (searchText.isEmpty()) {

                where = "detail='&%$#'";
                sWhere = "detail='&%$#'";
            } else {

                where = database.getSqlAccounts() + ysWhere + year + month +
                        " AND detail LIKE '%" + safeSearch + "%'";
                sWhere = getWhereSum("detail LIKE '%" + safeSearch + "%'");
            }
        } else {

            if (filters) {

                if (signFilter.equals("*")) {

                    where = database.getSqlAccounts() + ysWhere + year + month + "";
                    sWhere = getWhereSum("");
                }

                // The sum clause holds only the category. getSum receives the sign separately
                // through signFilter.
                if (signFilter.equals("+")) {

                    where = database.getSqlAccounts() + ysWhere + year + month + category + " AND sign='+'";

                    if (allCategories)
                        sWhere = getWhereSum("");
                    else
                        sWhere = getWhereSum("category='" + safeCategory + "'");
                }

                if (signFilter.equals("-")) {

                    where = database.getSqlAccounts() + ysWhere + year + month + category + " AND sign='-'";

                    if (allCategories)
                        sWhere = getWhereSum("");
                    else
                        sWhere = getWhereSum("category='" + safeCategory + "'");
                }

                if (signFilter.equals("transfers")) {

                    where = database.getSqlAccounts() + ysWhere + year + month +
                            " AND transfer='1'";
                    sWhere = getWhereSum("transfer='1'");
                }
            }
        }

        // sum_where is read back by asyncUpdateBalance, so it must be written before that task
        // starts.
        preferences.edit().putString("sum_where", sWhere).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", "date_idx " + order).apply();

        return database.getCursorWhere("table_movements", "*", where, "date_idx " + order);
    }

    /**
     * Resets the sign and category to their defaults, then derives them from the buttons. Exactly
     * one button on sets that sign and enables the category spinner, while both on or both off
     * keep "*". For example, showIncome true and showExpense false gives "+".
     */
    private void updateControls() {

        signFilter = "*";
        imageIncome.setImageResource(theme.getIncomeDisabled());
        imageExpense.setImageResource(theme.getExpenseDisabled());
        category = func.getstr(R.string.all);
        spinnerCategories.setText(category);
        spinnerCategories.setEnabled(false);

        if ((!showIncome && !showExpense) || (showIncome && showExpense)) {

            imageIncome.setImageResource(theme.getIncomeEnabled());
            imageExpense.setImageResource(theme.getExpenseEnabled());
        } else {

            // Inside this branch exactly one of showIncome and showExpense is true, so only one of
            // these two blocks runs.
            if (showIncome) {

                signFilter = "+";
                imageIncome.setImageResource(theme.getIncomeEnabled());
                spinnerCategories.setEnabled(true);
            }

            if (showExpense) {

                signFilter = "-";
                imageExpense.setImageResource(theme.getExpenseEnabled());
                spinnerCategories.setEnabled(true);
            }
        }

        if (order.equals("ASC"))
            imageOrder.setImageResource(theme.getOrder1());
        else
            imageOrder.setImageResource(theme.getOrder2());

        updateAdapter();
        // Saves after requerying, so the stored sign and category are the values just derived.
        saveChanges();
    }

    /**
     * Exports the rows of the current list cursor. An empty list shows an attention dialog
     * instead.
     */
    private void dialogShare() {

        if (cursor.getCount() > 0) {

            FileShare share = new FileShare(context);
            share.setFileExcelFromMovementList(cursor);
        } else
            dialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
    }

    /**
     * The order matters: the sign icon first, then the new cursor, which also stores sum_where,
     * and only then the balance task that reads it.
     */
    private void updateAdapter() {

        int drawable = 0;

        switch (signFilter) {

            case "+":
                drawable = getDrawable("income");
                break;

            case "-":
                drawable = getDrawable("expense");
                break;

            default:
                drawable = getDrawable("result");
                break;
        }

        updateDrawable(drawable);

        cursor = getCursor();
        adapter.changeCursor(cursor);
        new asyncUpdateBalance().execute();
    }

    // Class to calculate and show the sum balance in background
    private class asyncUpdateBalance extends AsyncTask<Void, Void, Boolean> {

        /**
         * Starts at 0.0 for each new task and stays there if the sum is skipped.
         */
        private double total;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the balance while the new sum is computed.
            textBalance.setText("");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Prevent multi threads
            if (!isWorking) {

                isWorking = true;

                String where = preferences.getString("sum_where", "");

                // With both signs the balance is income minus expense. For example, 100 income and
                // 40 expense give 60.
                if (signFilter.equals("*")) {

                    double income = getSum(where, "+");
                    double expense = getSum(where, "-");
                    total = income - expense;
                } else
                    total = getSum(where, signFilter);

                // Cleared here: the next queued task starts before this onPostExecute runs.
                isWorking = false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Views are touched only if the fragment still has its view and the task was not
            // cancelled.
            if (isFragmentSafe() && !isCancelled()) {

                textBalance.setText(currency.format(total));

                // When the currency symbol is hidden, a label names the ISO code instead.
                if (currency.isCurrencyHidden()) {

                    String template = func.getstr(R.string.currency_used) + " " + currency.getIsoCode();
                    textCurrencyUsed.setText(template);
                    textCurrencyUsed.setVisibility(View.VISIBLE);
                } else
                    textCurrencyUsed.setVisibility(View.GONE);
            }
        }
    }
}
