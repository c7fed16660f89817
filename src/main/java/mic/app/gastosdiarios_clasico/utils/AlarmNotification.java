/*
 * Schedules a daily reminder broadcast to NotificationReceiver with AlarmManager, and can check,
 * cancel or persist its settings. Every method identifies the alarm by the same PendingIntent,
 * request code 0 with an Intent whose action is NOTIFICATION_ALARM. Because of that, set()
 * replaces an earlier alarm, cancel() finds it, and isSetAlarm() detects it. set() picks the next
 * time the given hour and minute occur, today or tomorrow, then confirmAlarm reports the result.
 * save() only writes preferences and schedules nothing, so callers pair it with set() or cancel().
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import mic.app.gastosdiarios_clasico.R;

public class AlarmNotification {

    private static final String TAG = "NOTIFICATIONS";

    private AlarmManager alarmManager;
    private Context context;
    private Function func;

    /**
     * Controls only whether confirmAlarm shows a Toast; the message is logged either way.
     */
    private boolean isConfirmationVisible;


    public AlarmNotification(Context context, boolean isConfirmationVisible) // Constructor
    {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        this.context = context;

        func = new Function(context);

        this.isConfirmationVisible = isConfirmationVisible;
    }


    /**
     * Calendar.MONTH counts from 0, so the +1 turns March (2) into 3 before formatting
     * day/month/year.
     */
    private String calendarToString(Calendar calendar)
    {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        return func.doubleDigit(day) + "/" + func.doubleDigit(month) + "/" + year;
    }


    // Open a Toast and show this confirmation
    private void confirmAlarm(Calendar calendar, String date)
    {
        // Checks that the PendingIntent really exists after scheduling; otherwise only a log line
        // is written.
        if(isSetAlarm()) // Alarm was actived?
        {
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);

            String message = func.getstr(R.string.notifications_enabled) + "\n" +
                    date + " " + calendarToString(calendar) + "\n" +
                    func.doubleDigit(hours) + ":" + func.doubleDigit(minutes) + " " + func.getstr(R.string.hrs);

            if(isConfirmationVisible)
            {
                Toast.makeText(context, message,Toast.LENGTH_LONG).show();
            }

            Log.i(TAG, message);
        }
        else
        {
            Log.i(TAG, "Alarm is not active!");
        }
    }


    /**
     * Peels off whole days, then hours, minutes and seconds, subtracting each part before the
     * next. For example, 90061000 ms gives 1 day, leaves 3661000 for 1 hour, then 61000 for 1
     * minute, then 1 second. Negative input throws.
     */
    private String getDuration(long milliseconds)
    {
        if(milliseconds < 0)
        {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
        milliseconds -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        milliseconds -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        return days + " Days " + hours + " Hours " + minutes + " Minutes " + seconds + " Seconds";
    }


    /**
     * PendingIntent matching compares the target and action, so each call returns an equivalent
     * intent that refers to the same alarm.
     */
    private Intent getIntent()
    {
        Intent intent = new Intent(context, NotificationReceiver.class);

        intent.setAction("NOTIFICATION_ALARM");

        return intent;
    }


    private boolean isSetAlarm()
    {
        // FLAG_NO_CREATE returns null instead of creating one, so this only looks up an existing
        // alarm.
        return (PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_NO_CREATE) != null);
    }


    /**
     * Absolute epoch values are passed too, so the first two lines show time since 1970 and only
     * the third is the wait until the alarm.
     */
    private void messageLog(long nowTime, long findTime)
    {
        long time = findTime - nowTime; // Calculado

        Log.i(TAG, "now: " + nowTime + " = " + getDuration(nowTime));
        Log.i(TAG, "calendar: " + findTime + " = " + getDuration(findTime));
        Log.i(TAG, "alarm: " + time + " = " + getDuration(time));
    }


    public void cancel()
    {
        // FLAG_NO_CREATE keeps cancel() from creating a PendingIntent when no alarm exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_NO_CREATE);

        if(pendingIntent != null) // Is active?
        {
            // Cancel AlarmManager and PendingIntent
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself as well makes a later isSetAlarm() lookup return
            // null.
            pendingIntent.cancel();
        }
    }


    // Save in preferences this hours, minutes and if is enabled
    public void save(int hours, int minutes, boolean isActived)
    {
        // Persists the choice only; the alarm state is changed by set() or cancel().
        SharedPreferences preferences = func.getSharedPreferences();

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("notification_hours", hours);
        editor.putInt("notification_minutes", minutes);
        editor.putBoolean("notifications_enabled", isActived);

        editor.apply();
    }


    /**
     * Targets the given time with seconds 0. For example, at 18:30 set(8, 0) first gives today
     * 08:00, which is earlier than now, so it moves to tomorrow; set(20, 0) stays today.
     */
    public void set(int hours, int minutes)
    {
        Calendar calendar = Calendar.getInstance();

        long now = System.currentTimeMillis();
        long time = now;

        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);

        time = calendar.getTimeInMillis();

        String date = func.getstr(R.string.today); // Default is today

        // Date/Time are day ago?
        if(time < now) // One day greater
        {
            // Adding to DAY_OF_YEAR rolls the month and year over, so 31 December becomes 1
            // January.
            calendar.add(Calendar.DAY_OF_YEAR, 1); // Tomorrow
            date = func.getstr(R.string.tomorrow);

            time = calendar.getTimeInMillis();
        }

        messageLog(now, time);

        // Send this intent to the AlarmManager object
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        // setExact() fires once, while the older path uses setRepeating() with a daily interval,
        // so only older versions repeat on their own.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // setExact() in API 19 is more accurate from setRepeating()
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        else
        {
            // AlarmManager for minimum interval
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);
        }

        // Receives the calendar after any move to tomorrow, so the shown date matches the
        // scheduled one.
        confirmAlarm(calendar, date);
    }
}
