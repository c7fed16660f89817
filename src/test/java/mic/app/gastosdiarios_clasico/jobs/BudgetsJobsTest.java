/*
 * Drives the budgets screen of Home through Robolectric, writing movements, accounts and budgets
 * straight into Database and reading back list rows, totals, detail dialogs and table_budgets.
 * setUp enables inline tasks and the licence, opens Home through screenPro, and writes four
 * movements of today. These are expenses of 12.50 and 30 (Food, Cash) and 5 (Transport, Savings)
 * plus an income of 900. The month's expenses therefore total 47.50, and Food in Cash is 42.50.
 * Tests write their extra data before open, which taps the budgets button and captures the list.
 * The helpers at the end build the day/month/year dates, the month titles and the summary of the
 * stored first budget that the asserts compare.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Function;

import static mic.app.gastosdiarios_clasico.AppDriver.click;
import static mic.app.gastosdiarios_clasico.AppDriver.context;
import static mic.app.gastosdiarios_clasico.AppDriver.holdLicence;
import static mic.app.gastosdiarios_clasico.AppDriver.idle;
import static mic.app.gastosdiarios_clasico.AppDriver.latestDialog;
import static mic.app.gastosdiarios_clasico.AppDriver.openHome;
import static mic.app.gastosdiarios_clasico.AppDriver.str;
import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.inlineTasks;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.list;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.message;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.row;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.rows;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.screenPro;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.tap;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Budgets against the expenses of the shown month. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class BudgetsJobsTest {

    /**
     * Positions in the row menu that opens on tapping a budget or a detail record.
     */
    private static final int EDIT = 0, DELETE = 1, DETAILS = 2;

    private Database database;
    private Function func;
    private String today;
    private ActivityMain home;
    /**
     * Set by open and kept while the arrows change the month; later rows() calls read the redrawn
     * list through it.
     */
    private ListView budgets;

    @Before
    public void setUp() {
        inlineTasks();
        holdLicence();
        database = new Database(context());
        func = new Function(context());
        today = func.getDate();
        home = openHome();
        screenPro(home);
        database.writeMovement(0, "Cash", "Food", "12.5", "-", "bread", today, "10:00:00", "", "", true, false);
        database.writeMovement(0, "Cash", "Food", "30", "-", "market", today, "11:00:00", "", "", true, false);
        database.writeMovement(0, "Savings", "Transport", "5", "-", "bus", today, "12:00:00", "", "", true, false);
        // The 900 income appears in none of the totals below, which add only expenses.
        database.writeMovement(0, "Cash", "Salary", "900", "+", "pay", today, "12:00:00", "", "", true, false);
    }

    private void open() {
        click(home, R.id.buttonBudgets);
        budgets = home.findViewById(R.id.listBudgets);
    }

    @Test
    public void budgetsAreCreatedTrackedAgainstTheMonthEditedAndDeleted() {
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MONTH, -1);
        before.set(Calendar.DAY_OF_MONTH, 1);
        // Dated the first day of last month, so this 20 falls in the previous month and, unless
        // the current month is January, in this year.
        database.writeMovement(0, "Cash", "Food", "20", "-", "dinner", date(before), "20:00:00", "", "", true, false);
        open();
        assertEquals(monthName(Calendar.getInstance()), text(home, R.id.textMonth));

        click(home, R.id.buttonNewBudget);
        Dialog edit = latestDialog();
        assertEquals("Cash|Monthly", text(edit, R.id.spinnerAccount) + "|" + text(edit, R.id.spinnerPeriod));
        type(edit, R.id.editAmount, "100");
        click(edit, R.id.buttonSave);
        // Saving without a category is refused with message_attention_33 and the dialog stays
        // open.
        assertEquals(str(R.string.message_attention_33), message());
        click(edit, R.id.spinnerCategory);
        tap(list(latestDialog()), "Food");
        click(edit, R.id.buttonSave);
        assertFalse(edit.isShowing());

        click(home, R.id.buttonNewBudget);
        edit = latestDialog();
        type(edit, R.id.editAmount, "500");
        click(edit, R.id.spinnerAccount);
        tap(list(latestDialog()), str(R.string.account_all));
        click(edit, R.id.spinnerCategory);
        tap(list(latestDialog()), str(R.string.category_all));
        click(edit, R.id.spinnerPeriod);
        tap(list(latestDialog()), "Yearly");
        click(edit, R.id.buttonSave);

        // El gasto del mes pasado cuenta en el año salvo en enero
        String year = before.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? "67.50" : "47.50";
        assertEquals(Arrays.asList(Arrays.asList("All categories", "Yearly", "All accounts", year, "500.00"),
                Arrays.asList("Food", "Monthly", "Cash", "42.50", "100.00")), rows(budgets));
        // Both spent values and both budgets are summed: 67.50 + 42.50 = 110.00 (or 47.50 + 42.50
        // = 90.00 in January), against 500 + 100 = 600.00.
        assertEquals(Arrays.asList(year.equals("67.50") ? "110.00" : "90.00", "600.00"), totals());

        tap(budgets, "Food");
        tap(list(latestDialog()), EDIT);
        edit = latestDialog();
        assertEquals("Cash|Food|Monthly|100", text(edit, R.id.spinnerAccount) + "|" + text(edit, R.id.spinnerCategory)
                + "|" + text(edit, R.id.spinnerPeriod) + "|" + text(edit, R.id.editAmount));
        type(edit, R.id.editAmount, "40");
        click(edit, R.id.buttonSave);
        assertEquals(Arrays.asList("Food", "Monthly", "Cash", "42.50", "40.00"), row(budgets, "Food"));
        // Editing updates the first row in place: there are still two rows, Monthly is stored as
        // period 3 and the amount is 40.
        assertEquals("2 Cash Food 3 40.0", budgetRows());

        tap(budgets, "Food");
        tap(list(latestDialog()), DETAILS);
        Dialog detail = latestDialog();
        String date = func.getDateToDisplay(today) + " ";
        // Only this month's Food expenses in Cash are listed, so last month's dinner is absent.
        assertEquals(Arrays.asList(Arrays.asList("Food", "bread", "Cash", "12.50", date + func.getTimeToDisplay("10:00:00")),
                Arrays.asList("Food", "market", "Cash", "30.00", date + func.getTimeToDisplay("11:00:00"))),
                rows(detail.findViewById(R.id.listDetail)));
        assertEquals("42.50", text(detail, R.id.textTotal));
        click(detail, R.id.buttonClose);

        click(home, R.id.buttonLeft);
        assertEquals(monthName(before), text(home, R.id.textMonth));
        // In the previous month only the dinner's 20 counts for Food, against the same budget of
        // 40.
        assertEquals(Arrays.asList("Food", "Monthly", "Cash", "20.00", "40.00"), row(budgets, "Food"));
        click(home, R.id.buttonRight);
        assertEquals("42.50", row(budgets, "Food").get(3));

        tap(budgets, "Food");
        tap(list(latestDialog()), DELETE);
        click(latestDialog(), R.id.buttonOk);
        // Runs pending work before the list is counted.
        idle(2);
        assertEquals(1, rows(budgets).size());
        // The yearly budget remains as row 1 with period 4.
        assertEquals("1 All accounts All categories 4 500.0", budgetRows());
    }

    @Test
    public void theRowMenuActsOnTheTappedBudgetAfterTheListIsDrawn() {
        // Two monthly budgets (period 3) are written straight into the table; the menu must act on
        // Food and not on the other row.
        database.writeBudget(0, "Cash", "Food", 3, 0.0, 100, "", "", false);
        database.writeBudget(0, "Savings", "Transport", 3, 0.0, 50, "", "", false);
        open();
        tap(budgets, "Food");
        // Drawing every row between the tap and the menu choice must not change which budget the
        // menu acts on.
        rows(budgets);
        tap(list(latestDialog()), EDIT);
        assertEquals("Cash|Food", text(latestDialog(), R.id.spinnerAccount) + "|" + text(latestDialog(), R.id.spinnerCategory));
        click(latestDialog(), R.id.buttonCancel);
        tap(budgets, "Food");
        rows(budgets);
        tap(list(latestDialog()), DETAILS);
        assertEquals("42.50", text(latestDialog(), R.id.textTotal));
    }

    @Test
    public void theShortPeriodsCountOnlyTheirOwnDays() {
        Calendar before = Calendar.getInstance();
        // Twenty days back lies outside a day, a week and two weeks, so each short period shows
        // only today's 47.50.
        before.add(Calendar.DAY_OF_MONTH, -20);
        database.writeMovement(0, "Cash", "Food", "20", "-", "dinner", date(before), "20:00:00", "", "", true, false);
        for (int period = 0; period < 3; period++) {
            // Periods 0, 1 and 2 are Per day, Weekly and Biweekly, each with a budget of 100.
            database.writeBudget(0, str(R.string.account_all), str(R.string.category_all), period, 0.0, 100, "", "", false);
        }
        open();
        assertEquals(Arrays.asList(Arrays.asList("All categories", "Per day", "All accounts", "47.50", "100.00"),
                Arrays.asList("All categories", "Weekly", "All accounts", "47.50", "100.00"),
                Arrays.asList("All categories", "Biweekly", "All accounts", "47.50", "100.00")), rows(budgets));
    }

    @Test
    public void foreignAccountsCountAtTheirRateAndTransfersCanBeLeftOut() {
        // Account in EUR at rate 2.0, so its expense of 10 below counts as 20.
        database.writeAccount(0, "Euros", "", 0, "+", "EUR", 2.0, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        database.writeMovement(0, "Euros", "Food", "10", "-", "croissant", today, "09:00:00", "", "", true, false);
        // The transfer is written as a pair, 60 out of Cash and 60 into Savings; only the outgoing
        // side is an expense.
        database.writeMovement(0, "Cash", str(R.string.transfer), "60", "-", "rent", today, "13:00:00", "", "", true, true);
        database.writeMovement(0, "Savings", str(R.string.transfer), "60", "+", "rent", today, "13:00:00", "", "", true, true);
        database.writeBudget(0, str(R.string.account_all), str(R.string.category_all), 3, 0.0, 200, "", "", false);
        open();
        // 47.50 + 10 EUR a 2.0 + la transferencia que sale de Cash
        assertEquals("127.50", rows(budgets).get(0).get(3));

        // The new preference applies only once the list reloads; going left and then right redraws
        // the current month, leaving 47.50 + 20 = 67.50.
        func.getSharedPreferences().edit().putBoolean("transfers_budgets", false).apply();
        click(home, R.id.buttonLeft);
        click(home, R.id.buttonRight);
        assertEquals("67.50", rows(budgets).get(0).get(3));
    }

    @Test
    public void aRecordDeletedInTheDetailLeavesTheBudgetsOtherExpenses() throws Exception {
        database.writeBudget(0, str(R.string.account_all), str(R.string.category_all), 3, 0.0, 200, "", "", false);
        open();
        // Row 0 is the only budget.
        tap(budgets, 0);
        tap(list(latestDialog()), DETAILS);
        Dialog detail = latestDialog();
        ListView records = detail.findViewById(R.id.listDetail);
        assertEquals("47.50", text(detail, R.id.textTotal));

        // Borrar el pan: quedan los gastos de Cash y de Savings (no seleccionada en Home)
        tap(records, "bread");
        tap(list(latestDialog()), DELETE);
        click(latestDialog(), R.id.buttonOk);
        idle(2);
        // The remaining records keep their order: market, then bus.
        assertEquals(Arrays.asList("market", "bus"), Arrays.asList(rows(records).get(0).get(1), rows(records).get(1).get(1)));
        assertEquals(2, records.getCount());
        // 30 + 5 = 35.00 once the 12.50 is gone.
        assertEquals("35.00", text(detail, R.id.textTotal));
        // Y solo esos dos se exportan
        click(detail, R.id.buttonExport);
        // The export dialog proposes a file name; Send writes the file under DailyExpenses.
        String name = text(latestDialog(), R.id.textFileName);
        click(latestDialog(), R.id.buttonSend);
        Sheet sheet = Workbook.getWorkbook(new File(Environment.getExternalStorageDirectory(), "DailyExpenses/" + name)).getSheet(0);
        // Column 7 holds the detail text. Rows 5 and 6 hold the two records and row 7 is empty, so
        // exactly two records were exported.
        assertEquals("market|bus|", sheet.getCell(7, 5).getContents() + "|" + sheet.getCell(7, 6).getContents() + "|" + sheet.getCell(7, 7).getContents());
        click(detail, R.id.buttonClose);
        // Closing the detail refreshes the budget row to the reduced total.
        assertEquals("35.00", rows(budgets).get(0).get(3));
    }

    @Test
    public void theArrowsWrapTheYearAndTheMonthIsRememberedOrPickedFromTheList() {
        // Month 1 and year 2026 stored in preferences set the month the screen opens on.
        func.getSharedPreferences().edit().putInt("budget_number_month", 1).putInt("budget_number_year", 2026).apply();
        // Dated 5 March 2026 in day/month/year order.
        database.writeMovement(0, "Cash", "Food", "8", "-", "lunch", "05/03/2026", "13:00:00", "", "", true, false);
        database.writeBudget(0, "Cash", "Food", 3, 0.0, 50, "", "", false);
        open();
        assertEquals("January, 2026", text(home, R.id.textMonth));
        click(home, R.id.buttonLeft);
        assertEquals("December, 2025", text(home, R.id.textMonth));
        // Going left from January wraps to December of the year before and stores both values in
        // preferences.
        assertEquals(12, func.getSharedPreferences().getInt("budget_number_month", 0));
        assertEquals(2025, func.getSharedPreferences().getInt("budget_number_year", 0));
        click(home, R.id.buttonRight);
        assertEquals("January, 2026", text(home, R.id.textMonth));
        // The budget shows 0.00 here and 8.00 once March is picked from the month list.
        assertEquals("0.00", rows(budgets).get(0).get(3));

        click(home, R.id.textMonth);
        tap(list(latestDialog()), "March");
        assertEquals("March, 2026", text(home, R.id.textMonth));
        assertEquals("8.00", rows(budgets).get(0).get(3));
    }

    @Test
    public void theBudgetsOfAnOlderTableMoveOnceToTheShorterPeriodList() {
        // Without the budget_reduce_period row, the stored periods are read in the older
        // numbering. Period 0 still shows Per day, but period 4 shows Monthly, whereas the first
        // test stores Yearly as 4.
        database.delete("table_preferences", "key='budget_reduce_period'");
        database.writeBudget(0, "Cash", "Food", 0, 0.0, 10, "", "", false);
        database.writeBudget(0, "Cash", "Rent", 4, 0.0, 20, "", "", false);
        open();
        assertEquals(Arrays.asList("Per day", "Monthly"), Arrays.asList(rows(budgets).get(0).get(1), rows(budgets).get(1).get(1)));
        Cursor cursor = database.getCursor("SELECT * FROM table_preferences WHERE key = 'budget_reduce_period'");
        // After the move the marker row exists exactly once.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    private String date(Calendar calendar) {
        // Calendar months count from 0, hence the + 1; for example, 1 February 2026 gives
        // 01/02/2026.
        return func.doubleDigit(calendar.get(Calendar.DAY_OF_MONTH)) + "/" + func.doubleDigit(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
    }

    /** Total spent and total of the budgets, under the list. */
    private List<String> totals() {
        // textTotal and textBudget sit under the grandparent of text02, the bar below the list.
        View bottom = (View) home.findViewById(R.id.text02).getParent().getParent();
        return Arrays.asList(shown(bottom, R.id.textTotal), shown(bottom, R.id.textBudget));
    }

    /** Count, then account, category, period and budget of the first row of table_budgets. */
    private String budgetRows() {
        // Ordered by _id so that the first row has the lowest id still stored.
        Cursor cursor = database.getCursorOrder("table_budgets", "*", "_id");
        cursor.moveToFirst();
        // For example, "2 Cash Food 3 40.0" means two rows, then the first row's account,
        // category, period code and budget.
        String rows = cursor.getCount() + " " + database.getString(cursor, "account") + " " + database.getString(cursor, "category")
                + " " + database.getInteger(cursor, "period") + " " + database.getDouble(cursor, "budget");
        cursor.close();
        return rows;
    }

    private String monthName(Calendar calendar) {
        // Indexes the months array with the zero-based Calendar month; for example, month 2 of
        // 2026 gives "March, 2026".
        return context().getResources().getStringArray(R.array.months)[calendar.get(Calendar.MONTH)] + ", " + calendar.get(Calendar.YEAR);
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
