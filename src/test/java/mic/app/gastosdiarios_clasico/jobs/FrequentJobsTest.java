/*
 * Drives the frequent-records screen through its dialogs, the way a user would, and then checks
 * what ends up in table_automatics and table_movements. Every test first calls open(), which sets
 * home and operations, and pickDate needs that home. An operation's movements are found by the
 * code of its table_automatics row, usually the newest one from lastCode(), and are read back by
 * dates(code). Dates go into the app as dd/MM/yyyy strings from daysAgo and are compared as
 * yyyyMMdd keys from key(), so string order and list order follow the calendar.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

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
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.rows;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.screenPro;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.tap;
import static mic.app.gastosdiarios_clasico.jobs.AccountsJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Frequent records, the movements they make at once and at the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class FrequentJobsTest {

    /**
     * Positions in the pop-up menu of an operation row, passed to tap(list, int) as row indexes.
     * If the app reorders that menu, these must follow.
     */
    private static final int EDIT = 0, DELETE = 1, RECORDS = 2, REACTIVATE = 3;

    /**
     * Opened on the test context in setUp; tests read and also rewrite rows directly, as when they
     * roll an operation back to simulate an earlier start.
     */
    private Database database;
    private Function func;
    /**
     * Set by open(). It is replaced when open() runs a second time to stand for the next start of
     * the app.
     */
    private ActivityMain home;
    /**
     * List of frequent operations, one row per table_automatics entry. Rows are tapped by index
     * and read column by column through rows().
     */
    private ListView operations;

    @Before
    public void setUp() {
        // Runs before Database and Function are created and before any screen opens.
        inlineTasks();
        database = new Database(context());
        func = new Function(context());
    }

    /**
     * Opens Home and switches to the frequent-records view. Calling it again later rebuilds the
     * activity, which is how the catch-up on the next start is exercised.
     */
    private void open() {
        home = openHome();
        click(home, R.id.buttonFrequentRecords);
        operations = home.findViewById(R.id.listOperations);
    }

    @Test
    public void oneOperationOfEachFrequencyIsCreatedEditedAndMakesItsRecordsAtOnce() {
        open();
        // The start date is 100 days back, so every frequency has a span long enough to produce
        // records.
        String start = daysAgo(100);
        String[] frequencies = context().getResources().getStringArray(R.array.frequent_list);
        for (int period = 0; period < frequencies.length; period++) {
            click(home, R.id.buttonNewOperation);
            Dialog edit = latestDialog();
            // Without a licence and the PRO screen, the account picker stays hidden. The last test
            // checks the opposite case.
            assertEquals(View.GONE, edit.findViewById(R.id.layoutAccount).getVisibility());
            // This switch click is left out in the third test, whose operation then makes no
            // records.
            click(edit, R.id.imageSwitch);
            click(edit, R.id.spinnerStartDate);
            pickDate(start);
            click(edit, R.id.spinnerFrequent);
            tap(list(latestDialog()), frequencies[period]);
            // Only some frequencies show the "each" picker. Index 1 is given a weekday and the
            // others a day of the month.
            if (edit.findViewById(R.id.layoutEach).getVisibility() == View.VISIBLE) {
                click(edit, R.id.spinnerEach);
                tap(list(latestDialog()), period == 1 ? "Monday" : "Day 10");
            }
            type(edit, R.id.editAmount, String.valueOf(period + 1));
            click(edit, R.id.spinnerCategory);
            tap(list(latestDialog()), "Rent");
            click(edit, R.id.buttonSave);

            // Reads the operation just saved, the one with the highest _id, before the result
            // dialog is closed.
            String code = lastCode();
            List<String> dates = dates(code);
            Dialog saved = latestDialog();
            assertEquals("Records created: " + dates.size(), text(saved, R.id.textLine1));
            // The record count in the dialog must equal the movement rows written. All dates must
            // fall between the start and today inclusive; yyyyMMdd keys compare as dates.
            assertTrue(frequencies[period], !dates.isEmpty() && dates.get(0).compareTo(key(start)) >= 0
                    && dates.get(dates.size() - 1).compareTo(key(func.getDate())) <= 0);
            click(saved, R.id.buttonOk);

            // Operations are listed in creation order, so the one just made sits at row period.
            tap(operations, period);
            tap(list(latestDialog()), EDIT);
            edit = latestDialog();
            // The edit dialog must reload frequency, start date, category and amount exactly as
            // saved. The amount is period+1, so the first entry shows 1.
            assertEquals(frequencies[period] + "|" + func.getDateToDisplay(start) + "|Rent|" + (period + 1),
                    text(edit, R.id.spinnerFrequent) + "|" + text(edit, R.id.spinnerStartDate) + "|" + text(edit, R.id.spinnerCategory)
                            + "|" + text(edit, R.id.editAmount));
            type(edit, R.id.editDetail, "rent " + period);
            click(edit, R.id.buttonSave);
            click(latestDialog(), R.id.buttonOk);
            // Volver a guardar no repite los registros ya hechos
            assertEquals(dates, dates(code));
            // The first three columns of a row are category, detail and frequency name. The detail
            // reflects the edit just saved.
            assertEquals(Arrays.asList("Rent", "rent " + period, frequencies[period]), rows(operations).get(period).subList(0, 3));
        }
        // The oldest operation, the first frequency, yields 101 dates: one for each day from
        // daysAgo(100) through daysAgo(0).
        assertEquals(101, dates(firstCode("_id")).size());
        // One table_automatics row per frequency. Saving an edit must update the row, not add
        // another.
        assertEquals(frequencies.length, database.getCursorOrder("table_automatics", "*", "_id").getCount());
    }

    @Test
    public void theRecordsAreListedDeletedReactivatedAndContinuedAtTheNextStart() {
        open();
        click(home, R.id.buttonNewOperation);
        Dialog edit = latestDialog();
        click(edit, R.id.imageSwitch);
        // The first save, with nothing typed, fails on the missing amount. The second, with an
        // amount but no category, fails on the category. The order of checks matters here.
        click(edit, R.id.buttonSave);
        assertEquals(str(R.string.message_attention_01), message());
        type(edit, R.id.editAmount, "4");
        click(edit, R.id.buttonSave);
        assertEquals(str(R.string.message_attention_02), message());
        click(edit, R.id.spinnerCategory);
        tap(list(latestDialog()), "Coffee");
        click(edit, R.id.spinnerFrequent);
        tap(list(latestDialog()), "Daily");
        click(edit, R.id.spinnerStartDate);
        pickDate(daysAgo(3));
        type(edit, R.id.editDetail, "espresso");
        click(edit, R.id.buttonSave);

        // The result dialog after saving opens the records of the new operation.
        click(latestDialog(), R.id.buttonViewRecords);
        Dialog records = latestDialog();
        // Daily from three days ago through today gives 4 records, and 4 × 4 = 16.00.
        assertEquals(4, ((ListView) records.findViewById(R.id.listSchedule)).getCount());
        assertEquals("16.00", text(records, R.id.textTotal));
        // The next record is due tomorrow, daysAgo(-1).
        assertEquals(str(R.string.operations_next_record) + "\n" + func.getCompleteDate(daysAgo(-1)), text(records, R.id.textInfo));
        // Borrar uno de sus registros deja en la lista los otros tres, no los demás movimientos
        database.writeMovement(0, "Cash", "Food", "50", "-", "lunch", func.getDate(), "13:00:00", "", "", true, false);
        // After deleting one record, the list and total must count only this operation's code.
        // 12.00 is 3 × 4, so the separate 50 lunch movement is left out.
        ListView created = records.findViewById(R.id.listSchedule);
        tap(created, 0);
        tap(list(latestDialog()), DELETE);
        click(latestDialog(), R.id.buttonOk);
        // Gives the deletion two idle passes to reach the list before it is counted.
        idle(2);
        assertEquals(3, created.getCount());
        assertEquals("12.00", text(records, R.id.textTotal));
        click(records, R.id.buttonClose);
        // Read after the dialog closes. The same code is used for the rest of the test.
        String code = lastCode();

        tap(operations, 0);
        tap(list(latestDialog()), RECORDS);
        records = latestDialog();
        // Deleting every record also deactivates the operation. The total drops to 0.00, the info
        // shows the inactive text, Delete All is disabled, and the enabled column becomes "0".
        click(records, R.id.buttonDeleteAll);
        click(latestDialog(), R.id.buttonOk);
        assertEquals(0, ((ListView) records.findViewById(R.id.listSchedule)).getCount());
        assertEquals("0.00|" + str(R.string.operations_inactive), text(records, R.id.textTotal) + "|" + text(records, R.id.textInfo));
        assertFalse(records.findViewById(R.id.buttonDeleteAll).isEnabled());
        click(records, R.id.buttonClose);
        assertEquals(Arrays.asList(), dates(code));
        assertEquals("0", value(code, "enabled"));

        tap(operations, 0);
        // Reactivating rebuilds every record from the start date again, giving the same 4 dates as
        // before, and sets enabled back to "1".
        tap(list(latestDialog()), REACTIVATE);
        click(latestDialog(), R.id.buttonOk);
        assertEquals("Records created: 4", text(latestDialog(), R.id.textLine1));
        click(latestDialog(), R.id.buttonOk);
        assertEquals(Arrays.asList(key(daysAgo(3)), key(daysAgo(2)), key(daysAgo(1)), key(daysAgo(0))), dates(code));
        assertEquals("1", value(code, "enabled"));

        // Como si la app se hubiera abierto por última vez hace dos días
        database.delete("table_movements", "code='" + code + "' AND date IN ('" + daysAgo(1) + "','" + daysAgo(0) + "')");
        // next_date and counter are written as they would stand if only the two older records had
        // been made. The reopened app should then catch up on yesterday and today.
        database.update("table_automatics", "next_date", daysAgo(1), "code='" + code + "'");
        database.update("table_automatics", "counter", "2", "code='" + code + "'");
        open();
        assertEquals(Arrays.asList(key(daysAgo(3)), key(daysAgo(2)), key(daysAgo(1)), key(daysAgo(0))), dates(code));
        // Column 3 of the operation row shows the next due date, which is tomorrow after the
        // catch-up.
        assertEquals(func.getDateToDisplay(daysAgo(-1)), rows(operations).get(0).get(3));

        tap(operations, 0);
        tap(list(latestDialog()), DELETE);
        // Deleting the operation removes its row but keeps its 4 movements.
        click(latestDialog(), R.id.buttonOk);
        idle(2);
        assertEquals(0, operations.getCount());
        assertEquals(4, dates(code).size());
    }

    @Test
    public void aRepeatLimitStopsTheRecordsAndAnInactiveOperationMakesNone() {
        open();
        click(home, R.id.buttonNewOperation);
        Dialog edit = latestDialog();
        click(edit, R.id.imageSwitch);
        click(edit, R.id.spinnerFrequent);
        tap(list(latestDialog()), "Daily");
        click(edit, R.id.spinnerStartDate);
        pickDate(daysAgo(5));
        click(edit, R.id.spinnerRepeat);
        // With a repeat limit of 2, the daily operation stops after two records: daysAgo(5) and
        // daysAgo(4). The second result line shows the "maximum" text.
        tap(list(latestDialog()), "2 times");
        type(edit, R.id.editAmount, "3");
        click(edit, R.id.spinnerCategory);
        tap(list(latestDialog()), "Food");
        click(edit, R.id.buttonSave);
        assertEquals("Records created: 2|" + str(R.string.operations_maximum), text(latestDialog(), R.id.textLine1) + "|" + text(latestDialog(), R.id.textLine2));
        click(latestDialog(), R.id.buttonOk);
        assertEquals(Arrays.asList(key(daysAgo(5)), key(daysAgo(4))), dates(lastCode()));

        // The second operation skips the switch click. It saves with a toast and no result dialog,
        // writes no movements, and its records view shows it as inactive.
        click(home, R.id.buttonNewOperation);
        edit = latestDialog();
        type(edit, R.id.editAmount, "9");
        click(edit, R.id.spinnerCategory);
        tap(list(latestDialog()), "Food");
        click(edit, R.id.buttonSave);
        assertFalse(edit.isShowing());
        assertEquals(str(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), dates(lastCode()));
        // Row 1 is this second operation, because rows follow creation order.
        tap(operations, 1);
        tap(list(latestDialog()), RECORDS);
        assertEquals(str(R.string.operations_inactive), text(latestDialog(), R.id.textInfo));
        assertFalse(latestDialog().findViewById(R.id.buttonDeleteAll).isEnabled());
    }

    @Test
    public void deletingTheRecordsOfANewOperationStopsItAndTheMenuReadsTheTappedRow() {
        open();
        // Two operations with different amounts, so the edit dialog later shows which row the menu
        // acted on.
        for (String amount : new String[]{"4", "9"}) {
            click(home, R.id.buttonNewOperation);
            Dialog edit = latestDialog();
            click(edit, R.id.imageSwitch);
            type(edit, R.id.editAmount, amount);
            click(edit, R.id.spinnerCategory);
            tap(list(latestDialog()), "Coffee");
            click(edit, R.id.buttonSave);
        }
        // The result dialog still showing belongs to the second operation. Deleting all its
        // records sets enabled to "0" on the newest row.
        click(latestDialog(), R.id.buttonViewRecords);
        click(latestDialog(), R.id.buttonDeleteAll);
        click(latestDialog(), R.id.buttonOk);
        assertEquals("0", value(lastCode(), "enabled"));

        tap(operations, 0);
        // The rows are read while the menu is open. The EDIT pick after it must still open row 0,
        // with amount 4, and not the operation touched last.
        rows(operations);
        tap(list(latestDialog()), EDIT);
        assertEquals("4", text(latestDialog(), R.id.editAmount));
    }

    @Test
    public void theRecordsFallOnTheDayShownAfterTheStartDateChanges() {
        open();
        Calendar calendar = Calendar.getInstance();
        // Two months back, on the 5th. MONTH is zero-based, hence the +1 when building dd/MM/yyyy.
        calendar.add(Calendar.MONTH, -2);
        calendar.set(Calendar.DAY_OF_MONTH, 5);
        String start = func.doubleDigit(5) + "/" + func.doubleDigit(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
        click(home, R.id.buttonNewOperation);
        Dialog edit = latestDialog();
        click(edit, R.id.imageSwitch);
        click(edit, R.id.spinnerStartDate);
        pickDate(start);
        click(edit, R.id.spinnerFrequent);
        tap(list(latestDialog()), "Monthly");
        // Choosing Monthly takes the day from the start date, so a start on the 5th shows "Day 5".
        assertEquals("Day 5", text(edit, R.id.spinnerEach));
        type(edit, R.id.editAmount, "70");
        click(edit, R.id.spinnerCategory);
        tap(list(latestDialog()), "Rent");
        click(edit, R.id.buttonSave);
        click(latestDialog(), R.id.buttonOk);
        List<String> dates = dates(lastCode());
        assertTrue(dates.size() >= 2);
        // substring(6) of a yyyyMMdd key is the day: for example "20240305" gives "05". Each
        // monthly record must fall on the 5th.
        for (String date : dates) assertEquals("05", date.substring(6));
    }

    @Test
    public void onThePROScreenTheAccountIsChosenWithItsFirstCategory() {
        holdLicence();
        home = openHome();
        // Gives Savings a category named Gym, which is expected to be chosen automatically once
        // Savings is picked.
        database.writeCategory(0, "Savings", "Gym", "", "-", false);
        screenPro(home);
        click(home, R.id.buttonFrequentRecords);
        click(home, R.id.buttonNewOperation);
        Dialog edit = latestDialog();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutAccount).getVisibility());
        click(edit, R.id.spinnerAccount);
        tap(list(latestDialog()), "Savings");
        // No category is tapped: picking the account fills the category spinner with that
        // account's Gym category.
        assertEquals("Savings|Gym", text(edit, R.id.spinnerAccount) + "|" + text(edit, R.id.spinnerCategory));
        click(edit, R.id.imageSwitch);
        type(edit, R.id.editAmount, "30");
        click(edit, R.id.buttonSave);
        click(latestDialog(), R.id.buttonOk);
        // The saved movement carries the chosen account, the category set by the account pick, and
        // the amount.
        Cursor cursor = database.getCursorWhere("table_movements", "*", "code='" + lastCode() + "'", "");
        assertTrue(cursor.moveToFirst());
        assertEquals("Savings|Gym|30", database.getString(cursor, "account") + "|" + database.getString(cursor, "category")
                + "|" + database.getString(cursor, "amount"));
        cursor.close();
    }

    /**
     * Needs the calendar dialog fragment to be open on home. DatePicker months are zero-based,
     * hence the -1, and the Yes click is followed by idle so the spinner updates.
     */
    private void pickDate(String date) {
        DialogFragment calendar = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CALENDAR");
        DatePicker picker = calendar.requireDialog().findViewById(R.id.datePicker);
        picker.updateDate(func.getYearNumber(date), func.getMonthNumber(date) - 1, func.getDayNumber(date));
        calendar.requireDialog().findViewById(R.id.buttonYes).performClick();
        idle();
    }

    /**
     * Today minus days as dd/MM/yyyy, with zero-padded day and month. A negative count gives a
     * future date: daysAgo(-1) is tomorrow.
     */
    private String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return func.doubleDigit(calendar.get(Calendar.DAY_OF_MONTH)) + "/" + func.doubleDigit(calendar.get(Calendar.MONTH) + 1)
                + "/" + calendar.get(Calendar.YEAR);
    }

    /** dd/MM/yyyy as yyyyMMdd, which sorts by date. */
    private static String key(String date) {
        // For example "05/03/2024" gives "2024" + "03" + "05" = "20240305".
        return date.substring(6) + date.substring(3, 5) + date.substring(0, 2);
    }

    /** The dates of the movements of an operation, as keys in date order. */
    private List<String> dates(String code) {
        List<String> dates = new ArrayList<>();
        Cursor cursor = database.getCursorWhere("table_movements", "date", "code='" + code + "'", "");
        while (cursor.moveToNext()) dates.add(key(cursor.getString(0)));
        cursor.close();
        dates.sort(null);
        return dates;
    }

    /**
     * The newest operation, the one with the highest _id.
     */
    private String lastCode() {
        return firstCode("_id DESC");
    }

    /**
     * The order text goes straight into the query's ordering. At least one table_automatics row
     * must exist, since the first row is read without a check.
     */
    private String firstCode(String order) {
        Cursor cursor = database.getCursorOrder("table_automatics", "code", order);
        cursor.moveToFirst();
        String code = cursor.getString(0);
        cursor.close();
        return code;
    }

    /**
     * Reads one column of the operation's row as text; for example, enabled reads "0" or "1".
     */
    private String value(String code, String column) {
        Cursor cursor = database.getCursorWhere("table_automatics", column, "code='" + code + "'", "");
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }
}
