/*
 * Checks Schedules, which counts and creates the movements due from a recurring operation.
 * getMatches and getFinalDate get start dates relative to today from getDate and day, so the
 * expected counts hold on any day the tests run. createRecordsFromOperation and updateSchedules
 * are checked through the rows they write to table_movements and the next_date and counter left in
 * table_automatics, read back with getRows.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.files.Database;

import static org.junit.Assert.assertEquals;

/**
 * Frequent records as FragmentFrequentRecords saves them: period = position in frequent_list
 * (0 daily, 1 weekly, 2 biweekly, 3 monthly, 4 bimonthly, 5 quarterly, 6 biannual, 7 yearly), each =
 * weekday 1 (Sunday) - 7 or day of the month. getMatches = records due up to today (capped by
 * repeat), getFinalDate = next record after today, or the first one when none is due yet.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    private Context context;
    private Schedules schedules;
    private Database database;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        schedules = new Schedules(context);
        database = new Database(context);
    }

    private static String getDate(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        // Moving to the 1st before adding months keeps the day valid; otherwise the 31st plus a
        // month could land on a day the target month lacks.
        if (field == Calendar.MONTH) calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(field, amount);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(calendar.getTime());
    }

    private static String day(int offset) {
        return getDate(Calendar.DAY_OF_MONTH, offset);
    }

    @Test
    public void dailyAndBiweeklyCountTodayAndRespectRepeat() {
        // Daily from four days ago counts four past days plus today, giving 5; repeat 3 caps it at
        // 3, and the next record is tomorrow.
        assertEquals(5, schedules.getMatches(day(-4), 0, 0, 0));
        assertEquals(3, schedules.getMatches(day(-4), 0, 0, 3));
        assertEquals(day(1), schedules.getFinalDate(day(-4), 0, 0));
        // Biweekly steps 14 days, so -20 and -6 are due (2 matches) and the next is -6 + 14 = day
        // 8.
        assertEquals(2, schedules.getMatches(day(-20), 2, 0, 0));
        assertEquals(day(8), schedules.getFinalDate(day(-20), 2, 0));
    }

    @Test
    public void weeklyFallsOnChosenWeekday() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Using today's weekday makes -7 and today the due days, giving 2, with the next one a
        // week ahead.
        assertEquals(2, schedules.getMatches(day(-10), 1, today, 0));
        assertEquals(day(7), schedules.getFinalDate(day(-10), 1, today));
        // Sin registros aún: la fecha es la del primer registro
        assertEquals(0, schedules.getMatches(day(1), 1, today, 0));
        assertEquals(day(7), schedules.getFinalDate(day(1), 1, today));
    }

    @Test
    public void monthPeriodsStepByTheirMonths() {
        // Months per period, indexed by period; the first three entries are unused because the
        // loop starts at monthly (3).
        int[] months = {0, 0, 0, 1, 2, 3, 6, 12};
        for (int period = 3; period <= 7; period++) {
            String initialDate = getDate(Calendar.MONTH, -months[period]);
            // Starting on the 1st N months back with each = 1, the start and the 1st of this month
            // are due, so 2, and the next one is the 1st N months ahead.
            assertEquals("period " + period, 2, schedules.getMatches(initialDate, period, 1, 0));
            assertEquals("period " + period, getDate(Calendar.MONTH, months[period]),
                    schedules.getFinalDate(initialDate, period, 1));
        }
    }

    // Guardada como en saveOperation (next_date = fecha inicial); al editarla se vuelve a llamar
    @Test
    public void createRecordsFromOperationWritesDueRecordsOnce() {
        // Monthly with each 31 and repeat 4: day 31 is clamped to the last day of shorter months
        // (28 and 30 below), and repeat stops it after four records.
        database.writeAutomatic(0, "Rent", 3, 4, 31, true, "Cash", "Home", 25.5, "-", "rent", "M",
                "15/01/2023", "15/01/2023");
        schedules.createRecordsFromOperation("M");
        // The second call must add nothing; the expected list holds each record once.
        schedules.createRecordsFromOperation("M");

        assertEquals(Arrays.asList("31/01/2023 Cash Home 25.5 - rent", "28/02/2023 Cash Home 25.5 - rent",
                "31/03/2023 Cash Home 25.5 - rent", "30/04/2023 Cash Home 25.5 - rent"),
                getRecords("M", "date, account, category, amount, sign, detail"));
        // next_date moves one month past the last record, and counter holds the 4 records written.
        assertEquals(Arrays.asList("31/05/2023 4"), getRows("table_automatics", "next_date, counter", "M"));
        assertEquals(4, schedules.getMatches("15/01/2023", 3, 31, 4));
    }

    // ActivityMain: cada operación activa sigue desde next_date hasta hoy, sin pasar de repeat
    @Test
    public void updateSchedulesContinuesEnabledOperations() {
        // Each row holds code (also used as the name), enabled flag and repeat. All three are
        // daily, started five days ago with next_date two days ago, and counter is set to 3 as if
        // three records already existed.
        String[][] operations = {{"A", "true", "0"}, {"B", "false", "0"}, {"C", "true", "4"}};
        for (String[] operation : operations) {
            database.writeAutomatic(0, operation[0], 0, Integer.parseInt(operation[2]), 0,
                    Boolean.parseBoolean(operation[1]), "Cash", "Food", 10, "-", "", operation[0], day(-5), day(-2));
            database.update("table_automatics", "counter", "3", "code='" + operation[0] + "'");
        }
        schedules.updateSchedules();

        assertEquals(Arrays.asList(day(-2), day(-1), day(0)), getRecords("A", "date"));
        // A writes -2, -1 and today, moves next_date to tomorrow and counts 3 + 3 = 6.
        assertEquals(Arrays.asList(day(1) + " 6"), getRows("table_automatics", "next_date, counter", "A"));
        assertEquals(0, getRecords("B", "date").size());
        // C has repeat 4 and counter 3, so only one more record fits; B is disabled and gets none.
        assertEquals(Arrays.asList(day(-2)), getRecords("C", "date"));
    }

    private List<String> getRecords(String code, String columns) {
        return getRows("table_movements", columns, code);
    }

    private List<String> getRows(String table, String columns, String code) {
        List<String> rows = new ArrayList<>();
        // Ordered by _id, so rows come back in insertion order.
        Cursor cursor = database.getCursorWhere(table, columns, "code='" + code + "'", "_id");
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.append(" ").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }
}
