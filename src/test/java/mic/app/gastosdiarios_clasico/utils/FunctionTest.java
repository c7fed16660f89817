/*
 * Exercises Function's date and time helpers. It covers day, month, year, fortnight and week
 * numbers taken from dd/MM/yyyy strings, and week labels. It also covers dates and times shown in
 * the chosen format and read back, sortable date_idx keys, and the SQL fragments that reports
 * filter with. setSetting commits string settings that Function reads when it is called, so a
 * change takes effect within the same test.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mic.app.gastosdiarios_clasico.files.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dates, times and SQL filters of Function as the reports, the record screens and the database
 * use them. Settings go to "store_values" as FragmentSettings saves them.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionTest {

    private Context context;
    private Function func;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        func = new Function(context);
    }

    private void setSetting(String key, String value) {
        context.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    // Columnas day, month, year y fortnight; la quincena 2m-1 va del 1 al 15 y la 2m del 16 al final
    @Test
    public void dayMonthYearAndFortnightNumbers() {
        assertEquals(5, func.getDayNumber("05/11/2024"));
        assertEquals(11, func.getMonthNumber("05/11/2024"));
        assertEquals(2024, func.getYearNumber("05/11/2024"));
        // March is month 3, so its first half is fortnight 2·3-1 = 5 (up to the 15th) and its
        // second half is 6 (from the 16th).
        assertEquals(5, func.getBiweekNumber("15/03/2024"));
        assertEquals(6, func.getBiweekNumber("16/03/2024"));
        List<String> biweeks = func.getBiweeks(2024);
        // Two fortnights per month give 24 labels; index 3 is February's second half, which in a
        // leap year ends on the 29th, as getLastDayOfMonth also reports.
        assertEquals(24, biweeks.size());
        assertTrue(biweeks.get(3).endsWith("(16-29)"));
        assertEquals(29, func.getLastDayOfMonth("10/02/2024"));
    }

    // 01/01/2024 es lunes
    @Test
    public void weekNumberChangesOnWeekStartDay() {
        assertEquals(1, func.getWeekNumber("06/01/2024"));
        // With no week_start_day set, weeks start on Sunday: days up to the first Saturday are
        // week 1, the 7th opens week 2, and the year's last day lands in week 53.
        assertEquals(2, func.getWeekNumber("07/01/2024"));
        assertEquals(53, func.getWeekNumber("31/12/2024"));
        setSetting("week_start_day", "monday");
        // Starting weeks on Monday moves the boundary one day later.
        assertEquals(1, func.getWeekNumber("07/01/2024"));
        assertEquals(2, func.getWeekNumber("08/01/2024"));
    }

    // Los informes usan getWeeks(year).get(week - 1) como etiqueta de la columna week
    @Test
    public void weekLabelsMatchWeekNumbers() {
        for (String start : new String[]{"sunday", "monday"}) {
            setSetting("week_start_day", start);
            for (int year : new int[]{2023, 2024}) {
                List<String> weeks = func.getWeeks(year);
                Calendar calendar = Calendar.getInstance();
                // clear() resets the time fields, so the calendar holds the start of the first day
                // and the loop ends exactly when it rolls into the next year.
                calendar.clear();
                calendar.set(year, Calendar.JANUARY, 1);
                while (calendar.get(Calendar.YEAR) == year) {
                    String date = func.doubleDigit(calendar.get(Calendar.DAY_OF_MONTH)) + "/"
                            + func.doubleDigit(calendar.get(Calendar.MONTH) + 1) + "/" + year;
                    int week = func.getWeekNumber(date);
                    // Across a common and a leap year under both start days, the label for a date,
                    // the getWeeks entry at week - 1 and the label built from the week number must
                    // all match.
                    assertEquals(start + " " + date, func.getWeekPeriod(date), weeks.get(week - 1));
                    assertEquals(start + " " + date, weeks.get(week - 1), func.getWeekPeriod(week, year));
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
    }

    @Test
    public void dateShownInEachDateFormat() {
        assertEquals("05/11/2024", func.getDateToDisplay("05/11/2024"));
        setSetting("date_format", "mm/dd/yyyy");
        assertEquals("11/05/2024", func.getDateToDisplay("05/11/2024"));
        setSetting("date_format", "yyyy/mm/dd");
        assertEquals("2024/11/05", func.getDateToDisplay("05/11/2024"));
    }

    // El botón de hora muestra getTimeToDisplay y al guardar se lee con getTimeApp
    @Test
    public void timeShownInEachTimeFormatAndReadBack() {
        List<String> times = Arrays.asList(func.getTime(0, 30), "12:05:00", "14:05:00");
        assertEquals("00:30:00", times.get(0));
        // The pattern allows an optional leading zero, an optional space and several PM spellings,
        // because the 12-hour text depends on the locale.
        assertTrue(func.getTimeToDisplay("14:05:00").matches("0?2:05\\s?(PM|pm|p\\. m\\.)"));
        for (String time : times) {
            // Reading the displayed text back must give the stored form with seconds, including
            // the after-midnight and noon-hour cases of a 12-hour clock.
            assertEquals(time, func.getTimeApp(func.getTimeToDisplay(time)));
        }
        setSetting("time_format", "24:00 hrs");
        assertEquals("14:05", func.getTimeToDisplay("14:05:00"));
        for (String time : times) {
            assertEquals(time, func.getTimeApp(func.getTimeToDisplay(time)));
        }
    }

    // Los informes filtran con date_idx BETWEEN getDateIdx(inicio, "00:00:00") AND getDateIdx(fin, "23:59:59")
    @Test
    public void dateIdxSortsLikeDateAndTime() {
        // These keys cross year, month and day boundaries and vary within one day; each must sort
        // strictly before the next as a plain string.
        String[] ordered = {func.getDateIdx("31/12/2023", "23:59:59"), func.getDateIdx("01/01/2024", "00:00:00"),
                func.getDateIdx("02/01/2024", "09:00:00"), func.getDateIdx("02/01/2024", "23:59:59"),
                func.getDateIdx("01/02/2024", "00:00:00")};
        for (int i = 1; i < ordered.length; i++) {
            assertTrue(ordered[i - 1] + " < " + ordered[i], ordered[i - 1].compareTo(ordered[i]) < 0);
        }
    }

    // Como FragmentReportByDate.getCursor: cuentas seleccionadas + filtro del informe + traspasos
    @Test
    public void reportFiltersKeepSelectedAccountsAndFollowTransferSetting() {
        Database database = new Database(context);
        // Mom's contains a single quote, so the account list built by getSqlAccounts must still be
        // valid SQL.
        for (String account : new String[]{"Cash", "Mom's", "Bank"}) {
            database.writeAccount(0, account, "", 0, "+", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        }
        database.selectAccount("Cash");
        database.selectAccount("Mom's");
        // Bank's movement is excluded by the account selection and Rent by its year; the last
        // boolean marks the third movement as a transfer.
        database.writeMovement(0, "Cash", "Food", "10", "-", "food", "05/03/2024", "10:00:00", "", "", true, false);
        database.writeMovement(0, "Mom's", "Gift", "20", "+", "gift", "06/03/2024", "10:00:00", "", "", true, false);
        database.writeMovement(0, "Cash", "Transfer", "5", "-", "transfer", "07/03/2024", "10:00:00", "", "", true, true);
        database.writeMovement(0, "Bank", "Salary", "30", "+", "salary", "08/03/2024", "10:00:00", "", "", true, false);
        database.writeMovement(0, "Cash", "Rent", "40", "-", "rent", "08/03/2023", "10:00:00", "", "", true, false);

        // With the transfer setting never written, transfers are included; turning it off drops
        // only the transfer row.
        assertEquals(new HashSet<>(Arrays.asList("food", "gift", "transfer")), getDetails(database));
        context.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("transfers_reports_by_date", false).commit();
        assertEquals(new HashSet<>(Arrays.asList("food", "gift")), getDetails(database));
    }

    private Set<String> getDetails(Database database) {
        String where = database.getSqlAccounts() + " " + "AND year='2024'" + " " + func.getSqlTransfer("transfers_reports_by_date");
        Set<String> details = new HashSet<>();
        Cursor cursor = database.getCursorWhere("table_movements", "detail", where, "date_idx");
        while (cursor.moveToNext()) {
            details.add(cursor.getString(0));
        }
        cursor.close();
        return details;
    }
}
