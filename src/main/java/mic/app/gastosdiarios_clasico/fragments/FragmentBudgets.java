/*
 * Shows the stored budgets with what was spent against each one in a chosen month and year, plus
 * overall spent and budget totals. onCreateView restores the month and year, runs a one-time
 * period migration and binds the budgets cursor. Each resume or change starts asyncUpdate, which
 * recomputes spending in the background through readingDatabase, getSum, getWhere and
 * getSumMultiCurrency, then swaps in a fresh cursor. Tapped rows open an action menu whose edit,
 * delete and details paths read the shared budgets cursor at that row. The pointer, period, month,
 * year and accountBudget fields carry state between the dialogs and the query builder.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterBudgets;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentBudgets extends Fragment {

    private static final String TAG = "FRAGMENT_BUDGETS";

    /**
     * Text size code handed to AdapterList in the detail dialog.
     */
    private static final int TEXT_SMALL = 0;
    /**
     * Period codes matched by the switch in getWhere against a budget's stored period value.
     */
    private static final int BUDGET_BY_DAY = 0;
    private static final int BUDGET_BY_WEEK = 1;
    private static final int BUDGET_BY_BIWEEK = 2;
    private static final int BUDGET_BY_MONTH = 3;
    private static final int BUDGET_BY_YEAR = 4;
    /**
     * Directions understood by go().
     */
    private static final int BUDGET_GO_LEFT = 0;
    private static final int BUDGET_GO_RIGHT = 1;
    /**
     * Positions in the action menu built by showMenuActions.
     */
    private static final int BUDGET_EDIT = 0;
    private static final int BUDGET_DELETE = 1;
    private static final int BUDGET_DETAILS = 2;

    private Context context;
    private Database database;
    private Function func;
    private SharedPreferences preferences;
    private CustomDialog dialog;
    private Theme theme;
    private Currency currency;

    /**
     * Set while a background pass is reading the database, so an overlapping asyncUpdate skips
     * readingDatabase instead of running it a second time.
     */
    private boolean isWorking = false;
    /**
     * Set when a record is opened from the detail dialog, so closing that dialog triggers a
     * recalculation.
     */
    private boolean isEdited;

    private EditText editBudget;
    private TextView spinnerAccount;
    private TextView spinnerCategory;
    private TextView spinnerPeriod;

    private TextView textMonth;
    private ListView listBudgets;

    private TextView textTotal;
    private TextView textBudget;

    /**
     * Budgets cursor shared by the list adapter and the action dialogs; the action paths read its
     * current row, so it must sit on the tapped row first.
     */
    private Cursor cursor;
    private AdapterBudgets adapter;

    private ProgressBar progressBudget;
    private LinearLayout layoutProgress;

    /**
     * Id of the budget being edited or deleted; 0 while a new budget is being created.
     */
    private int pointer;
    /**
     * Index into listPeriods for the budget being edited, also passed to writeBudget.
     */
    private int period;
    /**
     * Shown month (1 to 12) and year, restored from preferences and written back by saveChanges.
     */
    private int month;
    private int year;

    /**
     * Account chosen for the budget being edited; it also limits the categories offered.
     */
    private String accountBudget;
    private String nameMonth;

    /**
     * Running sums filled by readingDatabase and drawn by updateTotal; asyncUpdate zeroes them
     * before each pass.
     */
    private double totalAmount;
    private double totalBudget;

    /**
     * Period names from the reports array with one entry removed, so its indexes are the values
     * stored as period.
     */
    private ArrayList<String> listPeriods;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_budgets, container, false);
       
        currency = new Currency(context);
        func = new Function(context);
        database = new Database(context);
        dialog = new CustomDialog(context);
        preferences = func.getSharedPreferences();

        // Default account for a new budget. Month and year fall back to today's when preferences
        // hold none.
        accountBudget = database.getFirstSelectedAccount();
        month = preferences.getInt("budget_number_month", func.getMonthNumber(func.getDate()));
        year = preferences.getInt("budget_number_year", func.getYearNumber(func.getDate()));

        theme = new Theme(context, view);
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);

        Button buttonNewBudget = theme.setButton(R.id.buttonNewBudget);
        ImageButton buttonLeft = theme.setHeaderImageButton(R.id.buttonLeft);
        ImageButton buttonRight = theme.setHeaderImageButton(R.id.buttonRight);
        // textMonth must be bound before updateNameMonth writes into it.
        textMonth = theme.setCellSunday(R.id.textMonth);

        updateNameMonth();
        // The period migration runs before the budgets cursor is opened, so the list is built from
        // migrated rows.
        updatePeriods();
        listPeriods = func.getListFromResource(R.array.reports_03);
        // Removing by an int index drops the entry at position BUDGET_BY_WEEK rather than an equal
        // string.
        listPeriods.remove(BUDGET_BY_WEEK);

        // The list shows the spent totals already stored at once; onResume then recalculates them.
        cursor = getBudgetsCursor();
        adapter = new AdapterBudgets(context, cursor, database, func);
        listBudgets = view.findViewById(R.id.listBudgets);
        listBudgets.setAdapter(adapter);

        listBudgets.setOnItemClickListener((parent, itemView, position, id) -> showMenuActions(itemView, position, id));

        buttonNewBudget.setOnClickListener(v -> editBudget(true));

        buttonLeft.setOnClickListener(v -> go(BUDGET_GO_LEFT));

        buttonRight.setOnClickListener(v -> go(BUDGET_GO_RIGHT));

        textMonth.setOnClickListener(v -> getListMonths());

        theme.setTextView(R.id.text01);
        theme.setTextView(R.id.text02);

        textTotal = theme.setTextView(R.id.textTotal);
        textBudget = theme.setTextView(R.id.textBudget);
        progressBudget = view.findViewById(R.id.progressBudget);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment starts a recalculation of all budgets.
        new SetAnalytics(context);
        new asyncUpdate().execute();
    }

    /**
     * Lists the expense records behind the budget at the current row of the budgets cursor, so
     * showMenuActions must position that cursor first.
     */
    private void dialogDetail() {
        isEdited = false;

        Currency currency = new Currency(context);

        // The total starts as the spent amount stored on the budget row by the last recalculation.
        double amount = database.getDouble(cursor, "amount");

        // getWhere also writes sum_where, cursor_where and cursor_order into preferences;
        // cursor_where is then replaced with the expense-only filter.
        String where = getWhere(
                database.getString(cursor, "account"),
                database.getString(cursor, "category"),
                database.getInteger(cursor, "period"));
        where = where + " AND sign='-'";
        // MenuRecords lists the records again from "cursor_where" after a change: only expenses
        preferences.edit().putString("cursor_where", where).apply();
        // An effectively final copy, so the observer below can capture it.
        String budgetWhere = where;

        // This local cursor shadows the field, so the budgets cursor is left untouched.
        Cursor cursor = database.getCursorWhere(
                "table_movements",
                "*",
                where,
                "date_idx"
        );

        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_list_detail, true);

        ListView listDetail = this.dialog.setListViewDialog(R.id.listDetail);
        TextView textTotal = this.dialog.setTotalText(R.id.textTotal);
        textTotal.setText(currency.format(amount));

        Button buttonExport = this.dialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = this.dialog.setButtonDialog(R.id.buttonClose);

        TextView textCurrencyUsed = this.dialog.setTextDialog(R.id.textCurrencyUsed);
        // When currency.isCurrencyHidden() is true, a line naming the ISO code in use is shown;
        // otherwise that line is hidden.
        if (currency.isCurrencyHidden()) {
            textCurrencyUsed.setText(func.getstr(R.string.currency_used) + " " + currency.getIsoCode());
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        AdapterList adapter = new AdapterList(context, cursor, database, func, currency, TEXT_SMALL, true);
        listDetail.setAdapter(adapter);
        // After a change the total is summed as the budget row sums it, over every account
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                textTotal.setText(currency.format(getSumMultiCurrency(budgetWhere)));
            }
        });

        // Opening a record marks the dialog as edited; setValues receives the record id and the
        // expense sign.
        listDetail.setOnItemClickListener((parent, itemView, position, id) -> {
            isEdited = true;
            MenuRecords menu = new MenuRecords(context, adapter);
            menu.setValues(id, "-");
            menu.show(itemView);
        });

        // MenuRecords swaps the adapter's cursor after a change, so the export reads the adapter's
        buttonExport.setOnClickListener(v -> new FileShare(context).setFileExcelFromMovementList(adapter.getCursor()));

        buttonClose.setOnClickListener(v -> {
            // A recalculation runs only when a record was opened, since the budget totals may then
            // have changed.
            if (isEdited) new asyncUpdate().execute();
            // The movements cursor is closed by this button, or when the dialog is cancelled.
            cursor.close();
            dialog.dismiss();
        });
        dialog.setOnCancelListener(d -> cursor.close());

        // With no matching expenses a notice opens over the dialog and export is disabled.
        if (cursor.getCount() == 0) {
            this.dialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
            buttonExport.setEnabled(false);
        }
    }

    private void showMenuActions(View view, int row, long idx) {
        // pointer keeps the list row id, which delete matches against _id and saveBudget passes to
        // writeBudget.
        pointer = (int) idx;

        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        // Position 2 in the switch below means the details entry appended here only when
        // func.getListActions(false) supplies exactly the edit and delete entries first.
        List<ModelImageText> listActions = func.getListActions(false);
        listActions.add(new ModelImageText(R.drawable.option_details, R.string.budget_detail));

        ListView listView = this.dialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(
                        context,
                        func.isTablet(),
                        listActions,
                        true
                )
        );

        listView.setOnItemClickListener((parent, itemView, position, l) -> {
            // Drawing the list moves the budgets cursor, so it is put back on the tapped row
            cursor.moveToPosition(row);
            switch (position) {
                case BUDGET_EDIT:
                    editBudget(false);
                    break;
                case BUDGET_DELETE:
                    deleteBudget(view);
                    break;
                case BUDGET_DETAILS:
                    dialogDetail();
                    break;
            }
            // Any choice closes the menu; edit, delete and details open their own dialogs.
            dialog.dismiss();
        });
    }

    /**
     * Builds the budget dialog, empty for a new budget or filled from the cursor's current row;
     * saveBudget reads the values back through the editBudget and spinner fields.
     */
    private void editBudget(boolean newBudget) {
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_edit_budget, true);
        TextView titleDialog = this.dialog.setTitleDialog(R.id.titleDialog);

        this.dialog.setTextDialog(R.id.text1);
        this.dialog.setTextDialog(R.id.text2);
        this.dialog.setTextDialog(R.id.text3);
        this.dialog.setTextDialog(R.id.text4);

        editBudget = dialog.findViewById(R.id.editAmount);

        spinnerAccount = this.dialog.setSpinnerDialog(R.id.spinnerAccount);
        spinnerCategory = this.dialog.setSpinnerDialog(R.id.spinnerCategory);
        spinnerPeriod = this.dialog.setSpinnerDialog(R.id.spinnerPeriod);

        LinearLayout layoutDate = dialog.findViewById(R.id.layoutDate);
        // Budgets have no date, so the date row of the shared layout is hidden.
        layoutDate.setVisibility(View.GONE);

        Button buttonSave = this.dialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        // The watcher ties the save button to the amount text.
        editBudget.addTextChangedListener(func.getWatcher(editBudget, buttonSave));

        if (newBudget) {
            // pointer 0 goes to writeBudget for a new budget; monthly is the default period.
            pointer = 0;
            period = BUDGET_BY_MONTH;

            titleDialog.setText(R.string.budget_new);
            editBudget.setText("");

            spinnerAccount.setText(accountBudget);
            spinnerCategory.setText(R.string.spinner_text);
            spinnerPeriod.setText(listPeriods.get(period));
            // Saving stays disabled until the amount watcher enables it.
            buttonSave.setEnabled(false);
        } else {
            // An edit reads every value from the budgets cursor row, so accountBudget switches to
            // that budget's account.
            accountBudget = database.getString(cursor, "account");
            String category = database.getString(cursor, "category");
            period = database.getInteger(cursor, "period");
            String budget = database.getString(cursor, "budget");

            titleDialog.setText(R.string.budget_edit);
            editBudget.setText(budget);

            spinnerAccount.setText(accountBudget);
            spinnerCategory.setText(category);
            // period is used as an index into listPeriods, so a stored value outside the list
            // would throw IndexOutOfBoundsException.
            spinnerPeriod.setText(listPeriods.get(period));
        }

        spinnerAccount.setOnClickListener(v -> showListAccounts());
        spinnerCategory.setOnClickListener(v -> showListCategories());
        spinnerPeriod.setOnClickListener(v -> showListPeriods());
        buttonSave.setOnClickListener(v -> saveBudget(dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Recomputes each budget's spending for the shown month and year in _id order, writes it back
     * with setTotalSpent and adds it to totalAmount, while the budgeted sums go into totalBudget.
     * Runs on the background thread of asyncUpdate.
     */
    private void readingDatabase() {
        Cursor cursor = database.getCursorOrder("table_budgets", "*", "_id");
        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");
                int period = database.getInteger(cursor, "period");
                double budget = database.getDouble(cursor, "budget");
                // getSum builds the filter through getWhere, which rewrites the where preferences
                // for each row, so after the loop they hold the last budget's filter.
                double amount = getSum(account, category, period);

                Log.i(
                        TAG,
                        "account: " + account
                                + ", category: " + category
                                + ", period: " + period
                                + ", total: " + amount
                );

                database.setTotalSpent(id, amount);
                totalAmount = totalAmount + amount;
                totalBudget = totalBudget + budget;
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Checks the dialog input and writes the budget. Both checks always run, so both notices can
     * appear together.
     */
    private void saveBudget(final Dialog dialog) {
        String budget = editBudget.getText().toString();
        String account = spinnerAccount.getText().toString();
        String category = spinnerCategory.getText().toString();

        // A text that strToDouble reads as 0.0 is refused in the same way as an empty one.
        double bgt = func.strToDouble(editBudget.getText().toString());

        boolean continueSave = true;
        if (budget.equals("") || func.strToDouble(budget) == 0.0) {
            this.dialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            continueSave = false;
        }

        // A category still showing the placeholder means none was chosen.
        if (category.equals(func.getstr(R.string.spinner_text))) {
            this.dialog.createDialog(R.string.message_attention_33, "", R.layout.dialog_attention);
            continueSave = false;
        }

        if (continueSave) {
            // The spent amount is written as 0.0 and recalculated by the asyncUpdate below;
            // pointer is 0 for a new budget or the edited row's id.
            database.writeBudget(pointer, account, category, period, 0.0, bgt, "", "", false);
            func.toast(R.string.message_toast_01);

            new asyncUpdate().execute();
            dialog.dismiss();
        }
    }

    /**
     * The field follows the new cursor, so the action dialogs read the same rows the list shows.
     */
    private void updateAdapter() {
        cursor = getBudgetsCursor();
        adapter.changeCursor(cursor);
    }

    /**
     * Budgets sorted by category for display, while readingDatabase walks them by _id.
     */
    private Cursor getBudgetsCursor() {
        return database.getCursorOrder("table_budgets", "*", "category");
    }

    /**
     * Moves the shown month one month back or forward.
     */
    private void go(int direction) {
        // Going left from month 1 wraps to 12 and lowers the year by one; going right from 12
        // wraps to month 1 and raises the year by one.
        if (direction == BUDGET_GO_LEFT) {
            if (month > 1) month = month - 1;
            else {
                month = 12;
                year--;
            }
            updateNameMonth();
            new asyncUpdate().execute();
            // Saved after updateNameMonth, so the stored name matches the new month.
            saveChanges();
        }
        if (direction == BUDGET_GO_RIGHT) {
            if (month < 12) month = month + 1;
            else {
                month = 1;
                year++;
            }
            updateNameMonth();
            new asyncUpdate().execute();
            saveChanges();
        }
    }

    /**
     * Stores the shown month and year so the fragment reopens on them; budget_name_month is
     * written here but read nowhere in this class.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("budget_number_month", month);
        editor.putInt("budget_number_year", year);
        editor.putString("budget_name_month", nameMonth);
        editor.apply();
    }

    private void updateNameMonth() {
        // Outside 1 to 12 the previous name stays; month 3 gives the third element of the months
        // array, a comma and the year.
        if (month >= 1 && month <= 12) {
            nameMonth = func.getElementFromResource(month - 1, R.array.months) + ", " + year;
        }
        textMonth.setText(nameMonth);
    }

    private void updateTotal() {
        textTotal.setText(currency.format(totalAmount));
        textBudget.setText(currency.format(totalBudget));
        // theme.setProgressBudget receives both totals and the progress bar, and textTotal as
        // well.
        theme.setProgressBudget(textTotal, progressBudget, totalAmount, totalBudget);
    }

    /**
     * Builds the SQL filter for one budget: records in its period around the current day of the
     * shown month and year, narrowed to the account and category unless they are the 'all'
     * entries, plus the transfer clause from func.getSqlTransfer.
     */
    private String getWhere(String account, String category, int period) {
        // Only the day number comes from the clock; month and year are the shown ones, so for
        // another month the same day number is used there.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String today = func.doubleDigit(day) + "/" + func.doubleDigit(month) + "/" + year;

        String where = "";

        // The monthly case, for example, gives year='Y' AND month='M' for the shown year Y and
        // month M, while the daily case compares the whole date string.
        switch (period) {
            case BUDGET_BY_DAY:
                where = "date='" + today + "'";
                break;
            case BUDGET_BY_WEEK:
                int weekNumber = func.getWeekNumber(today);
                where = "year='" + year + "' AND week='" + weekNumber + "'";
                break;
            case BUDGET_BY_BIWEEK:
                int biweekNumber = func.getBiweekNumber(today);
                where = "year='" + year + "' AND fortnight='" + biweekNumber + "'";
                break;
            case BUDGET_BY_MONTH:
                where = "year='" + year + "' AND month='" + month + "'";
                break;
            case BUDGET_BY_YEAR:
                where = "year='" + year + "'";
                break;
        }

        // sqlEscapeString quotes the value and doubles any quotes in it, so names with apostrophes
        // stay inside the literal.
        if (!account.equals(func.getstr(R.string.account_all))) {
            where = where + " AND account=" + DatabaseUtils.sqlEscapeString(account);
        }

        if (!category.equals(func.getstr(R.string.category_all))) {
            if (where.isEmpty()) {
                where = where + " AND category=" + DatabaseUtils.sqlEscapeString(category);
            } else
                where = where + " AND category=" + DatabaseUtils.sqlEscapeString(category);
        }

        where = where + " " + func.getSqlTransfer("transfers_budgets");

        // Each call overwrites these three preferences with the latest filter.
        preferences.edit().putString("sum_where", where).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", "date_idx").apply();

        Log.i(TAG, "where: " + where);

        return where;
    }

    /**
     * A budget's spending: its period filter summed over every account.
     */
    private double getSum(String account, String category, int period) {
        String where = getWhere(account, category, period);
        return getSumMultiCurrency(where);
    }

    /**
     * Sums expense records matching where for each account, converts each account's total with its
     * rate and adds the results. An account whose iso_code differs from database.getISOCode(),
     * with rate 1.5 and 200 spent, adds 300; a blank code or a rate of 0 or less adds the 200
     * unchanged.
     */
    private double getSumMultiCurrency(String where) {
        String iso_code = database.getISOCode();
        double total = 0;

        Cursor cursor = database.getCursorOrder("table_accounts", "*", "account");
        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "account");
                String currency = database.getString(cursor, "iso_code");
                double rate = database.getDouble(cursor, "rate");

                double totalSpent;
                // With an empty filter only the account condition is used, avoiding a trailing
                // AND.
                if (where.isEmpty()) {
                    totalSpent = database.getSum("-", "account =" + DatabaseUtils.sqlEscapeString(account));
                } else {
                    totalSpent = database.getSum("-", "account =" + DatabaseUtils.sqlEscapeString(account) + " AND " + where);
                }

                if (!iso_code.equals(currency) && !currency.isEmpty() && rate > 0.0) {
                    totalSpent = totalSpent * rate;
                }

                total = total + totalSpent;
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return total;
    }

    /**
     * Lets the user pick a month of the shown year, with the current label marked as the
     * selection.
     */
    private void getListMonths() {
        String monthSelected = textMonth.getText().toString();

        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        final List<String> monthList = getMonths();

        ListView listMonths = func.createListToChoose(dialog, monthSelected, monthList);
        listMonths.setOnItemClickListener((parent, itemView, position, id) -> {
            // Position 0 is month 1. nameMonth holds the bare name and the year is added only to
            // the label; the new month reaches preferences only when go() later calls saveChanges.
            month = position + 1;
            nameMonth = monthList.get(position);

            textMonth.setText(nameMonth + ", " + year);

            new asyncUpdate().execute();
            dialog.dismiss();
        });
    }

    /**
     * Copies the months array into a list for the picker.
     */
    private List<String> getMonths() {
        String[] months = getResources().getStringArray(R.array.months);
        ArrayList<String> monthList = new ArrayList<>();
        Collections.addAll(monthList, months);
        return monthList;
    }

    /**
     * Asks for confirmation; view is the tapped row, which delete animates.
     */
    private void deleteBudget(View view) {
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_01);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> delete(view, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Removes the budget whose _id equals pointer, so showMenuActions must have set it.
     */
    private void delete(View view, Dialog dialog) {
        /// Delete budget
        database.delete(
                "table_budgets",
                "_id='" + pointer + "'"
        );

        func.toast(R.string.message_toast_02);
        dialog.dismiss();

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.delete);
        // The row animates before asyncUpdate, posted after func.getAnimationDelay(), replaces the
        // list.
        view.startAnimation(animation);

        /// Delay for animation
        new Handler().postDelayed(() -> new asyncUpdate().execute(), func.getAnimationDelay());
    }

    /**
     * One-time migration: when table_preferences has no budget_reduce_period key, each budget with
     * period 1 or higher is rewritten one lower, so 3 becomes 2 while 0 stays. The key is then
     * written, so later calls do nothing.
     */
    private void updatePeriods() {
        String query = "SELECT * FROM table_preferences WHERE key = 'budget_reduce_period'";
        Cursor cursor = database.getCursor(query);

        if (!cursor.moveToFirst()) {
            int id;
            String account;
            String category;
            int period;
            double amount;
            double budget;

            Cursor cursorBudgets = database.getCursorOrder("table_budgets", "*", "_id");
            if (cursorBudgets.moveToFirst()) {
                do {
                    id = database.getInteger(cursorBudgets, "_id");
                    account = database.getString(cursorBudgets, "account");
                    category = database.getString(cursorBudgets, "category");
                    period = database.getInteger(cursorBudgets, "period");
                    amount = database.getDouble(cursorBudgets, "amount");
                    budget = database.getDouble(cursorBudgets, "budget");

                    if (period >= BUDGET_BY_WEEK) {
                        // amount and budget are written back unchanged; only the period moves.
                        database.writeBudget(id, account, category, period - 1, amount, budget, "", "", true);
                    }

                } while (cursorBudgets.moveToNext());
            }
            cursorBudgets.close();

            database.writePreference(0, "budget_reduce_period", "true");
        }
        cursor.close();
    }

    private void showListAccounts() {
        // Changing the account is offered only when func.isPRO() is true; otherwise the license
        // dialog is shown.
        if (func.isPRO()) {
            String accountSelected = spinnerAccount.getText().toString();
            final List<ModelAccounts> listAccounts = database.getListRowAccounts(accountSelected);
            String account_all = func.getstr(R.string.account_all);
            boolean selected = accountSelected.equals(account_all);
            // An 'all accounts' entry is appended, marked when it is the current choice; getWhere
            // adds no account filter for it.
            listAccounts.add(new ModelAccounts(account_all, R.drawable.acc_cards, selected));

            Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
            ListView lista = this.dialog.setListViewDialog(R.id.listView);
            lista.setAdapter(new AdapterListAccounts(
                    context,
                    func.isTablet(),
                    listAccounts));

            lista.setOnItemClickListener((parent, itemView, position, id) -> {
                accountBudget = listAccounts.get(position).getAccount();
                spinnerAccount.setText(accountBudget);
                // The category is reset because the categories offered depend on the chosen
                // account.
                spinnerCategory.setText(R.string.spinner_text);
                dialog.dismiss();
            });
        } else {
            this.dialog.dialogLicenseRequired();
        }
    }

    /**
     * Offers the expense categories of accountBudget plus an 'all categories' entry, which
     * getWhere treats as no category filter.
     */
    private void showListCategories() {
        String categorySelected = spinnerCategory.getText().toString();
        final List<ModelCategories> listCategories = database.getListRowCategories(categorySelected, "-", accountBudget, false);
        String category_all = func.getstr(R.string.category_all);
        boolean selected = categorySelected.equals(category_all) || categorySelected.equals(func.getstr(R.string.category_all));
        listCategories.add(new ModelCategories(func.getstr(R.string.category_all), "-", accountBudget, R.drawable.cat_all, selected));

        if (!listCategories.isEmpty()) {
            Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
            ListView listCategory = this.dialog.setListViewDialog(R.id.listView);
            listCategory.setAdapter(new AdapterListCategories(
                    context,
                    func.isTablet(),
                    listCategories
            ));

            listCategory.setOnItemClickListener((parent, itemView, position, id) -> {
                ModelCategories elem = listCategories.get(position);
                spinnerCategory.setText(elem.getCategory());
                dialog.dismiss();
            });

            dialog.show();
        } else {
            this.dialog.dialogCreateCategories(accountBudget);
        }
    }

    /**
     * The chosen list position becomes period, so stored periods are indexes into listPeriods.
     */
    private void showListPeriods() {
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        ListView listPeriodos = func.createListToChoose(dialog, listPeriods.get(period), listPeriods);
        listPeriodos.setOnItemClickListener((parent, itemView, position, id) -> {
            period = position;
            spinnerPeriod.setText(listPeriods.get(position));
            dialog.dismiss();
        });
    }

    /**
     * Recalculation task: onPreExecute zeroes the totals and shows the progress layout on the UI
     * thread, doInBackground runs readingDatabase, and onPostExecute restores the list with a
     * fresh cursor and the new totals.
     */
    @SuppressLint("StaticFieldLeak")
    private class asyncUpdate extends AsyncTask<Void, Void, Boolean> {

        // Before the tasks execution.
        @Override
        protected void onPreExecute() {
            // Show the progress layout on async task start.
            super.onPreExecute();
            totalAmount = 0;
            totalBudget = 0;
            updateTotal();
            listBudgets.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isWorking) {
                isWorking = true;
                readingDatabase();
            }
            return true;
        }

        // Once the tasks are completed.
        @Override
        protected void onPostExecute(Boolean result) {
            isWorking = false;

            // Views are touched only while the fragment is still attached with a view, since the
            // task can finish after the user has left.
            if (isFragmentSafe() && !isCancelled()) {
                listBudgets.setVisibility(View.VISIBLE);
                layoutProgress.setVisibility(View.GONE);
                updateAdapter();
                updateTotal();
            }
        }

    }

    /**
     * True only when the fragment is added, neither removing nor detached, and still has both an
     * activity and a view.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null
                && !isDetached() && isAdded() && getView() != null;
    }

}
