package mic.app.gastosdiarios_clasico.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Creates the movements of the frequent records (table_automatics) that are due up to today,
 * tagged with the operation code. period is the position in R.array.frequent_list: 0 daily,
 * 1 weekly, 2 every two weeks, 3 monthly, 4 bimonthly, 5 quarterly, 6 biannual, 7 yearly.
 * each is the weekday (1 Sunday - 7 Saturday) for weekly, the day of the month for periods 3-6.
 * Runs off the UI thread.
 */
public class Schedules {

    private static final int PERIOD_DAILY = 0;
    private static final int PERIOD_WEEKLY = 1;
    private static final int PERIOD_BIWEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;
    private static final int PERIOD_BIANNUAL = 6;
    // Meses entre registros de los periodos 3 a 7
    private static final int[] MONTHS = {0, 0, 0, 1, 2, 3, 6, 12};

    private Function func;
    private Database database;

    public Schedules(Context context) {
        func = new Function(context);
        database = new Database(context);
    }

    // Continúa cada operación activa desde su siguiente fecha
    public void updateSchedules() {
        Cursor cursor = database.getWritableDatabase().query("table_automatics", null, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            if (database.getBoolean(cursor, "enabled")) {
                String nextDate = database.getString(cursor, "next_date");
                createRecords(cursor, nextDate.isEmpty() ? null : nextDate, database.getInteger(cursor, "counter"));
            }
        }
        cursor.close();
    }

    // Crea los registros de la operación desde su fecha inicial, sin repetir los que ya existan
    public void createRecordsFromOperation(String code) {
        Cursor cursor = database.getWritableDatabase().query("table_automatics", null, "code=?", new String[]{code}, null, null, null);
        if (cursor.moveToFirst()) {
            createRecords(cursor, null, 0);
        }
        cursor.close();
    }

    /**
     * Records due from initialDate up to today, at most repeat of them (0 = no limit).
     */
    public int getMatches(String initialDate, int period, int each, int repeat) {
        int matches = 0;
        Calendar calendar = getFirstDate(initialDate, period, each);
        while (!calendar.after(getToday()) && (repeat == 0 || matches < repeat)) {
            matches++;
            setNextDate(calendar, period, getDay(initialDate, period, each));
        }
        return matches;
    }

    // Fecha del primer registro pendiente después de hoy
    public String getFinalDate(String initialDate, int period, int each) {
        Calendar calendar = getFirstDate(initialDate, period, each);
        while (!calendar.after(getToday())) {
            setNextDate(calendar, period, getDay(initialDate, period, each));
        }
        return getDate(calendar);
    }

    /**
     * Writes the due movements from date (null = first date of the operation), counting from
     * counter, then saves next_date and counter.
     */
    private void createRecords(Cursor cursor, String date, int counter) {
        String code = database.getString(cursor, "code");
        String initialDate = database.getString(cursor, "initial_date");
        int period = database.getInteger(cursor, "period");
        int each = database.getInteger(cursor, "each");
        int repeat = database.getInteger(cursor, "repeat");

        SQLiteDatabase db = database.getWritableDatabase();
        Set<String> dates = new HashSet<>();
        Cursor movements = db.query("table_movements", new String[]{"date"}, "code=?", new String[]{code}, null, null, null);
        while (movements.moveToNext()) {
            dates.add(movements.getString(0));
        }
        movements.close();

        Calendar calendar = date == null ? getFirstDate(initialDate, period, each) : getCalendar(date);
        while (!calendar.after(getToday()) && (repeat == 0 || counter < repeat)) {
            if (!dates.contains(getDate(calendar))) {
                database.writeMovement(0, database.getString(cursor, "account"), database.getString(cursor, "category"),
                        database.getString(cursor, "amount"), database.getString(cursor, "sign"),
                        database.getString(cursor, "detail"), getDate(calendar), func.getTime(), "", code, false, false);
            }
            counter++;
            setNextDate(calendar, period, getDay(initialDate, period, each));
        }

        ContentValues values = new ContentValues();
        values.put("next_date", getDate(calendar));
        values.put("counter", counter);
        db.update("table_automatics", values, "code=?", new String[]{code});
    }

    private Calendar getFirstDate(String initialDate, int period, int each) {
        Calendar calendar = getCalendar(initialDate);
        if (period == PERIOD_WEEKLY) {
            calendar.add(Calendar.DAY_OF_MONTH, (getWeekday(calendar, each) - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        } else if (period >= PERIOD_MONTHLY && period <= PERIOD_BIANNUAL) {
            setDay(calendar, each);
            if (calendar.before(getCalendar(initialDate))) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, 1);
                setDay(calendar, each);
            }
        }
        return calendar;
    }

    private void setNextDate(Calendar calendar, int period, int day) {
        switch (period) {
            case PERIOD_DAILY: calendar.add(Calendar.DAY_OF_MONTH, 1); break;
            case PERIOD_WEEKLY: calendar.add(Calendar.DAY_OF_MONTH, 7); break;
            case PERIOD_BIWEEKLY: calendar.add(Calendar.DAY_OF_MONTH, 14); break;
            default:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, MONTHS[Math.min(period, MONTHS.length - 1)]);
                setDay(calendar, day);
                break;
        }
    }

    // Día del mes de los periodos mensuales: "each", o el de la fecha inicial para el anual
    private int getDay(String initialDate, int period, int each) {
        return period <= PERIOD_BIANNUAL ? each : func.getDayNumber(initialDate);
    }

    // Un "each" fuera de 1-7 (día del mes de una operación nueva) toma el día de la fecha inicial
    private int getWeekday(Calendar calendar, int each) {
        return each >= 1 && each <= 7 ? each : calendar.get(Calendar.DAY_OF_WEEK);
    }

    // El día 31 pasa al último día en los meses más cortos
    private void setDay(Calendar calendar, int day) {
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    private Calendar getToday() {
        return getCalendar(func.getDate());
    }

    private Calendar getCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(func.getYearNumber(date), func.getMonthNumber(date) - 1, func.getDayNumber(date));
        return calendar;
    }

    private String getDate(Calendar calendar) {
        return func.doubleDigit(calendar.get(Calendar.DAY_OF_MONTH)) + "/"
                + func.doubleDigit(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
    }
}
