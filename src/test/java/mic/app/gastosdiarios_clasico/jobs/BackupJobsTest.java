/*
 * Drives the database screen through Robolectric against the live Database and the external
 * DailyExpenses folder. It covers device backups, restore, deletion, Home's offer to restore, the
 * hand-off to mail, reset, details and test data. Most tests build their state with
 * openHomeWithMovements, which writes three movements of today, and openDatabaseScreen. Then
 * backup or searchOnDevice tap a screen button and a chooser row. Results are read back from the
 * newest dialog, toasts, preferences and the backup files themselves, with movementsIn and
 * categories querying SQLite directly. The later tests pin the rules for the backup periods, the
 * eight-file limit, the licence and the test-data guard.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import mic.app.gastosdiarios_clasico.AppDriver;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.GmailApi;
import mic.app.gastosdiarios_clasico.utils.Function;

import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The database screen (Settings → Database): device backups made by hand and
 * automatically, their restore and deletion, Home's offer to restore, the backup by mail, the
 * reset, the details and the hidden test data.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /**
     * Rows of the destination chooser (R.id.listBackups) that pick taps: row 0 keeps the backup on
     * the device and row 4 hands it to GmailApi, as manualBackupOnTheDevice and
     * backupHandedToTheMailApp show.
     */
    private static final int DEVICE = 0;
    private static final int GMAIL = 4;

    private Database db;
    private Function func;
    private SharedPreferences preferences;
    /**
     * Every device backup and the temp copy made for mail land in this folder, so the file checks
     * all build their paths from it.
     */
    private File folder;
    /**
     * Today's date in day/month/year order with two-digit day and month, as the file names cut
     * from it by split and by substring show.
     */
    private String today;

    @Before
    public void setUp() {
        db = new Database(AppDriver.context());
        func = new Function(AppDriver.context());
        preferences = func.getSharedPreferences();
        folder = new File(Environment.getExternalStorageDirectory(), "DailyExpenses");
        today = func.getDate();
    }

    private void movement(String category, String amount, String sign) {
        // Writes into the first account at 10:00:00 today; only category, amount and sign vary,
        // and the tests read back only the categories and the row count.
        db.writeMovement(0, db.getListAccounts().get(0), category, amount, sign, "", today, "10:00:00", "", "", true, false);
    }

    /** Settings → Database; opening it also makes the automatic backup that is due. */
    private Activity openDatabaseScreen(ActivityMain main) {
        AppDriver.click(main, R.id.buttonSettings);
        ListView settings = main.findViewById(R.id.listSettings);
        // Row 8 of the settings list is the Database entry; the instanceof check below fails if
        // the list order changes.
        settings.performItemClick(settings.getAdapter().getView(8, null, settings), 8, 8);
        Activity screen = AppDriver.next(main);
        assertTrue(screen instanceof ActivityDatabase);
        // Runs the work queued by the new screen before the caller reads its views or the folder.
        AppDriver.idle();
        return screen;
    }

    /** Home opened once, then three movements of today. */
    private ActivityMain openHomeWithMovements() {
        ActivityMain main = AppDriver.openHome();
        movement("Food", "12.5", "-");
        movement("Salary", "100", "+");
        movement("Rent", "40", "-");
        return main;
    }

    private static void pick(int listId, int position) {
        // Reads the list from the newest dialog, so it must follow the tap that opened that
        // dialog. performItemClick with a freshly built row view acts as a user tap.
        ListView list = AppDriver.latestDialog().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle();
    }

    /** Create or Search on the database screen, then a destination of the chooser. */
    private static void backup(Activity screen, int button, int destination) {
        AppDriver.click(screen, button);
        pick(R.id.listBackups, destination);
    }

    private String categories() {
        // Joins all movement categories in alphabetical order, e.g. Food, Salary and Rent give
        // "Food,Rent,Salary", so one string compares the whole table whatever the insert order.
        return DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT group_concat(category, ',') FROM (SELECT category FROM table_movements ORDER BY category)", null);
    }

    private static long movementsIn(File file) {
        // Opens the backup file itself read-only, not the app's database, and closes it before
        // returning the count.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long rows = DatabaseUtils.queryNumEntries(copy, "table_movements");
        copy.close();
        return rows;
    }

    /** Opens the device backups and waits for their list. */
    private ListView searchOnDevice(Activity screen) throws InterruptedException {
        backup(screen, R.id.buttonSearch, DEVICE);
        // The chooser and the backup list are both dialogs, and only the list has buttonDeleteAll.
        // Waiting for that button therefore waits until the search has replaced the chooser.
        AppDriver.waitUntil(() -> AppDriver.latestDialog().findViewById(R.id.buttonDeleteAll) != null);
        return AppDriver.latestDialog().findViewById(R.id.listBackups);
    }

    private static String name(ListView list, int position) {
        // Builds the row view through the adapter and reads textName, so it works whether or not
        // the row is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textName)).getText().toString();
    }

    @Test
    public void manualBackupOnTheDevice() {
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        backup(screen, R.id.buttonCreate, DEVICE);

        File file = new File(folder, "database.sqlite");
        Dialog saved = AppDriver.latestDialog();
        assertEquals(func.getstr(R.string.message_information_04), text(saved, R.id.textLine1));
        assertEquals(file.toString(), text(saved, R.id.textLine2));
        // Counting rows in the file rather than the live table proves the three movements were
        // copied.
        assertEquals(3, movementsIn(file));
    }

    @Test
    public void restoreADeviceBackupIntoAChangedDatabase() throws Exception {
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        backup(screen, R.id.buttonCreate, DEVICE);
        // These changes come after the backup: Rent is removed and Taxi added, so the restore must
        // bring back exactly the backed-up set.
        db.delete("table_movements", "category='Rent'");
        movement("Taxi", "9", "-");
        assertEquals("Food,Salary,Taxi", categories());

        ListView list = searchOnDevice(screen);
        assertEquals("database.sqlite", name(list, 0));
        // Tapping a backup first asks message_question_04; nothing is restored until OK is
        // pressed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppDriver.idle();
        assertEquals(func.getstr(R.string.message_question_04), text(AppDriver.latestDialog(), R.id.textBody));
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);

        assertEquals(func.getstr(R.string.message_information_02), text(AppDriver.latestDialog(), R.id.textLine1));
        // Food,Rent,Salary is the state at backup time, so Taxi is gone and Rent is back.
        assertEquals("Food,Rent,Salary", categories());
    }

    @Test
    public void deleteAllDeviceBackups() throws Exception {
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        backup(screen, R.id.buttonCreate, DEVICE);
        ListView list = searchOnDevice(screen);
        Dialog backups = AppDriver.latestDialog();
        // Two files are listed: the automatic backup made when the screen opened and the manual
        // one.
        assertEquals(2, list.getCount());

        AppDriver.click(backups, R.id.buttonDeleteAll);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);

        assertEquals(0, list.getCount());
        assertEquals(func.getstr(R.string.message_toast_15), ShadowToast.getTextOfLatestToast());
        // Only plain files are counted, so subfolders left in the backup folder do not fail the
        // check.
        assertEquals(0, folder.listFiles(File::isFile).length);
        AppDriver.click(backups, R.id.buttonClose);
        // A fresh search then finds nothing, and Delete all is disabled while the list is empty.
        assertFalse(searchOnDevice(screen).getCount() > 0);
        assertFalse(AppDriver.latestDialog().findViewById(R.id.buttonDeleteAll).isEnabled());
    }

    @Test
    public void homeOffersTheNewestBackupWhenTheMovementsAreEmpty() throws Exception {
        openDatabaseScreen(openHomeWithMovements());
        // Empties the movements so that the next Home opening finds no movements and offers a
        // restore.
        db.reset(true);

        AppDriver.openHome();
        Dialog offer = AppDriver.latestDialog();
        // The offer dialog is recognised by its don't-show checkbox.
        assertTrue(offer.findViewById(R.id.checkDontShow) != null);
        AppDriver.click(offer, R.id.buttonOk);

        assertEquals(func.getstr(R.string.message_information_02), ShadowToast.getTextOfLatestToast());
        // The three movements return from the automatic backup made when the screen was opened.
        assertEquals("Food,Rent,Salary", categories());
    }

    @Test
    public void automaticBackupOnTheDeviceShowsItsDate() {
        Activity screen = openDatabaseScreen(openHomeWithMovements());

        String[] date = today.split("/");
        // The automatic file is named year, month, day; for example, today 07/03/2026 gives
        // database-2026-03-07.sqlite.
        File file = new File(folder, "database-" + date[2] + "-" + date[1] + "-" + date[0] + ".sqlite");
        assertEquals(3, movementsIn(file));
        String shown = ((TextView) screen.findViewById(R.id.textLastBackup)).getText().toString();
        // The label is the last-backup title, a newline, the displayed date and a comma, and it
        // ends with the device name in parentheses. shown is passed as the failure message.
        assertTrue(shown, shown.startsWith(func.getstr(R.string.database_backup_last) + "\n" + func.getDateToDisplay(today) + ", "));
        assertTrue(shown, shown.endsWith("(" + func.getstr(R.string.database_device) + ")"));

        // Otro periodo: vuelve a la marca cero
        AppDriver.click(screen, R.id.spinnerBackup);
        // Row 2 of the period list is Weekly, stored as backup_period 2.
        pick(R.id.listView, 2);
        assertEquals(func.getstr(R.string.weekly), ((TextView) screen.findViewById(R.id.spinnerBackup)).getText().toString());
        assertEquals(2, preferences.getInt("backup_period", 1));
        // The default "x" tells an absent key from one written empty, so this proves a period
        // change rewrites the daily mark.
        assertEquals("", preferences.getString("automatic_backup_daily", "x"));
    }

    @Test
    public void backupHandedToTheMailApp() {
        // Mailing needs the licence; without this call the benefits dialog appears instead, as
        // mailingTheBackupNeedsTheLicence checks.
        AppDriver.holdLicence();
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        backup(screen, R.id.buttonCreate, GMAIL);

        Activity gmail = AppDriver.next(screen);
        assertTrue(gmail instanceof GmailApi);
        // GmailApi starts a chooser whose EXTRA_INTENT carries the actual send intent, which is
        // unwrapped here.
        Intent chooser = shadowOf(gmail).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("DailyExpenses -> database.sqlite", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        File file = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attachment is a copy in the temp subfolder, not the device backup, and it still
        // holds the three movements.
        assertEquals(new File(folder, "temp/database.sqlite"), file);
        assertEquals(3, movementsIn(file));
    }

    @Test
    public void resetTheDatabase() throws Exception {
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        AppDriver.click(screen, R.id.buttonReset);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);
        // Reset ends with toast message_toast_04; waiting for it keeps the checks from reading the
        // tables before the reset completes.
        AppDriver.waitUntil(() -> func.getstr(R.string.message_toast_04).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(db.isEmpty("table_movements"));
        // Movements are cleared, but three accounts and some categories remain.
        assertEquals(3, db.getListAccounts().size());
        assertFalse(db.isEmpty("table_categories"));
    }

    @Test
    public void detailsAndTestDataOnAnEmptyDatabase() throws Exception {
        // Home is opened without movements, which test mode requires (see
        // testDataIsRefusedWhenThereAreMovements).
        Activity screen = openDatabaseScreen(AppDriver.openHome());
        AppDriver.click(screen, R.id.buttonDetails);
        Dialog details = AppDriver.latestDialog();
        // Row 1 of the details holds the movement count, as the final check confirms once test
        // data exists.
        assertEquals("0", text(details, R.id.database_row_1));
        assertEquals("3", text(details, R.id.database_row_5));
        assertEquals("20", text(details, R.id.database_col_1));
        assertEquals(func.getstr(R.string.database_version) + " 1", text(details, R.id.textVersion));

        // Three taps on the version label are the hidden gesture that asks to activate test mode.
        for (int tap = 0; tap < 3; tap++) {
            AppDriver.click(details, R.id.textVersion);
        }
        assertEquals("Activate test mode?", text(AppDriver.latestDialog(), R.id.textBody));
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);
        AppDriver.waitUntil(() -> func.getstr(R.string.message_toast_01).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(db.getCount("table_movements", "rows") > 100);
        // Cada movimiento de prueba una sola vez
        Cursor copies = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM table_movements"
                + " GROUP BY account, category, amount, sign, date, time, detail HAVING COUNT(*) > 1", null);
        // Rows that agree on account, category, amount, sign, date, time and detail share a group,
        // so any group returned means a movement written twice.
        assertEquals(0, copies.getCount());
        copies.close();
        AppDriver.click(screen, R.id.buttonDetails);
        // Reopening the details shows the new count, so the dialog reads the table each time it
        // opens.
        assertEquals(String.valueOf(db.getCount("table_movements", "rows")), text(AppDriver.latestDialog(), R.id.database_row_1));
    }

    // Reglas: periodos de la copia automática, las 8 más nuevas, licencia del correo, datos de prueba

    @Test
    public void eachPeriodBacksUpOnlyWhenItsMarkIsOld() {
        ActivityMain main = openHomeWithMovements();
        BackupManager manager = new BackupManager(main);
        // This is the same name as in automaticBackupOnTheDeviceShowsItsDate, here cut by position
        // from day/month/year.
        File file = new File(folder, "database-" + today.substring(6) + "-" + today.substring(3, 5) + "-" + today.substring(0, 2) + ".sqlite");
        int week = func.getWeekNumber(today);
        int month = func.getMonthNumber(today);
        // Each case lists period, daily mark, weekly mark, monthly mark and whether a file is
        // expected. Period 0 never backs up. Period 1 backs up with an empty mark, not with today.
        // Periods 2 and 3 skip when their mark equals this week or month and back up when it is
        // one ahead.
        Object[][] cases = {
                {0, "", 0, 0, false}, {1, today, 0, 0, false}, {1, "", week, month, true},
                {2, "", week, 0, false}, {2, today, week + 1, month, true},
                {3, "", 0, month, false}, {3, today, week, month + 1, true}};
        for (Object[] c : cases) {
            // Deleting the file first means each case's result comes only from its own call.
            file.delete();
            preferences.edit().putInt("backup_period", (int) c[0]).putString("automatic_backup_daily", (String) c[1])
                    .putInt("automatic_backup_weekly", (int) c[2]).putInt("automatic_backup_monthly", (int) c[3]).commit();
            manager.createAutomaticBackup();
            // Arrays.toString(c) names the failing case.
            assertEquals(Arrays.toString(c), c[4], file.exists());
        }
        // The last case started with month + 1, so the backup rewrote the monthly mark to the
        // current month.
        assertEquals(month, preferences.getInt("automatic_backup_monthly", 0));
    }

    @Test
    public void openingTheAppKeepsTheEightNewestFiles() throws Exception {
        // mkdirs must create the folder, so the folder must not exist when the test starts.
        assertTrue(folder.mkdirs());
        // Ten empty files for days 1 to 10, each modified 86400000 ms (one day) later than the one
        // before, so modification order matches name order.
        for (int day = 1; day <= 10; day++) {
            File file = new File(folder, "database-2020-01-" + func.doubleDigit(day) + ".sqlite");
            assertTrue(file.createNewFile());
            assertTrue(file.setLastModified(1577836800000L + day * 86400000L));
        }
        AppDriver.openHome();
        // Waiting for the temp subfolder gives Home's startup file work time to finish before the
        // files are counted.
        AppDriver.waitUntil(() -> new File(folder, "temp").exists());

        String[] left = folder.list((dir, name) -> name.endsWith(".sqlite"));
        Arrays.sort(left);
        assertEquals(8, left.length);
        // The two oldest, days 01 and 02, are removed; the eight from 03 up remain.
        assertEquals("database-2020-01-03.sqlite", left[0]);
    }

    @Test
    public void homeStopsOfferingOnceToldNotTo() {
        openDatabaseScreen(openHomeWithMovements());
        db.reset(true);
        AppDriver.openHome();
        Dialog offer = AppDriver.latestDialog();
        // Ticking don't-show and then cancelling must stop all later offers and leave the
        // movements empty.
        offer.findViewById(R.id.checkDontShow).performClick();
        AppDriver.click(offer, R.id.buttonCancel);

        AppDriver.openHome();
        // No new dialog appears: the newest dialog is still the cancelled one.
        assertSame(offer, AppDriver.latestDialog());
        assertTrue(db.isEmpty("table_movements"));
    }

    @Test
    public void aStringBackupIsListedButNotRestored() throws Exception {
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        // An empty file with the .string extension is listed next to the automatic backup.
        assertTrue(new File(folder, "database.string").createNewFile());
        ListView list = searchOnDevice(screen);
        // The row is found by name because the test does not fix the order of the two files.
        int row = name(list, 0).equals("database.string") ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppDriver.idle();
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);

        // Restoring it fails with message_attention_04, and the three movements stay.
        assertEquals(func.getstr(R.string.message_attention_04), text(AppDriver.latestDialog(), R.id.textLine1));
        assertEquals(3, db.getCount("table_movements", "rows"));
    }

    @Test
    public void mailingTheBackupNeedsTheLicence() {
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        // holdLicence is not called, so the benefits dialog appears and no temp copy is made.
        backup(screen, R.id.buttonCreate, GMAIL);

        assertTrue(AppDriver.latestDialog().findViewById(R.id.textBenefits) != null);
        assertFalse(new File(folder, "temp/database.sqlite").exists());
    }

    @Test
    public void testDataIsRefusedWhenThereAreMovements() {
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        AppDriver.click(screen, R.id.buttonDetails);
        Dialog details = AppDriver.latestDialog();
        for (int tap = 0; tap < 3; tap++) {
            AppDriver.click(details, R.id.textVersion);
        }

        // With movements present, the gesture gives message_attention_20 instead of the question,
        // and nothing is added.
        assertEquals(func.getstr(R.string.message_attention_20), text(AppDriver.latestDialog(), R.id.textLine1));
        assertEquals(3, db.getCount("table_movements", "rows"));
    }
}
