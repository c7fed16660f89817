/*
 * Robolectric tests check that a JSON backup made by CreateBackupJSON and read back by
 * RestoreBackupJSON rebuilds the database. Each test seeds a Database, snapshots its tables with
 * rows(), builds the backup, empties the database, restores it, and compares a new snapshot with
 * the expected one. The restore's AsyncTask runs synchronously and the main looper is idled, so
 * its rows and closing dialog exist before the assertions run.
 */
package mic.app.gastosdiarios_clasico.server;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server backup: the "content" made by CreateBackupJSON, read back by RestoreBackupJSON into an
 * emptied database, gives the same rows.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJSONTest {

    /**
     * Each entry pairs a table name with the columns to compare. _id is left out, so restored rows
     * with new ids still match as long as their order holds. The indices 0, 2 and 4 used later
     * mean accounts, movements and automatics.
     */
    private static final String[][] TABLES = {
            {"table_accounts", "account, detail, initial_balance, sign, iso_code, rate, icon, income, expense, balance, "
                    + "negative_max, positive_max, value_type, include_total, selected"},
            {"table_categories", "account, category, icon, sign"},
            {"table_movements", "account, category, amount, sign, detail, date, time, picture, code, confirmed, "
                    + "transfer, iso_code, date_idx, day, week, fortnight, month, year"},
            {"table_budgets", "account, category, period, amount, budget, initial_date, final_date"},
            {"table_automatics", "period, repeat, each, enabled, account, category, amount, sign, detail, code, "
                    + "initial_date, next_date, counter"},
            {"table_cardviews", "id_card, name, period, sign, show, number"},
            {"table_preferences", "key, value"}};

    /**
     * Set by each test before it calls rows(), which reads from it.
     */
    private Database database;

    @Test
    public void restoreReadsBackTheBackup() throws Exception {
        // The activity supplies the Context for Database and the string resources for category
        // names and dialog text.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        database = new Database(activity);
        database.createCurrencies();
        database.setISOCode("EUR");
        String cash = activity.getString(R.string.cash);
        database.createCategories(cash);
        database.createAccounts(true);
        database.createBudgets();
        database.createCardviews();
        database.createAutomatics();
        // A written preference gives table_preferences a row of its own to carry through the
        // backup.
        database.writePreference(0, "currency_format", "1");
        database.writeBudget(0, cash, "Food", 3, 12.5, 200, "01/02/2024", "29/02/2024", false);
        database.writeMovement(0, cash, "Food", "12.5", "-", "lunch", "03/02/2024", "13:05:00", "", "A1", true, false);
        database.writeMovement(0, cash, activity.getString(R.string.transfer), "40", "-", "", "04/02/2024",
                "09:00:00", "", "", true, true);
        // Cuenta que ya no existe: va a backup_extras
        database.writeMovement(0, "Old wallet", "Gifts", "7", "+", "", "05/01/2024", "08:30:00", "", "", false, false);
        // Taken after every write, so the restore must bring back all three movements, including
        // the one whose account is missing.
        List<List<String>> before = rows();

        JSONArray content = new CreateBackupJSON(activity, "7").createBackup();
        // Both resets are needed to empty the preferences as well; the assertion below makes sure
        // a passing comparison cannot come from rows left behind.
        database.reset(false);
        database.resetTable("table_preferences");
        assertTrue(database.isEmpty("table_movements") && database.isEmpty("table_accounts"));

        // Running AsyncTask bodies on the calling thread, then idling the main looper, completes
        // the background work and the posted result handling before checking.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new RestoreBackupJSON(activity, new JSONObject().put("content", content)).execute();
        shadowOf(Looper.getMainLooper()).idle();

        // Equal nested lists require the same tables in order, the same row counts, the same row
        // order and the same column strings.
        assertEquals(before, rows());
        assertEquals("EUR", database.getISOCode());
        // Sin errores: el diálogo final es el de información
        assertEquals(activity.getString(R.string.message_information_02),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
    }

    // Una cuenta, una operación y un movimiento sin "detail": solo sus tablas quedan vacías
    @Test
    public void aRecordMissingAFieldLosesOnlyItsTable() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        database = new Database(activity);
        database.createCurrencies();
        String cash = activity.getString(R.string.cash);
        database.createCategories(cash);
        database.createAccounts(true);
        database.createBudgets();
        database.createCardviews();
        database.createAutomatics();
        database.writePreference(0, "currency_format", "1");
        database.writeMovement(0, cash, "Food", "12.5", "-", "lunch", "03/02/2024", "13:05:00", "", "A1", true, false);
        List<List<String>> expected = rows();
        JSONArray content = new CreateBackupJSON(activity, "7").createBackup();
        // Each backup entry has a "table" name and a "records" array; only the first record of the
        // three matched tables loses its "detail" key.
        for (int i = 0; i < content.length(); i++) {
            JSONObject table = content.getJSONObject(i);
            if (table.getString("table").matches("backup_(accounts|automatics|movements)")) {
                table.getJSONArray("records").getJSONObject(0).remove("detail");
            }
        }
        database.reset(false);
        database.resetTable("table_preferences");

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new RestoreBackupJSON(activity, new JSONObject().put("content", content)).execute();
        shadowOf(Looper.getMainLooper()).idle();

        // The tables damaged above are expected to come back empty, while every other table keeps
        // its snapshot.
        for (int table : new int[]{0, 2, 4}) expected.set(table, new ArrayList<>());
        assertEquals(expected, rows());
        // A restore with failures shows an attention dialog instead of the information one.
        assertEquals(activity.getString(R.string.message_attention_04),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
    }

    /**
     * Builds one list per TABLES entry, each row its columns joined with a trailing '|'. For
     * example, account 0 and category "Food" give "0|Food|". A null column appears as "null",
     * because StringBuilder appends null that way.
     */
    private List<List<String>> rows() {
        List<List<String>> tables = new ArrayList<>();
        for (String[] table : TABLES) {
            List<String> rows = new ArrayList<>();
            Cursor cursor = database.getCursor("SELECT " + table[1] + " FROM " + table[0] + " ORDER BY _id");
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(cursor.getString(i)).append('|');
                rows.add(row.toString());
            }
            // Closed after each table, so only one cursor is open at a time.
            cursor.close();
            tables.add(rows);
        }
        return tables;
    }
}
