/*
 * Posts a reminder notification each time its broadcast fires and then schedules the next alarm.
 * It shows one of ten stock messages in turn, keeping the index of the next one in shared
 * preferences under "notification_message" so that each broadcast continues the cycle. Tapping the
 * notification opens the main activity. After posting, it re-arms the alarm for the hour and
 * minute stored in preferences.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM_RECEIVER = "NOTIFICATION_ALARM";

    private Context context;
    private Function func;
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        func = new Function(context);
        preferences = func.getSharedPreferences();

        // The stored index must stay within 0 to 9 for list.get below. The rotation at the end of
        // this method keeps it in that range.
        int position = preferences.getInt("notification_message", 0);
        List<String> list = getListMessages();

        Bitmap largeImage = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.icon_expenses_2);

        // The same string is used as the builder's channel id and as the id of the channel created
        // below, so on Android 8 and later the notification goes to that channel.
        String tag = "DAILY_2_APP";

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The vibration pattern is in milliseconds: a wait, then alternating on and off periods.
        // The light blinks red for 3 s on and 3 s off.
        Notification notification = new NotificationCompat.Builder(context, tag)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, ActivityMain.class), 0))
                .setContentTitle(func.getstr(R.string.app_name))
                .setContentText(list.get(position))
                .setLargeIcon(largeImage)
                .setSmallIcon(R.drawable.icon_notifications)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.RED, 3000, 3000)
                .setSound(uri)
                .build();

        // Tapping the notification removes it. The builder's flags, e.g. the lights, are kept.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Desde Android 8 el aviso solo se muestra en un canal creado
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(tag,
                    func.getstr(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed id 0 makes each new reminder replace the previous one instead of stacking.
        notificationManager.notify(0, notification);

        // Rotate through the messages for the next notification
        position++;
        // For example, index 9 becomes 10 and wraps to 0, while index 3 becomes 4.
        position = (position < 10) ? position : 0;
        preferences.edit().putInt("notification_message", position).apply();
        // Each firing schedules the next one. The time defaults to 20:30 when the user has not set
        // one.
        setRepeating();
    }

    /**
     * The order of this list fixes which message each index shows. Its size of ten matches the
     * wrap limit in onReceive.
     */
    private List<String> getListMessages() {

        List<String> list = new ArrayList<>();

        list.add(func.getstr(R.string.notification_message_01));
        list.add(func.getstr(R.string.notification_message_02));
        list.add(func.getstr(R.string.notification_message_03));
        list.add(func.getstr(R.string.notification_message_04));
        list.add(func.getstr(R.string.notification_message_05));
        list.add(func.getstr(R.string.notification_message_06));
        list.add(func.getstr(R.string.notification_message_07));
        list.add(func.getstr(R.string.notification_message_08));
        list.add(func.getstr(R.string.notification_message_09));
        list.add(func.getstr(R.string.notification_message_10));

        return list;
    }

    private void setRepeating() {
        int hour = preferences.getInt("notification_hours", 20);
        int minute = preferences.getInt("notification_minutes", 30);
        AlarmNotification alarm = new AlarmNotification(context, false);
        alarm.set(hour, minute);
    }

}
