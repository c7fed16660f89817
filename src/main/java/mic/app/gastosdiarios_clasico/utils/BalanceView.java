package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Shows income, expense, optional remainings and balance, either for the current month or for all
 * records, in a layout placed in groupTop or groupBottom. Mode and position are kept in
 * preferences as "balance_mode" and "balance_position".
 */
public class BalanceView {

    // Position for showing balance
    private static final int POSITION_TOP = 0;
    private static final int POSITION_BOTTOM = 1;

    // Mode for show balance
    private static final int BALANCE_SIMPLE = 0;
    private static final int BALANCE_REMAININGS = 1;
    private static final int BALANCE_ALL_MONTHS = 2;

    // Accounts used
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    private Activity activity;
    private Context context;

    // Containers where the balance is shown
    private ViewGroup groupTop;
    private ViewGroup groupBottom;

    // Layout and TextViews is show in groupTop or groupBottom
    private TextView textTitle;
    private TextView textIncome;
    private TextView textRemaining;
    private TextView textExpense;
    private TextView textBalance;
    private TextView textCurrencyUsed;

    private LinearLayout layoutRemaining;

    private String titleBalance;

    private int balanceMode;
    private int balancePosition;


    private CustomDialog dialog;
    private Function func;
    private Database database;
    private SharedPreferences preferences;
    private Currency currency;


    public BalanceView(Activity activity, Context context, ViewGroup groupTop, ViewGroup groupBottom) // Constructor
    {
        this.activity = activity;
        this.context = context;

        this.groupTop = groupTop;
        this.groupBottom = groupBottom;

        database = new Database(context);
        func = new Function(context);

        dialog = new CustomDialog(context);

        preferences = func.getSharedPreferences();

        currency = new Currency(context);

        // Default is BALANCE_REMAININGS, is mode for balance view
        balanceMode = preferences.getInt("balance_mode", BALANCE_REMAININGS);

        // Default is POSITION_BOTTOM
        balancePosition = preferences.getInt("balance_position", POSITION_BOTTOM);

        // update() runs here so that the layout and its TextViews exist before any other method
        // writes to them.
        update();
    }


    /**
     * Remainings are everything before the current month: all earlier years plus earlier months of
     * this year, plus the initial balance.
     */
    private double getRemaining()
    {
        StringBuilder monthSelect = new StringBuilder();


        // Past years in full
        // Current year (this year) only for past months

        String currentDate = func.getDate();

        int currentMonth = func.getMonthNumber(currentDate);
        int currentYear = func.getYearNumber(currentDate);

        double income = 0;
        double expense = 0;


        // 1.- Sum totals for last years ago, less than current year
        income = getSum("+", "year<'" + currentYear + "'");
        expense = getSum("-", "year<'" + currentYear + "'");

        double total = income - expense;

        Log.i("DATABASE_SUM", "total of last years: "
                + currency.format(income) + " - " + currency.format(expense) + " = " + currency.format(total));


        // 2.- Sum totals for current year but only for past months ago
        for(int month = 1; month <= 12; month++)
        {
            // With currentMonth 3 this builds "month='1' OR month='2' OR "; in January nothing is
            // appended.
            if(month < currentMonth) // Is month ago?
            {
                monthSelect.append("month='").append(month).append("' OR ");
            }
        }

        // The 4 trimmed characters are the trailing " OR ". With an empty builder the current-year
        // part is skipped and only earlier years count.
        if(monthSelect.length() > 4) // Is any month?
        {
            // Remove last caracters "OR"
            String select = monthSelect.substring(0, monthSelect.length() - 4);

            // Conditions for current year but only for past months ago
            String where = "year='" + currentYear + "' AND " + ("(" + select + ")");

            // Add the sums of past months to the totals of past years
            income += getSum("+", where);
            expense += getSum("-", where);
        }

        // Total remainings, plus initial balance
        return income - expense + database.getInitialBalance();
    }


    private double getSum(String sign, String where)
    {
        // With all accounts selected the transfer filter is left out; otherwise it is appended
        // after where, separated by a space.
        int selection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);

        String accounts = func.getSqlTransfer("transfers_summaries"); // Filter for transfers

        if(selection == SELECTION_ALL_ACCOUNTS) // All accounts selected?
        {
            return database.getSumMultiCurrency(sign, where,
                    BalanceView.class.getSimpleName() + " (632)");
        }

        return database.getSumMultiCurrency(sign, where + " " + accounts,
                BalanceView.class.getSimpleName() + " (634)");
    }


    private double getTotal(String sign)
    {
        String where = "sign='" + sign + "' ";

        int month = func.getMonthNumber(func.getDate());
        int year = func.getYearNumber(func.getDate());

        // Only for current month?
        if(balanceMode == BALANCE_SIMPLE || balanceMode == BALANCE_REMAININGS)
        {
            where = where + "AND month='" + month + "' AND year='" + year + "'";
        }

        String accounts = " " + func.getSqlTransfer("transfers_summaries"); // Filter for transfers

        return database.getSumMultiCurrency(sign, where + accounts,
                BalanceView.class.getSimpleName() + " (227)");
    }


    private void inflate(ViewGroup group)
    {
        // The group keeps only the new copy of the layout; the fields below refer to it.
        View inflate = activity.getLayoutInflater().inflate(R.layout.balance, null);

        // Add view to the Activity
        group.removeAllViews();
        group.addView(inflate);

        // Set themes to the view
        Theme theme = new Theme(activity, inflate);

        LinearLayout layoutPadding= inflate.findViewById(R.id.layoutBalance);
        layoutPadding.setBackgroundResource(theme.getColorLine());

        theme.setTextView(R.id.textBalance1);
        theme.setTextView(R.id.textBalance2);
        theme.setTextView(R.id.textBalance3);
        theme.setTextView(R.id.textBalance4);

        // Set themes for all layouts in balance.xml
        theme.setLayoutMain(R.id.layoutIncome);
        theme.setLayoutMain(R.id.layoutExpense);
        theme.setLayoutMain(R.id.layoutResult);

        // layoutRemaining and textBalance are assigned here. setBalanceMode(int) uses them, so
        // inflate must run before it.
        layoutRemaining = theme.setLayoutMain(R.id.layoutRemaining);

        // Get the title for set events
        textTitle = theme.setCellSunday(R.id.textTitle);

        // Set default themes for sum totals
        textIncome = theme.setTextView(R.id.textIncome);
        textRemaining = theme.setTextView(R.id.textRemaining);
        textExpense = theme.setTextView(R.id.textExpense);
        textBalance = theme.setTextView(R.id.textBalance);

        // Show this message "Only with this currency: EUR" if is hidden symbol!
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);

        // Add event to the title
        textTitle.setClickable(true);
        textTitle.setOnClickListener(view -> setBalanceMode()); // Event
    }


    private void setBalanceMode()
    {
        Dialog dialogBalanceMode = dialog.buildDialog(R.layout.dialog_balance_mode, true);

        RadioGroup radioGroupBalanceMode = dialogBalanceMode.findViewById(R.id.radioBalanceMode);
        RadioGroup radioGroupBalancePosition = dialogBalanceMode.findViewById(R.id.radioBalancePosition);

        Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);

        dialog.setTitleDialog(R.id.titleDialog2);

        dialog.setRadioButtonDialog(R.id.radioBalance1);
        dialog.setRadioButtonDialog(R.id.radioBalance2);
        dialog.setRadioButtonDialog(R.id.radioBalance3);

        dialog.setRadioButtonDialog(R.id.radioPosition1);
        dialog.setRadioButtonDialog(R.id.radioPosition2);

        // For to restore this radio button selected
        switch(balanceMode)
        {
            case BALANCE_SIMPLE:
                // check() runs before the listeners below are attached, so restoring the selection
                // neither saves nor redraws.
                radioGroupBalanceMode.check(R.id.radioBalance1);
                break;

            case BALANCE_REMAININGS:
                radioGroupBalanceMode.check(R.id.radioBalance2);
                break;

            case BALANCE_ALL_MONTHS:
                radioGroupBalanceMode.check(R.id.radioBalance3);
                break;
        }

        // For to restore this radio button selected
        switch(balancePosition)
        {
            case POSITION_TOP:
                radioGroupBalancePosition.check(R.id.radioPosition1);
                break;

            case POSITION_BOTTOM:
                radioGroupBalancePosition.check(R.id.radioPosition2);
                break;
        }

        // Event for set mode for showing this balance
        radioGroupBalanceMode.setOnCheckedChangeListener((group, checkedId) ->
        {
            switch(checkedId)
            {
                case R.id.radioBalance1: // Current Balance
                    setBalanceMode(BALANCE_SIMPLE);
                    break;

                case R.id.radioBalance2: // Current Balance and reminings of past months
                    setBalanceMode(BALANCE_REMAININGS);
                    break;

                case R.id.radioBalance3: // Balance of all months
                    setBalanceMode(BALANCE_ALL_MONTHS);
                    break;
            }

            updateBalance(); // Update texts
        });

        // Event for set position for showing this balance on top or on bottom
        radioGroupBalancePosition.setOnCheckedChangeListener((group, checkedId) ->
        {
            // A position change inflates a new layout, so the mode is reapplied to its views after
            // this switch, before updateBalance() fills them.
            switch(checkedId)
            {
                case R.id.radioPosition1: // TOP
                    setBalancePosition(POSITION_TOP);
                    break;

                case R.id.radioPosition2: // BOTTOM
                    setBalancePosition(POSITION_BOTTOM);
                    break;
            }

            // It is necessary to redefine the balance layout
            setBalanceMode(balanceMode);

            updateBalance(); // Update texts
        });

        // Event close this dialog
        buttonClose.setOnClickListener(view -> dialogBalanceMode.dismiss());
    }


    private void setBalanceMode(int balanceModeSet)
    {
        // The mode is saved before the views change. titleBalance only appears after the next
        // updateBalance().
        preferences.edit().putInt("balance_mode", balanceModeSet).apply();

        balanceMode = balanceModeSet;

        switch(balanceMode) // Default is BALANCE_REMAININGS
        {
            case BALANCE_SIMPLE:

                titleBalance = func.getMonthName(func.getDate());

                layoutRemaining.setVisibility(View.GONE);
                // updateBalance() replaces this label with the formatted amount.
                textBalance.setText(R.string.add_balance);
                break;

            case BALANCE_REMAININGS:

                titleBalance = func.getMonthName(func.getDate()) + " + " + func.getstr(R.string.remainings);

                layoutRemaining.setVisibility(View.VISIBLE);
                textBalance.setText(R.string.add_balance_current);
                break;

            case BALANCE_ALL_MONTHS:

                titleBalance = func.getstr(R.string.balance_text_3);

                layoutRemaining.setVisibility(View.GONE);
                textBalance.setText(R.string.add_balance_current);
                break;
        }
    }


    private void setBalancePosition(int positionSet)
    {
        preferences.edit().putInt("balance_position", positionSet).apply();

        balancePosition = positionSet;

        // Any value other than POSITION_TOP is treated as bottom.
        if(balancePosition == POSITION_TOP)
        {
            groupTop.setVisibility(View.VISIBLE);
            groupBottom.setVisibility(View.GONE);

            inflate(groupTop);
        }
        else // POSITION_BOTTOM
        {
            groupTop.setVisibility(View.GONE);
            groupBottom.setVisibility(View.VISIBLE);

            inflate(groupBottom);
        }
    }


    private void updateBalance()
    {
        // remaining stays 0 in every mode except BALANCE_REMAININGS.
        double income = getTotal("+");
        double expense = getTotal("-");
        double remaining = 0;

        // Show this balance with remaining?
        if(balanceMode == BALANCE_REMAININGS)
        {
            remaining += getRemaining(); // Get remainings
        }

        // Balance with remaining: income - expense
        double balance = income + remaining - expense;

        // Update string titles
        textTitle.setText(titleBalance);
        textIncome.setText(currency.format(income));
        textRemaining.setText(currency.format(remaining));
        textExpense.setText(currency.format(expense));
        textBalance.setText(currency.format(balance));

        // Show message of currency used
        if(currency.isCurrencyHidden())
        {
            String message = func.getstr(R.string.currency_used) + " " + currency.getIsoCode();

            textCurrencyUsed.setText(message);
            textCurrencyUsed.setVisibility(View.VISIBLE);
        }
        else // Not show this message
        {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        // The colour is chosen from currency.getRounded(balance), not from the raw sum.
        if(currency.getRounded(balance) >= 0)
        {
            textBalance.setTextColor(context.getResources().getColor(R.color.green));
        }
        else // Balance is minus!
        {
            textBalance.setTextColor(context.getResources().getColor(R.color.red));
        }
    }


    public void update()
    {
        // Position must come first, because it inflates the views that setBalanceMode() and
        // updateBalance() write to.
        setBalancePosition(balancePosition);
        setBalanceMode(balanceMode);
        updateBalance();
    }
}
