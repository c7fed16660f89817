package mic.app.gastosdiarios_clasico;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import mic.app.gastosdiarios_clasico.activities.ActivityIntro;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;

/** Drives the app in job tests the way a user does: through the launcher, taps and dialogs. */
public final class AppDriver {

    private AppDriver() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device holds the licence app, in the version that ActivityMain accepts. */
    public static void holdLicence() {
        PackageInfo info = new PackageInfo();
        info.packageName = "mic.app.gastosdiarios_licencia";
        info.versionName = "1.6.14";
        Shadows.shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** Opens the app from its launcher after the intro was done once: Home is shown. */
    public static ActivityMain openHome() {
        context().getSharedPreferences("store_values", Context.MODE_PRIVATE).edit().putBoolean("first_open", false).commit();
        Activity intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        Intent main = Shadows.shadowOf(intro).getNextStartedActivity();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
        // Home is built when the start-up task ends in the background
        for (int i = 0; i < 400 && activity.getSupportFragmentManager().getFragments().isEmpty(); i++) {
            pause();
            idle();
        }
        return activity;
    }

    /** Taps a view of the activity (or of its fragments) and lets the main looper run. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps a view of a dialog and lets the main looper run. */
    public static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    public static String str(int id) {
        return context().getString(id);
    }

    /** The text of a view of the activity (or of its fragments). */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view of a dialog: "" while there is no dialog or no such view. */
    public static String text(Dialog dialog, int id) {
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Rows of a query on the app's database, columns joined by "|" and rows by new lines. */
    public static String rows(String sql, String... args) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = new Database(context()).getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                if (text.length() > 0) text.append('\n');
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (i > 0) text.append('|');
                    text.append(cursor.getString(i));
                }
            }
        }
        return text.toString();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the activity that the given one started last, and returns it. */
    public static Activity next(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (what background tasks post included), 10 s at most. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            pause();
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper, delayed tasks included, for the given seconds. */
    public static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static void pause() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
