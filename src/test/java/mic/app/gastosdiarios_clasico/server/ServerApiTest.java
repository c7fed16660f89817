/*
 * Backs up the seeded database to a local backup server, then drives ServerApi's upload, list,
 * restore and delete screens against it and checks both the dialogs and the database. setUp points
 * the url_server_api preference at the server and signs an account in. open() launches ServerApi
 * with an action and answers the sign-in screen it starts. upload() is the first step of all three
 * tests. rows() snapshots the tables so a restore can be compared with what was uploaded, and
 * listOfBackups() finds the backup list in the newest dialog.
 */
package mic.app.gastosdiarios_clasico.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.AppDriver;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import standins.BackupServer;

import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Server backups against the backup stand-in (stubs/servers): ServerApi opened with the extra
 * FragmentDatabase passes ("server_action" 0 = upload, 2 = list), the account signed in through the
 * Google Sign-In stand-in, then its dialogs driven as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private Context context;
    private Database db;
    private BackupServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // start is given port 0, and the URL the server reports is committed below, so the app
        // reaches this instance and not a fixed address.
        server = BackupServer.start(0);
        // commit() writes synchronously, so the preference is in place before ServerApi reads it.
        context.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putString("url_server_api", server.getUrl()).commit();
        // ServerApi finds this account already signed in; tearDown clears it so it does not carry
        // over to the next test.
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("user@mail.example"));
        // Seeds one account, one category and two movements, which rows() turns into 1 + 1 + 2 = 4
        // lines.
        db = new Database(context);
        db.createCurrencies();
        db.setISOCode("USD");
        db.writeAccount(0, "Cash", "", 50, "+", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, true);
        db.writeCategory(0, "Cash", "Food", "food", "-", false);
        db.writeMovement(0, "Cash", "Food", "12.5", "-", "lunch", "05/03/2024", "13:30:00", "", "", true, false);
        db.writeMovement(0, "Cash", "Salary", "1000", "+", "", "01/03/2024", "09:00:00", "", "", true, false);
    }

    @After
    public void tearDown() {
        GoogleSignIn.setSignedInAccount(null);
        server.stop();
        db.close();
    }

    // Abre ServerApi como FragmentDatabase.server(action) y acepta el inicio de sesión de Google
    private ServerApi open(int action) {
        // setup() takes the activity through create, start and resume, so its sign-in activity has
        // already been started when the next lines look for it.
        ServerApi activity = Robolectric.buildActivity(ServerApi.class,
                new Intent(context, ServerApi.class).putExtra("server_action", action)).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Replies RESULT_OK to that started activity, as a completed sign-in would.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        return activity;
    }

    // Volley y las tareas contestan en el hilo principal

    private ListView listOfBackups() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null until a dialog has been shown, and also when the newest dialog has no listBackups
        // view, such as a confirmation dialog, so callers poll it.
        return dialog == null ? null : dialog.findViewById(R.id.listBackups);
    }

    /**
     * Selects explicit columns without _id, so a restored database can equal the original even if
     * row ids differ; movements are sorted by date_idx to fix their order.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (String sql : new String[]{"SELECT account, detail, initial_balance, sign, iso_code, rate FROM table_accounts",
                "SELECT account, category, icon, sign FROM table_categories",
                "SELECT account, category, amount, sign, detail, date, time, confirmed, transfer, iso_code, date_idx FROM table_movements ORDER BY date_idx"}) {
            Cursor cursor = db.getCursor(sql);
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(cursor.getString(i)).append('|');
                rows.add(row.toString());
            }
            cursor.close();
        }
        return rows;
    }

    private void upload() throws InterruptedException {
        TextView message = open(ServerApi.UPLOAD_FILE).findViewById(R.id.textMessage);
        // Waits for the saved-backup message, so the next step starts only after ServerApi has
        // reported the upload as saved.
        AppDriver.waitUntil(() -> message.getText().toString().equals(context.getString(R.string.message_saved_backup)));
    }

    @Test
    public void backupUploadedListedAndRestoredIntoAnEmptiedDatabase() throws Exception {
        List<String> before = rows();
        upload();
        // Emptying the tables and asserting it means any rows found later can only come from the
        // restored backup.
        db.reset(false);
        assertTrue(rows().isEmpty());

        open(ServerApi.GET_FILE_LIST);
        AppDriver.waitUntil(() -> listOfBackups() != null && listOfBackups().getCount() == 1);
        // The row click opens a confirmation dialog, and its OK button starts the restore.
        listOfBackups().performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // The tables are read back only after this information message appears.
        AppDriver.waitUntil(() -> text(ShadowDialog.getLatestDialog(), R.id.textLine1).equals(context.getString(R.string.message_information_02)));

        // Guards against a vacuous pass: two empty snapshots would also be equal.
        assertEquals(4, before.size());
        assertEquals(before, rows());
    }

    // Un servidor que no conoce la llamada de borrado contesta success=false: nada se da por borrado
    @Test
    public void refusedDeleteKeepsTheListAndShowsTheServerMessage() throws Exception {
        upload();
        ServerApi activity = open(ServerApi.GET_FILE_LIST);
        AppDriver.waitUntil(() -> listOfBackups() != null);
        ListView list = listOfBackups();
        // Changed only after the list has loaded, so listing used the real URL and only the delete
        // request gets the prefix; this relies on the preference being read at request time.
        context.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putString("url_server_api", server.getUrl() + "old_").commit();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteAll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // The rejection names the call as the prefix plus delete_backups, which shows the call
        // name is appended to the configured URL.
        AppDriver.waitUntil(() -> text(ShadowDialog.getLatestDialog(), R.id.textMessage).equals("Unknown apicall: old_delete_backups"));
        // A refused delete keeps the screen open and the list unchanged, unlike the accepted
        // delete in the next test.
        assertFalse(activity.isFinishing());
        assertEquals(1, list.getCount());
    }

    // Otra pantalla borra las copias mientras esta las muestra: el servidor contesta success=false
    @Test
    public void restoreOfADeletedBackupShowsTheServerMessage() throws Exception {
        upload();
        open(ServerApi.GET_FILE_LIST);
        AppDriver.waitUntil(() -> listOfBackups() != null);
        // Kept so that this first screen's list, which goes stale, can still be clicked after the
        // second screen deletes everything.
        ListView firstList = listOfBackups();

        ServerApi second = open(ServerApi.GET_FILE_LIST);
        // A list different from the first one belongs to the second screen's dialog, now the
        // newest.
        AppDriver.waitUntil(() -> listOfBackups() != null && listOfBackups() != firstList);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteAll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // Waiting for the second screen to finish ensures the delete has completed before the
        // first screen tries to restore.
        AppDriver.waitUntil(second::isFinishing);

        firstList.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        AppDriver.waitUntil(() -> text(ShadowDialog.getLatestDialog(), R.id.textMessage).equals("Backup not found"));
        // The failed restore leaves the 4 seeded rows untouched.
        assertEquals(4, rows().size());
    }
}
