/*
 * Seeds the movements table with a fixed set of demo rows on a background thread while a blocking
 * progress dialog is shown. The constructor reads the account and category names from string
 * resources and shows the dialog. When the table is empty, doInBackground opens the writable
 * database, creates the base records and calls the set* helpers. Those helpers all go through
 * writeMovement, which drops any impossible date, derives the time and calendar columns through
 * func and inserts one row through the shared db handle. onPostExecute picks a toast from finish
 * and closes the dialog.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Background task that fills table_movements with sample accounts, budgets and movements,
 * inserting every movement once. It does this only when database.isEmpty reports the table empty.
 * The constructor already shows a non-cancelable progress dialog, so it has to be built where a
 * dialog can be shown. onPostExecute is the only place that dismisses it.
 */
public class TestData extends AsyncTask<Void, Void, Void> {

    private Function func;
    private Database database;
    /**
     * Null until doInBackground opens it, so writeMovement and every set* helper may only run
     * after that assignment.
     */
    private SQLiteDatabase db;

    private ProgressDialog progressDialog;

    /**
     * Account and category values are stored as the localized display texts, not ids, so these
     * fields hold the exact strings written into each row and budget.
     */
    private String accountCash;
    private String accountCard;
    private String accountSavings;
    private String income;

    /**
     * Expense category names in resource order. The helpers index it up to position 8, so the
     * array needs at least nine entries. Otherwise get throws IndexOutOfBoundsException, which the
     * NumberFormatException catch in doInBackground does not stop.
     */
    private List<String> listExpenses;

    /**
     * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute to
     * choose which toast to show.
     */
    private boolean finish;

    private static final String TAG = "TEST_DATA";

    /**
     * Runs on the calling thread before execute(). The resource lookups and the category creation
     * for the card and savings accounts happen here, not in the background, so they finish before
     * any movement is written.
     */
    public TestData(Context context) {

        func = new Function(context);
        database = new Database(context);

        // The cash name is read again in doInBackground for its own createCategories call.
        accountCash = func.getstr(R.string.cash);
        accountCard = func.getstr(R.string.account_name_01);
        accountSavings = func.getstr(R.string.account_name_02);
        income = func.getstr(R.string.sales);

        listExpenses = func.getListFromResource(R.array.categories_expense);
        // Category sets for the card and savings accounts are made here; the one for the cash
        // account is created later, inside doInBackground.
        database.createCategories(accountCard);
        database.createCategories(accountSavings);

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(func.getstr(R.string.dialog_progress));
        progressDialog.setMessage(func.getstr(R.string.message_progress_01));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Adds three budgets on the cash account for the expense categories at resource positions 2, 3
     * and 7, with amounts 1400, 1200 and 850. The remaining arguments are fixed literals passed
     * through unchanged.
     */
    private void createBudgets() {

        String category;

        category = func.getElementFromResource(2, R.array.categories_expense);
        database.writeBudget(0, accountCash, category, 3, 0.0, 1400.0, "", "", false);

        category = func.getElementFromResource(3, R.array.categories_expense);
        database.writeBudget(0, accountCash, category, 4, 0.0, 1200.0, "", "", false);

        category = func.getElementFromResource(7, R.array.categories_expense);
        database.writeBudget(0, accountCash, category, 4, 0.0, 850.0, "", "", false);

    }

    /**
     * Rejects day and month combinations that do not exist by building a strict Calendar from the
     * numbers func parses out of the text. For example, in February of a non-leap year the day 29
     * and 30 entries from setMonthExpenses and setMonthIncomes fail here and are skipped. Day 31
     * never reaches this check, because no helper writes it.
     */
    private boolean isValid(String date) {

        int year = func.getYearNumber(date);
        int month = func.getMonthNumber(date);
        int day = func.getDayNumber(date);

        try {

            Calendar cal = Calendar.getInstance();

            // A non-lenient calendar throws on getTime() for impossible dates such as 30/02
            cal.setLenient(false);
            // Calendar months are zero based, so month 3 parsed from the text becomes index 2.
            cal.set(year, month - 1, day);
            cal.getTime();

        } catch (Exception e) {
            // Logs the rejected date as day/month/year before reporting it invalid.
            Log.i(TAG, "date: " + day + "/" + month + "/" + year);
            return false;
        }

        return true;

    }

    /**
     * Writes one month of expenses for the given month and year. The month must be the two-digit
     * text so each date reads dd/MM/yyyy like the zero-padded day prefixes. The first block
     * alternates cash and card rows on days 01 to 30 with group 10, and pos runs 1 to 20 and then
     * 25 to 34.
     */
    private void setMonthExpenses(String month, String year) {

        writeMovement(accountCash, listExpenses.get(2), "50", "-", "01/" + month + "/" + year, 10, 1);

        writeMovement(accountCard, listExpenses.get(0), "150", "-", "02/" + month + "/" + year, 10, 2);
        writeMovement(accountCash, listExpenses.get(5), "500", "-", "03/" + month + "/" + year, 10, 3);
        writeMovement(accountCash, listExpenses.get(5), "250", "-", "04/" + month + "/" + year, 10, 4);
        writeMovement(accountCard, listExpenses.get(2), "50", "-", "05/" + month + "/" + year, 10, 5);
        writeMovement(accountCash, listExpenses.get(3), "500", "-", "06/" + month + "/" + year, 10, 6);
        writeMovement(accountCard, listExpenses.get(2), "50", "-", "07/" + month + "/" + year, 10, 7);
        writeMovement(accountCash, listExpenses.get(0), "150", "-", "08/" + month + "/" + year, 10, 8);
        writeMovement(accountCard, listExpenses.get(3), "550", "-", "09/" + month + "/" + year, 10, 9);
        writeMovement(accountCash, listExpenses.get(2), "500", "-", "10/" + month + "/" + year, 10, 10);
        writeMovement(accountCard, listExpenses.get(5), "543", "-", "11/" + month + "/" + year, 10, 11);
        writeMovement(accountCash, listExpenses.get(0), "150", "-", "12/" + month + "/" + year, 10, 12);
        writeMovement(accountCard, listExpenses.get(2), "450", "-", "13/" + month + "/" + year, 10, 13);
        writeMovement(accountCash, listExpenses.get(1), "10", "-", "14/" + month + "/" + year, 10, 14);
        writeMovement(accountCard, listExpenses.get(2), "150", "-", "15/" + month + "/" + year, 10, 15);
        writeMovement(accountCash, listExpenses.get(0), "250", "-", "16/" + month + "/" + year, 10, 16);
        writeMovement(accountCash, listExpenses.get(5), "990", "-", "17/" + month + "/" + year, 10, 17);
        writeMovement(accountCard, listExpenses.get(2), "650", "-", "18/" + month + "/" + year, 10, 18);
        writeMovement(accountCash, listExpenses.get(3), "150", "-", "19/" + month + "/" + year, 10, 19);
        writeMovement(accountCard, listExpenses.get(0), "350", "-", "20/" + month + "/" + year, 10, 20);
        writeMovement(accountCash, listExpenses.get(2), "250", "-", "21/" + month + "/" + year, 10, 25);
        writeMovement(accountCard, listExpenses.get(3), "750", "-", "22/" + month + "/" + year, 10, 26);
        writeMovement(accountCash, listExpenses.get(2), "150", "-", "23/" + month + "/" + year, 10, 27);
        writeMovement(accountCard, listExpenses.get(0), "550", "-", "24/" + month + "/" + year, 10, 28);
        writeMovement(accountCash, listExpenses.get(2), "350", "-", "25/" + month + "/" + year, 10, 29);
        writeMovement(accountCard, listExpenses.get(5), "789", "-", "26/" + month + "/" + year, 10, 30);
        writeMovement(accountCash, listExpenses.get(3), "450", "-", "27/" + month + "/" + year, 10, 31);
        writeMovement(accountCard, listExpenses.get(0), "350", "-", "28/" + month + "/" + year, 10, 32);
        writeMovement(accountCard, listExpenses.get(2), "250", "-", "29/" + month + "/" + year, 10, 33);
        writeMovement(accountCash, listExpenses.get(5), "567", "-", "30/" + month + "/" + year, 10, 34);

        // Second pass over days 01 to 30 with group 11 and pos equal to the day. Together with the
        // first block, each valid day gets two expenses from cash or card.
        writeMovement(accountCash, listExpenses.get(0), "50", "-", "01/" + month + "/" + year, 11, 1);
        writeMovement(accountCard, listExpenses.get(5), "950", "-", "02/" + month + "/" + year, 11, 2);
        writeMovement(accountCash, listExpenses.get(6), "500", "-", "03/" + month + "/" + year, 11, 3);
        writeMovement(accountCash, listExpenses.get(7), "250", "-", "04/" + month + "/" + year, 11, 4);
        writeMovement(accountCard, listExpenses.get(5), "550", "-", "05/" + month + "/" + year, 11, 5);
        writeMovement(accountCash, listExpenses.get(0), "500", "-", "06/" + month + "/" + year, 11, 6);
        writeMovement(accountCard, listExpenses.get(6), "50", "-", "07/" + month + "/" + year, 11, 7);
        writeMovement(accountCash, listExpenses.get(7), "150", "-", "08/" + month + "/" + year, 11, 8);
        writeMovement(accountCard, listExpenses.get(4), "250", "-", "09/" + month + "/" + year, 11, 9);
        writeMovement(accountCash, listExpenses.get(5), "900", "-", "10/" + month + "/" + year, 11, 10);
        writeMovement(accountCard, listExpenses.get(6), "150", "-", "11/" + month + "/" + year, 11, 11);
        writeMovement(accountCash, listExpenses.get(0), "150", "-", "12/" + month + "/" + year, 11, 12);
        writeMovement(accountCard, listExpenses.get(4), "420", "-", "13/" + month + "/" + year, 11, 13);
        writeMovement(accountCash, listExpenses.get(5), "950", "-", "14/" + month + "/" + year, 11, 14);
        writeMovement(accountCard, listExpenses.get(0), "150", "-", "15/" + month + "/" + year, 11, 15);
        writeMovement(accountCash, listExpenses.get(7), "250", "-", "16/" + month + "/" + year, 11, 16);
        writeMovement(accountCash, listExpenses.get(5), "1500", "-", "17/" + month + "/" + year, 11, 17);
        writeMovement(accountCard, listExpenses.get(5), "990", "-", "18/" + month + "/" + year, 11, 18);
        writeMovement(accountCash, listExpenses.get(0), "150", "-", "19/" + month + "/" + year, 11, 19);
        writeMovement(accountCard, listExpenses.get(7), "350", "-", "20/" + month + "/" + year, 11, 20);
        writeMovement(accountCash, listExpenses.get(5), "2500", "-", "21/" + month + "/" + year, 11, 21);
        writeMovement(accountCard, listExpenses.get(1), "10", "-", "22/" + month + "/" + year, 11, 22);
        writeMovement(accountCash, listExpenses.get(6), "150", "-", "23/" + month + "/" + year, 11, 23);
        writeMovement(accountCard, listExpenses.get(7), "550", "-", "24/" + month + "/" + year, 11, 24);
        writeMovement(accountCash, listExpenses.get(4), "630", "-", "25/" + month + "/" + year, 11, 25);
        writeMovement(accountCard, listExpenses.get(0), "150", "-", "26/" + month + "/" + year, 11, 26);
        writeMovement(accountCash, listExpenses.get(6), "450", "-", "27/" + month + "/" + year, 11, 27);
        writeMovement(accountCard, listExpenses.get(7), "350", "-", "28/" + month + "/" + year, 11, 28);
        writeMovement(accountCard, listExpenses.get(5), "2500", "-", "29/" + month + "/" + year, 11, 29);
        writeMovement(accountCash, listExpenses.get(1), "15", "-", "30/" + month + "/" + year, 11, 30);

        // Savings expenses use decimal amounts on days 25 to 30, with groups 1 to 6. When all six
        // days exist in the month they total 350.25 + 1500.44 + 450.17 + 350.56 + 677.99 + 150.81
        // = 3480.22.
        writeMovement(accountSavings, listExpenses.get(2), "350.25", "-", "25/" + month + "/" + year, 1, 10);
        writeMovement(accountSavings, listExpenses.get(4), "1500.44", "-", "26/" + month + "/" + year, 2, 11);
        writeMovement(accountSavings, listExpenses.get(3), "450.17", "-", "27/" + month + "/" + year, 3, 12);
        writeMovement(accountSavings, listExpenses.get(2), "350.56", "-", "28/" + month + "/" + year, 4, 13);
        writeMovement(accountSavings, listExpenses.get(2), "677.99", "-", "29/" + month + "/" + year, 5, 14);
        writeMovement(accountSavings, listExpenses.get(4), "150.81", "-", "30/" + month + "/" + year, 6, 15);

    }

    /**
     * Writes 46 incomes, all on the cash account in the income category, over days 01 to 30 of the
     * month, with two or three rows on some days. Each uses group 10 and a pos that rises from 1
     * to 46 in call order, so rows sharing a day get different pos values.
     */
    private void setMonthIncomes(String month, String year) {

        writeMovement(accountCash, income, "3800", "+", "01/" + month + "/" + year, 10, 1);
        writeMovement(accountCash, income, "1700", "+", "01/" + month + "/" + year, 10, 2);
        writeMovement(accountCash, income, "1200", "+", "02/" + month + "/" + year, 10, 3);
        writeMovement(accountCash, income, "2500", "+", "03/" + month + "/" + year, 10, 4);
        writeMovement(accountCash, income, "3560", "+", "03/" + month + "/" + year, 10, 5);
        writeMovement(accountCash, income, "800", "+", "04/" + month + "/" + year, 10, 6);
        writeMovement(accountCash, income, "1600", "+", "05/" + month + "/" + year, 10, 7);
        writeMovement(accountCash, income, "800", "+", "06/" + month + "/" + year, 10, 8);
        writeMovement(accountCash, income, "2280", "+", "06/" + month + "/" + year, 10, 9);
        writeMovement(accountCash, income, "600", "+", "07/" + month + "/" + year, 10, 10);
        writeMovement(accountCash, income, "1200", "+", "08/" + month + "/" + year, 10, 11);
        writeMovement(accountCash, income, "400", "+", "09/" + month + "/" + year, 10, 12);
        writeMovement(accountCash, income, "1100", "+", "10/" + month + "/" + year, 10, 13);
        writeMovement(accountCash, income, "500", "+", "11/" + month + "/" + year, 10, 14);
        writeMovement(accountCash, income, "800", "+", "12/" + month + "/" + year, 10, 15);
        writeMovement(accountCash, income, "700", "+", "13/" + month + "/" + year, 10, 16);
        writeMovement(accountCash, income, "2790", "+", "13/" + month + "/" + year, 10, 17);
        writeMovement(accountCash, income, "1300", "+", "14/" + month + "/" + year, 10, 18);
        writeMovement(accountCash, income, "800", "+", "15/" + month + "/" + year, 10, 19);
        writeMovement(accountCash, income, "1300", "+", "16/" + month + "/" + year, 10, 20);
        writeMovement(accountCash, income, "400", "+", "17/" + month + "/" + year, 10, 21);
        writeMovement(accountCash, income, "2650", "+", "17/" + month + "/" + year, 10, 22);
        writeMovement(accountCash, income, "500", "+", "18/" + month + "/" + year, 10, 23);
        writeMovement(accountCash, income, "5750", "+", "18/" + month + "/" + year, 10, 24);
        writeMovement(accountCash, income, "600", "+", "19/" + month + "/" + year, 10, 25);
        writeMovement(accountCash, income, "8900", "+", "19/" + month + "/" + year, 10, 26);
        writeMovement(accountCash, income, "700", "+", "20/" + month + "/" + year, 10, 27);
        writeMovement(accountCash, income, "500", "+", "20/" + month + "/" + year, 10, 28);
        writeMovement(accountCash, income, "400", "+", "20/" + month + "/" + year, 10, 29);
        writeMovement(accountCash, income, "800", "+", "21/" + month + "/" + year, 10, 30);
        writeMovement(accountCash, income, "2840", "+", "21/" + month + "/" + year, 10, 31);
        writeMovement(accountCash, income, "1860", "+", "21/" + month + "/" + year, 10, 32);
        writeMovement(accountCash, income, "1900", "+", "22/" + month + "/" + year, 10, 33);
        writeMovement(accountCash, income, "800", "+", "23/" + month + "/" + year, 10, 34);
        writeMovement(accountCash, income, "1500", "+", "23/" + month + "/" + year, 10, 35);
        writeMovement(accountCash, income, "3400", "+", "23/" + month + "/" + year, 10, 36);
        writeMovement(accountCash, income, "900", "+", "24/" + month + "/" + year, 10, 37);
        writeMovement(accountCash, income, "4960", "+", "24/" + month + "/" + year, 10, 38);
        writeMovement(accountCash, income, "2780", "+", "24/" + month + "/" + year, 10, 39);
        writeMovement(accountCash, income, "600", "+", "25/" + month + "/" + year, 10, 40);
        writeMovement(accountCash, income, "6580", "+", "25/" + month + "/" + year, 10, 41);
        writeMovement(accountCash, income, "800", "+", "26/" + month + "/" + year, 10, 42);
        writeMovement(accountCash, income, "500", "+", "27/" + month + "/" + year, 10, 43);
        writeMovement(accountCash, income, "1300", "+", "28/" + month + "/" + year, 10, 44);
        writeMovement(accountCash, income, "1200", "+", "29/" + month + "/" + year, 10, 45);
        writeMovement(accountCash, income, "800", "+", "30/" + month + "/" + year, 10, 46);

    }

    /**
     * Writes one expense for each of the first three expense categories on the first day of every
     * month of the given year, 36 rows in all on the cash account. Each category keeps a fixed
     * group and pos pair: 10 and 15, 11 and 16, 12 and 17. January, for example, totals 1516 +
     * 3819 + 3474 = 8809.
     */
    private void setTrends(String year) {

        String category1 = listExpenses.get(0);
        String category2 = listExpenses.get(1);
        String category3 = listExpenses.get(2);

        writeMovement(accountCash, category1, "1516", "-", "01/" + "01" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "3819", "-", "01/" + "01" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "3474", "-", "01/" + "01" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "623", "-", "01/" + "02" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "4450", "-", "01/" + "02" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "2739", "-", "01/" + "02" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "697", "-", "01/" + "03" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "5646", "-", "01/" + "03" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "5081", "-", "01/" + "03" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "1529", "-", "01/" + "04" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "6452", "-", "01/" + "04" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "3600", "-", "01/" + "04" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "554", "-", "01/" + "05" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "7702", "-", "01/" + "05" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "3821", "-", "01/" + "05" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "1005", "-", "01/" + "06" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "5875", "-", "01/" + "06" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "2700", "-", "01/" + "06" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "2738", "-", "01/" + "07" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "5289", "-", "01/" + "07" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "2780", "-", "01/" + "07" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "2318", "-", "01/" + "08" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "4989", "-", "01/" + "08" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "1981", "-", "01/" + "08" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "3183", "-", "01/" + "09" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "5550", "-", "01/" + "09" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "2504", "-", "01/" + "09" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "1233", "-", "01/" + "10" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "6912", "-", "01/" + "10" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "4332", "-", "01/" + "10" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "2760", "-", "01/" + "11" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "1878", "-", "01/" + "11" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "2002", "-", "01/" + "11" + "/" + year, 12, 17);

        writeMovement(accountCash, category1, "3875", "-", "01/" + "12" + "/" + year, 10, 15);
        writeMovement(accountCash, category2, "2760", "-", "01/" + "12" + "/" + year, 11, 16);
        writeMovement(accountCash, category3, "2360", "-", "01/" + "12" + "/" + year, 12, 17);

    }

    /**
     * Writes twelve cash expenses in the category at position 5, one on the first of each month,
     * with group 7 and pos equal to the month number. They sum to 43550 for the year.
     */
    private void setYearExpenses(String year) {

        writeMovement(accountCash, listExpenses.get(5), "3000", "-", "01/" + "01" + "/" + year, 7, 1);
        writeMovement(accountCash, listExpenses.get(5), "1750", "-", "01/" + "02" + "/" + year, 7, 2);
        writeMovement(accountCash, listExpenses.get(5), "2800", "-", "01/" + "03" + "/" + year, 7, 3);
        writeMovement(accountCash, listExpenses.get(5), "1000", "-", "01/" + "04" + "/" + year, 7, 4);
        writeMovement(accountCash, listExpenses.get(5), "2300", "-", "01/" + "05" + "/" + year, 7, 5);
        writeMovement(accountCash, listExpenses.get(5), "7500", "-", "01/" + "06" + "/" + year, 7, 6);
        writeMovement(accountCash, listExpenses.get(5), "2800", "-", "01/" + "07" + "/" + year, 7, 7);
        writeMovement(accountCash, listExpenses.get(5), "3900", "-", "01/" + "08" + "/" + year, 7, 8);
        writeMovement(accountCash, listExpenses.get(5), "3000", "-", "01/" + "09" + "/" + year, 7, 9);
        writeMovement(accountCash, listExpenses.get(5), "2300", "-", "01/" + "10" + "/" + year, 7, 10);
        writeMovement(accountCash, listExpenses.get(5), "8700", "-", "01/" + "11" + "/" + year, 7, 11);
        writeMovement(accountCash, listExpenses.get(5), "4500", "-", "01/" + "12" + "/" + year, 7, 12);

    }

    /**
     * Twelve incomes on the first of each month with group 8 and pos equal to the month, spread
     * over the cash, savings and card accounts. They sum to 195500, so these rows and
     * setYearExpenses together net 195500 - 43550 = 151950 for a year.
     */
    private void setYearIncomes(String year) {

        writeMovement(accountCash, income, "15000", "+", "01/" + "01" + "/" + year, 8, 1);
        writeMovement(accountSavings, income, "17500", "+", "01/" + "02" + "/" + year, 8, 2);
        writeMovement(accountSavings, income, "18000", "+", "01/" + "03" + "/" + year, 8, 3);
        writeMovement(accountCash, income, "16000", "+", "01/" + "04" + "/" + year, 8, 4);
        writeMovement(accountSavings, income, "13000", "+", "01/" + "05" + "/" + year, 8, 5);
        writeMovement(accountCash, income, "17000", "+", "01/" + "06" + "/" + year, 8, 6);
        writeMovement(accountSavings, income, "8000", "+", "01/" + "07" + "/" + year, 8, 7);
        writeMovement(accountSavings, income, "9000", "+", "01/" + "08" + "/" + year, 8, 8);
        writeMovement(accountCash, income, "14000", "+", "01/" + "09" + "/" + year, 8, 9);
        writeMovement(accountCash, income, "13000", "+", "01/" + "10" + "/" + year, 8, 10);
        writeMovement(accountCard, income, "25000", "+", "01/" + "11" + "/" + year, 8, 11);
        writeMovement(accountCash, income, "30000", "+", "01/" + "12" + "/" + year, 8, 12);

    }

    /**
     * Builds and inserts one movement row. The date is checked first, so an impossible date costs
     * no reflection and writes nothing. Amount and sign are stored as the given strings, and group
     * and pos are used only by func.getTime.
     */
    private void writeMovement(String account, String category, String amount, String sign, String date, int group, int pos) {

        if (!isValid(date)) return;

        Class res = R.string.class;
        Field field;
        Field[] arrField;

        // Public fields of R.string, each a static int resource id; one of them supplies the
        // detail text.
        arrField = res.getFields();

        // The time must be computed before the entry is built, because date_idx below is derived
        // from it together with the date.
        String time = func.getTime(group, pos);
        // The detail text is a random string resource picked by reflection
        int index = (new Random().nextInt(arrField.length - 1));

        ContentValues entry = new ContentValues();
        entry.put("account", account);
        entry.put("category", category);
        entry.put("amount", amount);
        entry.put("sign", sign);
        entry.put("time", time);
        entry.put("date", date);
        entry.put("date_idx", func.getDateIdx(date, time));
        // Day, week, fortnight, month and year are all parsed by func from the same date text, so
        // they stay consistent with the date column.
        entry.put("day", func.getDayNumber(date));
        entry.put("week", func.getWeekNumber(date));
        entry.put("fortnight", func.getBiweekNumber(date));
        entry.put("month", func.getMonthNumber(date));
        entry.put("year", func.getYearNumber(date));
        // Demo rows are stored as not a transfer, not confirmed and not selected.
        entry.put("transfer", false);
        entry.put("confirmed", false);
        entry.put("selected", false);

        // If reflection access is refused, the row is still inserted, only without a detail
        // column.
        try {
            field = arrField[index];
            // getInt reads the static resource id; for a static field the res argument is ignored.
            entry.put("detail", func.getstr(field.getInt(res)));
        } catch (IllegalAccessException e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }

        // SQLiteDatabase.insert returns -1 instead of throwing when a row fails, and that result
        // is not read here.
        db.insert("table_movements", null, entry);

    }

    /**
     * Runs on a worker thread. It seeds data only when table_movements is empty, so running the
     * task on a populated database writes nothing and sets finish to false.
     */
    @Override
    protected Void doInBackground(Void... params) {

        if (database.isEmpty("table_movements")) {

            // Assigned before the first writeMovement call, since every insert goes through this
            // handle. createBudgets writes through the Database object instead.
            db = database.getWritableDatabase();
            // For a date text laid out as dd/MM/yyyy, characters 3 and 4 are the two-digit month,
            // which the month helpers reuse as MM.
            String currentMonth = func.getDate().substring(3, 5);

            // A NumberFormatException from any step stops the steps after it, but finish is still
            // set to true below, so the success toast is shown.
            try {

                database.createAccounts(true);
                database.createBudgets();
                database.createCardviews();
                database.createCategories(func.getstr(R.string.cash));
                database.createAutomatics();
                createBudgets();

                // One large card expense on today's date, in the category at position 8, with
                // group 10 and pos 15.
                writeMovement(accountCard, listExpenses.get(8), "45000", "-", func.getDate(), 10, 15);

                // The year is taken as a number so the two previous years can be computed. Year -
                // 1 gets the trend rows plus the full-year rows, and year - 2 gets only the
                // full-year rows.
                int year = func.getYearNumber(func.getDate());

                setMonthIncomes(currentMonth, String.valueOf(year));
                setMonthExpenses(currentMonth, String.valueOf(year));

                setTrends(String.valueOf(year - 1));

                setYearIncomes(String.valueOf(year - 1));
                setYearExpenses(String.valueOf(year - 1));

                setYearIncomes(String.valueOf(year - 2));
                setYearExpenses(String.valueOf(year - 2));

            } catch (NumberFormatException e) {
                Log.i(TAG, "Error: " + e.getMessage());
            }

            finish = true;

        } else {

            // The table already had rows, so nothing was written and the attention toast will be
            // shown.
            finish = false;

        }

        return null;

    }

    /**
     * Runs on the UI thread after doInBackground. It chooses the toast from finish and dismisses
     * the progress dialog in both branches.
     */
    @Override
    protected void onPostExecute(Void aVoid) {

        if (finish) {
            func.toast(R.string.message_toast_01);
        } else {
            func.toast(R.string.message_attention_20);
        }

        progressDialog.dismiss();

    }

}
