/*
 * Drives the app under Robolectric against local Dropbox and Drive servers, whose addresses setUp
 * writes into the app's preferences so that the app's cloud calls and the test's own clients reach
 * them. Each test opens Home through AppDriver, usually writes two movements, and walks screens
 * and dialogs by clicking views and tapping list rows. It then waits for a dialog text or a
 * preference and checks the server's files or the table after a restore. The helpers share the
 * database, the Function helper and both servers. The sign-in helpers read the next started
 * activity, so they must run right after the step that starts the login or Drive screen.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.AppDriver;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.dropbox.ActivityLogin;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Function;
import standins.DriveServer;
import standins.DropboxServer;

import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs against the Dropbox and Drive stand-ins (stubs/servers): backups made and
 * restored from the database screen, the automatic backup, the Dropbox link and its lost token, and
 * exports sent to both services.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * Positions of Drive and Dropbox in the database screen's lists of destinations; the share
     * dialog orders them the other way round, so send is called with literal numbers instead.
     */
    private static final int DRIVE = 2;
    private static final int DROPBOX = 3;

    /**
     * New servers for each test, stopped in tearDown.
     */
    private DropboxServer dropbox;
    private DriveServer drive;
    private Database db;
    private Function func;
    /**
     * The temp folder under DailyExpenses, where an export is written before it is sent; the
     * export test compares each upload with the copy left here.
     */
    private File temp;

    @Before
    public void setUp() throws Exception {
        dropbox = DropboxServer.start(0);
        drive = DriveServer.start(0);
        func = new Function(AppDriver.context());
        // Points the app at the local servers; commit writes synchronously, so the values are
        // stored before the first screen reads them.
        func.getSharedPreferences().edit().putString("url_dropbox", dropbox.getHost())
                .putString("url_drive", drive.getUrl()).commit();
        // A signed-in Google account and a token issued by the Drive server let the Drive flow
        // find a credential without a real sign-in.
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("user@mail.example"));
        GoogleAccountCredential.setToken(drive.issueToken());
        db = new Database(AppDriver.context());
        temp = new File(Environment.getExternalStorageDirectory(), "DailyExpenses/temp");
        // Grants the licence that sending to a service asks for.
        AppDriver.holdLicence();
    }

    @After
    public void tearDown() {
        // These are static, so unless they are cleared, one test's Dropbox result and Google
        // account would reach the next test's sign-in.
        AuthActivity.result = null;
        GoogleSignIn.setSignedInAccount(null);
        GoogleAccountCredential.setToken(null);
        dropbox.stop();
        drive.stop();
    }

    /**
     * Writes an expense of 12.5 and an income of 100 for today into the first account; their
     * times, 08:00 and 09:00, fix their order in movements().
     */
    private ActivityMain openHomeWithMovements() {
        ActivityMain main = AppDriver.openHome();
        String cash = db.getListAccounts().get(0);
        db.writeMovement(0, cash, "Food", "12.5", "-", "bread", func.getDate(), "08:00:00", "", "", true, false);
        db.writeMovement(0, cash, "Salary", "100", "+", "june", func.getDate(), "09:00:00", "", "", true, false);
        return main;
    }

    /** Taps a row of the settings list that Home's Settings button shows. */
    private static void settings(ActivityMain main, int position) {
        ListView settings = main.findViewById(R.id.listSettings);
        // getView with a null convertView builds a row from the adapter, which performItemClick
        // needs even when no row is laid out.
        settings.performItemClick(settings.getAdapter().getView(position, null, settings), position, position);
        AppDriver.idle();
    }

    private static Activity openDatabaseScreen(ActivityMain main) {
        AppDriver.click(main, R.id.buttonSettings);
        // Row 8 of the settings list opens the database screen.
        settings(main, 8);
        Activity screen = AppDriver.next(main);
        assertTrue(screen instanceof ActivityDatabase);
        return screen;
    }

    private static void pick(int listId, int position) {
        // Always uses the latest dialog, so call it only after the dialog holding the list has
        // opened.
        ListView list = AppDriver.latestDialog().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle();
    }

    /** Create or Search on the database screen, then a destination of the chooser. */
    private static void backup(Activity screen, int button, int destination) {
        AppDriver.idle(3); // los botones vuelven 3 s después de una acción remota
        AppDriver.click(screen, button);
        pick(R.id.listBackups, destination);
    }

    private List<String> movements() {
        List<String> rows = new ArrayList<>();
        // Ordered by time so that lists taken before and after a restore compare row by row; each
        // row joins seven columns with '|', for example account|Food|12.5|-|bread|date|08:00:00.
        Cursor cursor = db.getCursor("SELECT account, category, amount, sign, detail, date, time FROM table_movements ORDER BY time");
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getDouble(2) + "|" + cursor.getString(3)
                    + "|" + cursor.getString(4) + "|" + cursor.getString(5) + "|" + cursor.getString(6));
        }
        cursor.close();
        return rows;
    }

    /** Dropbox's sign-in page answers AuthActivity with a token of the service; the login screen resumes. */
    private void signInToDropbox(Activity from) {
        // Builds the login screen from the intent the previous click started, and then expects
        // that screen to start AuthActivity.
        ActivityController<ActivityLogin> login = Robolectric.buildActivity(ActivityLogin.class,
                shadowOf(from).getNextStartedActivity()).setup();
        assertEquals(AuthActivity.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
        // The issued token travels in ACCESS_SECRET; pausing and resuming the login screen hands
        // it this result.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", dropbox.issueToken()).putExtra("UID", "1001");
        login.pause().resume();
        AppDriver.idle();
    }

    /** The Drive screen the app opened, with the Google account chosen on the sign-in screen. */
    private static Activity signInToDrive(Activity from) {
        Activity screen = AppDriver.next(from);
        // Answers the sign-in activity that the Drive screen started with RESULT_OK; the account
        // is the one set in setUp.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        return screen;
    }

    /** Reset on the database screen. */
    private void emptyTheDatabase(Activity screen) throws InterruptedException {
        AppDriver.idle(3);
        AppDriver.click(screen, R.id.buttonReset);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);
        // Polls because the reset finishes after the click returns.
        AppDriver.waitUntil(() -> movements().isEmpty());
    }

    /** Waits for the service's list of backups, taps its only row and returns the download's dialog. */
    private static Dialog pickTheOnlyBackup() throws InterruptedException {
        // The list of backups is recognised by its Delete all button; waiting is needed because
        // the rows come from the server.
        AppDriver.waitUntil(() -> AppDriver.latestDialog().findViewById(R.id.buttonDeleteAll) != null);
        ListView list = AppDriver.latestDialog().findViewById(R.id.listBackups);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return AppDriver.latestDialog();
    }

    /** Waits for the download to ask before restoring, and says yes. */
    private static void confirmRestore() throws InterruptedException {
        // The confirmation is recognised by its Cancel button.
        AppDriver.waitUntil(() -> AppDriver.latestDialog().findViewById(R.id.buttonCancel) != null);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);
    }

    /** In the open share dialog: the format (0 XLS, 1 CSV), the destination (2 Dropbox, 3 Drive), Send. */
    private static String send(int format, int destination) {
        Dialog share = AppDriver.latestDialog();
        AppDriver.click(share, R.id.spinnerFormat);
        pick(R.id.listView, format);
        AppDriver.click(share, R.id.spinnerSendTo);
        pick(R.id.listView, destination);
        // The proposed file name is read before Send, so that the caller can find the file under
        // it.
        String name = text(share, R.id.textFileName);
        AppDriver.click(share, R.id.buttonSend);
        return name;
    }

    /** The content of a file in the app's Drive folder, read with a Drive client of its own. */
    private byte[] driveContent(String name) throws Exception {
        Drive client = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), GoogleAccountCredential.usingOAuth2(null, null))
                .setRootUrl(drive.getUrl()).setApplicationName("test").build();
        // Takes the first folder that the listing returns.
        String folder = client.files().list().setQ("mimeType='application/vnd.google-apps.folder'").execute().getFiles().get(0).getId();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Every file with a matching name is downloaded into the same stream: one match gives that
        // file's bytes, and no match gives an empty array.
        for (com.google.api.services.drive.model.File file : client.files().list().setQ("'" + folder + "' in parents").execute().getFiles()) {
            if (file.getName().equals(name)) client.files().get(file.getId()).executeMediaAndDownloadTo(content);
        }
        return content.toByteArray();
    }

    private DbxClientV2 dropboxClient() {
        // Points all four host roles of the Dropbox client at the local server.
        DbxHost host = new DbxHost(dropbox.getHost(), dropbox.getHost(), dropbox.getHost(), dropbox.getHost());
        return new DbxClientV2(new DbxRequestConfig("test"), dropbox.issueToken(), host);
    }

    private List<String> dropboxFiles() throws Exception {
        List<String> names = new ArrayList<>();
        // DailyExpenses is the folder where the app puts its backups and exports.
        for (Metadata entry : dropboxClient().files().listFolder("/DailyExpenses").getEntries()) names.add(entry.getName());
        return names;
    }

    @Test
    public void backupLinkedToDropboxAndRestoredIntoAnEmptiedDatabase() throws Exception {
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        List<String> before = movements();
        backup(screen, R.id.buttonCreate, DROPBOX);
        signInToDropbox(screen);
        // The upload is done once the message reads the uploaded text, a blank line, then the file
        // name.
        AppDriver.waitUntil(() -> text(AppDriver.latestDialog(), R.id.textMessage).equals(func.getstr(R.string.message_file_uploaded) + "\n\ndatabase.sqlite"));
        assertTrue(dropboxFiles().contains("database.sqlite"));

        emptyTheDatabase(screen);
        backup(screen, R.id.buttonSearch, DROPBOX);
        Dialog download = pickTheOnlyBackup();
        confirmRestore();

        // For Dropbox, the restore's message replaces the text of the download dialog that was
        // opened.
        assertEquals(func.getstr(R.string.message_information_02), text(download, R.id.textMessage));
        // Makes sure the equality below is not between two empty lists.
        assertEquals(2, before.size());
        assertEquals(before, movements());
    }

    @Test
    public void backupUploadedToDriveAndRestoredIntoAnEmptiedDatabase() throws Exception {
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        // Each round adds a Rent movement (30, then 45) and uploads again; the restore must bring
        // back all four rows (2 seeded plus 2 Rent), so the copy kept is the second one.
        for (String amount : new String[]{"30", "45"}) {
            // La segunda copia reemplaza a la primera (files.update)
            db.writeMovement(0, db.getListAccounts().get(0), "Rent", amount, "-", "", func.getDate(), "10:00:00", "", "", true, false);
            backup(screen, R.id.buttonCreate, DRIVE);
            // Each upload goes through its own Drive screen.
            Activity upload = signInToDrive(screen);
            AppDriver.waitUntil(() -> text(upload, R.id.textMessage).equals(func.getstr(R.string.message_file_uploaded)));
            assertEquals("database.sqlite", text(upload, R.id.textFileName));
        }
        List<String> before = movements();

        emptyTheDatabase(screen);
        backup(screen, R.id.buttonSearch, DRIVE);
        signInToDrive(screen);
        // pickTheOnlyBackup asserts a single row, which shows that the second upload replaced the
        // first rather than adding a file.
        pickTheOnlyBackup();
        confirmRestore();

        assertEquals(func.getstr(R.string.message_information_02), text(AppDriver.latestDialog(), R.id.textLine1));
        assertEquals(4, before.size());
        assertEquals(before, movements());
    }

    @Test
    public void automaticBackupToDropboxKeepsTheEightNewest() throws Exception {
        DbxClientV2 client = dropboxClient();
        // Nine dated backups, 01 to 09, exist before today's; with today's upload there are ten,
        // and keeping eight must drop 01 and 02 while 03 stays.
        for (int day = 1; day <= 9; day++) {
            client.files().uploadBuilder("/DailyExpenses/database-2020-01-0" + day + ".sqlite").uploadAndFinish(new ByteArrayInputStream(new byte[]{1}));
        }
        ActivityMain main = openHomeWithMovements();
        AppDriver.click(main, R.id.buttonSettings);
        // Row 10 of settings holds the automatic backup option; enabling it starts the Dropbox
        // link.
        settings(main, 10);
        AppDriver.click(AppDriver.latestDialog(), R.id.radioEnabled);
        signInToDropbox(main);

        // On the database screen the connection is set to row 1 and the destination to Dropbox;
        // the test then reopens the screen from settings and waits for the backup.
        settings(main, 8);
        Activity screen = AppDriver.next(main);
        AppDriver.click(screen, R.id.spinnerConnection);
        pick(R.id.listView, 1);
        AppDriver.click(screen, R.id.spinnerSendTo);
        pick(R.id.listView, DROPBOX);
        settings(main, 8);
        AppDriver.next(main);

        // getDate gives day/month/year, and the three parts are reversed into year-month-day for
        // the file name.
        String[] date = func.getDate().split("/");
        String today = "database-" + date[2] + "-" + date[1] + "-" + date[0] + ".sqlite";
        // The Dropbox label in last_backup_place marks the automatic backup as done.
        AppDriver.waitUntil(() -> func.getSharedPreferences().getString("last_backup_place", "").equals(func.getstr(R.string.database_dropbox)));
        // El resultado queda a la vista hasta que se toca Cerrar
        Dialog upload = AppDriver.latestDialog();
        assertTrue(upload.isShowing());
        assertEquals(func.getstr(R.string.message_file_uploaded) + "\n\n" + today, text(upload, R.id.textMessage));
        AppDriver.click(upload, R.id.buttonClose);
        assertFalse(upload.isShowing());
        List<String> kept = dropboxFiles();
        // The message carries the list, so a failure shows which files were left.
        assertEquals(kept.toString(), 8, kept.size());
        assertTrue(kept.toString(), kept.contains(today) && kept.contains("database-2020-01-03.sqlite"));
    }

    @Test
    public void backupListsOfDropboxAndDriveLeaveOutTheOldAutomaticOnesTheyDelete() throws Exception {
        // A stored token together with a dropbox flag of 1 counts as an existing link, so no login
        // screen opens.
        func.getSharedPreferences().edit().putString("ACCESS_KEY", dropbox.issueToken()).putInt("dropbox", 1).commit();
        Drive client = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), GoogleAccountCredential.usingOAuth2(null, null))
                .setRootUrl(drive.getUrl()).setApplicationName("test").build();
        // Both services get a DailyExpenses folder with nine dated backups, and each list must
        // show eight.
        String folder = client.files().create(new com.google.api.services.drive.model.File().setName("DailyExpenses")
                .setMimeType("application/vnd.google-apps.folder")).execute().getId();
        for (int day = 1; day <= 9; day++) {
            String name = "database-2020-01-0" + day + ".sqlite";
            dropboxClient().files().uploadBuilder("/DailyExpenses/" + name).uploadAndFinish(new ByteArrayInputStream(new byte[]{1}));
            client.files().create(new com.google.api.services.drive.model.File().setName(name).setMimeType("text/plain")
                    .setParents(Collections.singletonList(folder))).execute();
        }
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        for (int destination : new int[]{DROPBOX, DRIVE}) {
            // Remembers the dialog already open, so that when Drive is checked the wait does not
            // accept the Dropbox list again.
            Dialog before = AppDriver.latestDialog();
            backup(screen, R.id.buttonSearch, destination);
            if (destination == DRIVE) signInToDrive(screen);
            AppDriver.waitUntil(() -> AppDriver.latestDialog() != before && AppDriver.latestDialog().findViewById(R.id.buttonDeleteAll) != null);
            assertEquals(8, ((ListView) AppDriver.latestDialog().findViewById(R.id.listBackups)).getCount());
        }
    }

    @Test
    public void malformedDropboxTokenIsClearedAndTheLinkAskedAgain() throws Exception {
        // A stored token that the server rejects as malformed.
        func.getSharedPreferences().edit().putString("ACCESS_KEY", "old token").putInt("dropbox", 1).commit();
        Activity screen = openDatabaseScreen(openHomeWithMovements());
        backup(screen, R.id.buttonCreate, DROPBOX);
        AppDriver.waitUntil(() -> text(AppDriver.latestDialog(), R.id.textMessage).startsWith(func.getstr(R.string.message_dropbox_04)));
        assertTrue(text(AppDriver.latestDialog(), R.id.textMessage).contains("token is malformed"));
        // After that error the key is gone and the flag reads 0; the next backup therefore starts
        // ActivityLogin again.
        assertFalse(func.getSharedPreferences().contains("ACCESS_KEY"));
        assertEquals(0, func.getSharedPreferences().getInt("dropbox", 1));

        AppDriver.click(AppDriver.latestDialog(), R.id.buttonClose);
        backup(screen, R.id.buttonCreate, DROPBOX);
        assertEquals(ActivityLogin.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exportsSentToDropboxAndToDrive() throws Exception {
        func.getSharedPreferences().edit().putString("ACCESS_KEY", dropbox.issueToken()).putInt("dropbox", 1).commit();
        ActivityMain main = openHomeWithMovements();
        AppDriver.click(main, R.id.buttonMovementList);
        AppDriver.click(main, R.id.imageShare);
        // In the share dialog, 2 is Dropbox and 3 is Drive.
        String xls = send(0, 2);
        AppDriver.waitUntil(() -> text(AppDriver.latestDialog(), R.id.textMessage).equals(func.getstr(R.string.message_file_uploaded) + "\n\n" + xls));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        dropboxClient().files().download("/DailyExpenses/" + xls).download(sent);
        // The uploaded bytes must equal the copy left in the temp folder.
        assertArrayEquals(Files.readAllBytes(new File(temp, xls).toPath()), sent.toByteArray());

        AppDriver.click(main, R.id.imageShare);
        String csv = send(1, 3);
        Activity upload = signInToDrive(main);
        AppDriver.waitUntil(() -> text(upload, R.id.textMessage).equals(func.getstr(R.string.message_file_uploaded)));
        assertEquals(csv, text(upload, R.id.textFileName));
        assertTrue(csv.endsWith(".csv"));
        // Compares the bytes of the CSV read back from Drive with the local temp copy.
        assertArrayEquals(Files.readAllBytes(new File(temp, csv).toPath()), driveContent(csv));
    }
}
