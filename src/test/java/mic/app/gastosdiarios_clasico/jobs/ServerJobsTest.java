/*
 * Drives whole user flows from Home against four local HTTP servers (exchange rates, backups,
 * stats and country) that each test starts and stops. setUp writes each server's URL into the
 * app's "store_values" preferences before any screen opens, so the app calls these servers. Tests
 * move through screens with the AppDriver helpers and then check three things: SQLite rows through
 * rows(), preferences, and what the stats server recorded. Network work finishes off the main
 * thread, so every check on its result polls with AppDriver.waitUntil.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import mic.app.gastosdiarios_clasico.AppDriver;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityAdIOS;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import standins.BackupServer;
import standins.CountryServer;
import standins.ExchangeServer;
import standins.StatsServer;

import static mic.app.gastosdiarios_clasico.AppDriver.click;
import static mic.app.gastosdiarios_clasico.AppDriver.context;
import static mic.app.gastosdiarios_clasico.AppDriver.holdLicence;
import static mic.app.gastosdiarios_clasico.AppDriver.idle;
import static mic.app.gastosdiarios_clasico.AppDriver.latestDialog;
import static mic.app.gastosdiarios_clasico.AppDriver.next;
import static mic.app.gastosdiarios_clasico.AppDriver.openHome;
import static mic.app.gastosdiarios_clasico.AppDriver.rows;
import static mic.app.gastosdiarios_clasico.AppDriver.str;
import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs against the server stand-ins (stubs/servers), started from Home: a
 * transfer between two currencies, the account rates, the server backups of the database screen,
 * the iOS banner and the country lookup at start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Row of the backup-destination list that opens the server flow; server() passes it as both
     * position and id.
     */
    private static final int SERVER = 1;

    /**
     * Written to directly so tests can add accounts and movements without going through the UI.
     */
    private Database db;
    private SharedPreferences preferences;
    private ExchangeServer exchange;
    private BackupServer backups;
    private StatsServer stats;
    private CountryServer country;

    @Before
    public void setUp() throws Exception {
        exchange = ExchangeServer.start(0);
        backups = BackupServer.start(0);
        stats = StatsServer.start(0);
        country = CountryServer.start(0);
        // The same preferences file the app reads its server URLs from, so values committed here
        // override its defaults.
        preferences = context().getSharedPreferences("store_values", Context.MODE_PRIVATE);
        // commit() rather than apply() so the URLs are on disk before openHome starts the app;
        // ports come from each server through getUrl, since start is given 0.
        preferences.edit().putString("url_exchange", exchange.getUrl()).putString("url_server_api", backups.getUrl())
                .putString("url_server_stats", stats.getUrl()).putString("url_country", country.getUrl()).commit();
        db = new Database(context());
    }

    @After
    public void tearDown() {
        // A signed-in Google account set by a test would otherwise still be returned by
        // GoogleSignIn in the next test of the JVM.
        GoogleSignIn.setSignedInAccount(null);
        exchange.stop();
        backups.stop();
        stats.stop();
        country.stop();
    }

    // ---- pantalla de cuentas

    /** Home with the licence, the app in USD and two foreign accounts, then the Accounts screen. */
    private ActivityMain openAccounts() {
        // The licence is held before Home opens, and the two accounts are written after, so they
        // exist when the balances screen first loads its list.
        holdLicence();
        ActivityMain home = openHome();
        // EUR and MXN accounts next to the app's USD currency make any transfer involving them go
        // through the converter.
        db.writeAccount(0, "Euros", "", 0, "+", "EUR", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        db.writeAccount(0, "Pesos", "", 0, "+", "MXN", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        click(home, R.id.buttonAccountBalances);
        return home;
    }

    @Test
    public void transferFromDollarsToEurosAtTheExchangeRate() throws Exception {
        ActivityMain home = openAccounts();
        click(home, R.id.buttonTransfer);
        Dialog transfer = latestDialog();
        choose(transfer, R.id.spinnerSource, str(R.string.cash));
        choose(transfer, R.id.spinnerTarget, "Euros");
        ((EditText) transfer.findViewById(R.id.editDetail)).setText("Trip");
        // The source, target and detail are filled, but OK stays disabled until an amount is
        // typed.
        assertFalse(transfer.findViewById(R.id.buttonOk).isEnabled());
        ((EditText) transfer.findViewById(R.id.editAmount)).setText("50");
        click(transfer, R.id.buttonOk);

        // A cross-currency transfer opens the converter dialog instead of saving straight away.
        Dialog converter = latestDialog();
        assertEquals("USD", text(converter, R.id.textSourceIsoCode));
        assertEquals("EUR", text(converter, R.id.textTargetIsoCode));
        // The converted amount is fetched from the exchange server and filled in later, so the
        // check waits for it.
        AppDriver.waitUntil(() -> !text(converter, R.id.editTargetAmount).isEmpty());
        // 50 USD gives 46 EUR, a rate of 0.92 that the rates test expects inverted as 1.08695652.
        assertEquals("46", text(converter, R.id.editTargetAmount));
        click(converter, R.id.buttonOk);

        // The detail stored on both movements is the typed text followed by the transfer wording,
        // source and target in parentheses.
        String detail = "Trip (" + str(R.string.transfer) + " " + str(R.string.account_text_05) + " " + str(R.string.cash)
                + " -> " + str(R.string.account_text_06) + " Euros)";
        // ORDER BY sign DESC puts '-' (0x2D) before '+' (0x2B), so the cash withdrawal row comes
        // first and the euro deposit second.
        assertEquals(str(R.string.cash) + "|50|-|USD|1|" + detail + "\nEuros|46|+|EUR|1|" + detail,
                rows("SELECT account, amount, sign, iso_code, transfer, detail FROM table_movements WHERE category=? ORDER BY sign DESC",
                        str(R.string.transfer)));
        assertFalse(transfer.isShowing());
        assertEquals(str(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        ListView accounts = home.findViewById(R.id.listAccounts);
        // The balances list refreshes asynchronously, so the check polls until the Euros row shows
        // the deposit.
        AppDriver.waitUntil(() -> balance(accounts, "Euros").equals("46.00"));
        assertEquals("-50.00", balance(accounts, str(R.string.cash)));
        // The three totals read -50.00, 46.00 and 0.00: the USD withdrawal and the EUR deposit are
        // not netted against each other.
        assertEquals("-50.00|46.00|0.00", text(home, R.id.textTotal1) + "|" + text(home, R.id.textTotal2) + "|" + text(home, R.id.textTotal3));
    }

    // Un importe que no es número no llega al conversor; un importe convertido vacío no se guarda
    @Test
    public void converterTakesOnlyANumberAndTheAmountTheUserLeaves() throws Exception {
        ActivityMain home = openAccounts();
        click(home, R.id.buttonTransfer);
        Dialog transfer = latestDialog();
        choose(transfer, R.id.spinnerSource, "Pesos");
        choose(transfer, R.id.spinnerTarget, "Euros");
        ((EditText) transfer.findViewById(R.id.editAmount)).setText(".");
        click(transfer, R.id.buttonOk);
        assertEquals(str(R.string.message_attention_46), text(latestDialog(), R.id.textLine2));
        click(latestDialog(), R.id.buttonOk);

        ((EditText) transfer.findViewById(R.id.editAmount)).setText("100");
        click(transfer, R.id.buttonOk);
        Dialog converter = latestDialog();
        AppDriver.waitUntil(() -> !text(converter, R.id.editTargetAmount).isEmpty());
        // 100 MXN becomes 5.411765 EUR, which is consistent with 17 MXN per USD and 0.92 EUR per
        // USD (100 × 0.92 / 17).
        assertEquals("5.411765", text(converter, R.id.editTargetAmount));
        EditText target = converter.findViewById(R.id.editTargetAmount);
        // Clearing the converted amount disables OK, so an empty amount cannot be saved.
        target.setText("");
        assertFalse(converter.findViewById(R.id.buttonOk).isEnabled());
        // The user's edited value, not the fetched conversion, is what gets stored.
        target.setText("5.5");
        click(converter, R.id.buttonOk);
        assertEquals("Pesos|100|-\nEuros|5.5|+", rows("SELECT account, amount, sign FROM table_movements ORDER BY sign DESC"));
    }

    @Test
    public void foreignAccountsTakeTheirRatesFromTheExchange() throws Exception {
        ActivityMain home = openAccounts();
        // The update button asks the exchange server for a rate for each foreign-currency account
        // and shows a progress dialog meanwhile.
        click(home, R.id.imageButtonUpdate);
        Dialog progress = latestDialog();
        assertEquals(str(R.string.message_progress_08), text(progress, R.id.textMessage));
        // Accounts are ordered by name, so the list reads Cash, Credit card, Euros, Pesos,
        // Savings; only Euros (1/0.92) and Pesos (1/17) move away from 1.
        AppDriver.waitUntil(() -> rates().equals("1.00000000,1.00000000,1.08695652,0.05882353,1.00000000"));
        // The progress dialog is closed a little after the rates are written, so the test idles
        // before checking it.
        idle(2);
        assertFalse(progress.isShowing());
    }

    @Test
    public void ratesAreNotAskedForOffline() {
        ActivityMain home = openAccounts();
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        click(home, R.id.imageButtonUpdate);
        assertEquals(str(R.string.message_attention_40), text(latestDialog(), R.id.textLine1));
        // No request was made, so every rate keeps its value of 1.
        assertEquals("1.00000000,1.00000000,1.00000000,1.00000000,1.00000000", rates());
    }

    /** The rates of Cash, Credit card, Euros, Pesos and Savings. */
    private String rates() {
        // printf fixes the text to eight decimals so it compares exactly, and the subquery's name
        // order sets the order that group_concat joins the rates in.
        return rows("SELECT group_concat(printf('%.8f', rate), ',') FROM (SELECT rate FROM table_accounts ORDER BY account)");
    }

    // ---- copias en el servidor desde la pantalla de base de datos

    private Activity openDatabaseScreen(ActivityMain home) {
        click(home, R.id.buttonSettings);
        ListView settings = home.findViewById(R.id.listSettings);
        // Row 8 of the settings list opens the database screen.
        settings.performItemClick(settings.getAdapter().getView(8, null, settings), 8, 8);
        // next(home) returns the activity that Home started.
        Activity screen = next(home);
        assertTrue(screen instanceof ActivityDatabase);
        // Lets the new screen finish being created before buttons are pressed on it.
        idle();
        return screen;
    }

    /** Create or Search, then Server; the server screen opens and the Google account is chosen. */
    private ServerApi server(Activity screen, int button, int result) {
        // Tras cada acción remota los botones quedan inactivos 3 s
        idle(3);
        // Create or Search opens a dialog listing backup destinations.
        click(screen, button);
        ListView destinations = latestDialog().findViewById(R.id.listBackups);
        destinations.performItemClick(destinations.getAdapter().getView(SERVER, null, destinations), SERVER, SERVER);
        idle();
        // Picking the server row starts ServerApi, which immediately launches Google sign-in for a
        // result.
        ServerApi api = (ServerApi) next(screen);
        ShadowActivity shadow = shadowOf(api);
        // The sign-in activity's result code is delivered here: RESULT_OK continues with the
        // account set in GoogleSignIn, and RESULT_CANCELED acts as a refusal.
        shadow.receiveResult(shadow.getNextStartedActivity(), result, new Intent());
        return api;
    }

    /** Search → Server: waits for the list of the backups kept on the server. */
    private ListView serverList(Activity screen) throws InterruptedException {
        // Remembers the dialog on screen now, so the wait below cannot be satisfied by a list
        // opened by an earlier call.
        Dialog before = latestDialog();
        server(screen, R.id.buttonSearch, Activity.RESULT_OK);
        // Only the server's backup list has a delete-all button, which tells it apart from
        // progress or message dialogs.
        AppDriver.waitUntil(() -> latestDialog() != before && latestDialog().findViewById(R.id.buttonDeleteAll) != null);
        return latestDialog().findViewById(R.id.listBackups);
    }

    @Test
    public void serverBackupRestoredThenAllDeleted() throws Exception {
        holdLicence();
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("user@mail.example"));
        ActivityMain home = openHome();
        // The backup is taken while only these two movements exist.
        movement("Food", "12.5", "-", "05/03/2024");
        movement("Salary", "100", "+", "01/03/2024");
        Activity screen = openDatabaseScreen(home);

        // Creating waits until ServerApi reports the backup as saved on the server.
        TextView message = server(screen, R.id.buttonCreate, Activity.RESULT_OK).findViewById(R.id.textMessage);
        AppDriver.waitUntil(() -> message.getText().toString().equals(str(R.string.message_saved_backup)));
        // Written after the backup, so restoring must remove it.
        movement("Rent", "40", "-", "06/03/2024");

        ListView list = serverList(screen);
        assertEquals(1, list.getCount());
        // Picking the single backup asks for confirmation, and OK on that replaces the local
        // database with the backup.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        click(latestDialog(), R.id.buttonOk);
        AppDriver.waitUntil(() -> str(R.string.message_information_02).equals(text(latestDialog(), R.id.textLine1)));
        // Only the movements from before the backup remain; Rent is gone.
        assertEquals("Food,Salary", rows("SELECT group_concat(category, ',') FROM (SELECT category FROM table_movements ORDER BY category)"));

        serverList(screen);
        // Delete all is confirmed, then the deletion toast is awaited.
        click(latestDialog(), R.id.buttonDeleteAll);
        click(latestDialog(), R.id.buttonOk);
        AppDriver.waitUntil(() -> str(R.string.message_deleted_backups).equals(ShadowToast.getTextOfLatestToast()));

        // The list is fetched again from the server to show that nothing is left.
        list = serverList(screen);
        assertEquals(0, list.getCount());
        // With no backups, delete all is disabled.
        assertFalse(latestDialog().findViewById(R.id.buttonDeleteAll).isEnabled());
    }

    @Test
    public void serverScreenTellsARefusedSignInAndAServerDown() throws Exception {
        holdLicence();
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("user@mail.example"));
        Activity screen = openDatabaseScreen(openHome());
        // RESULT_CANCELED from sign-in leaves the message on the server screen and sends no
        // request.
        TextView refused = server(screen, R.id.buttonCreate, Activity.RESULT_CANCELED).findViewById(R.id.textMessage);
        assertEquals(str(R.string.message_gmail_09), refused.getText().toString());

        // Un servidor que no contesta
        preferences.edit().putString("url_server_api", "http://127.0.0.1:1/api-db/dbAPI.php?apicall=").commit();
        // The URL points at a port with nothing listening, so the request fails and the screen
        // shows the connection-failure text with its code.
        TextView down = server(screen, R.id.buttonCreate, Activity.RESULT_OK).findViewById(R.id.textMessage);
        AppDriver.waitUntil(() -> down.getText().toString().equals(str(R.string.message_failed_connection) + "\n\ncode = 5002"));
    }

    // ---- banner de iOS y país

    private View banner(ActivityMain home) {
        return home.findViewById(R.id.layoutMyBanner);
    }

    @Test
    public void countryLookedUpWhenTheAppStarts() throws Exception {
        // Opening Home with no country stored makes the app ask the country server.
        openHome();
        // The lookup saves city, country and code; the test waits on the code.
        AppDriver.waitUntil(() -> !preferences.getString("user_country_code", "").isEmpty());
        assertEquals("Guadalajara|Mexico|MX", preferences.getString("user_city", "") + "|"
                + preferences.getString("user_country", "") + "|" + preferences.getString("user_country_code", ""));
    }

    @Test
    public void aKnownCountryIsNotLookedUpAgain() throws Exception {
        // With country and code already stored, the app must not look them up again.
        preferences.edit().putString("user_country", "Spain").putString("user_country_code", "ES").commit();
        openHome();
        // About half a second of sleeping and running the main looper gives a lookup, if one were
        // made, time to finish and save.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stored values are unchanged, so nothing overwrote them.
        assertEquals("Spain|ES", preferences.getString("user_country", "") + "|" + preferences.getString("user_country_code", ""));
    }

    @Test
    public void bannerOpensTheAdScreenWhoseCancelIsCounted() throws Exception {
        ActivityMain home = openHome();
        // The banner test waits for the country code because it expects the MX code from the
        // lookup to reach the stats record.
        AppDriver.waitUntil(() -> !preferences.getString("user_country_code", "").isEmpty());
        assertEquals(View.VISIBLE, banner(home).getVisibility());
        // Tapping the banner opens the iOS ad screen and sends a stat, whose id is saved as
        // id_stat.
        banner(home).performClick();
        idle();
        Activity ad = next(home);
        assertTrue(ad instanceof ActivityAdIOS);
        AppDriver.waitUntil(() -> !preferences.getString("id_stat", "").isEmpty());
        String idStat = preferences.getString("id_stat", "");
        // The stats server recorded the country code of the device's lookup.
        assertEquals("MX", stats.getStat(idStat).get("country_code").getAsString());

        ((CheckBox) ad.findViewById(R.id.checkCancelAd)).setChecked(true);
        // Leaving with the cancel box checked counts a cancel on the same stat record.
        click(ad, R.id.imageBack);
        assertTrue(ad.isFinishing());
        // The cancel is sent in the background, so the test polls the stats server for it.
        AppDriver.waitUntil(() -> stats.getStat(idStat).get("cancels").getAsInt() == 1);
        // A freshly opened Home keeps the banner hidden once it has been cancelled.
        assertEquals(View.GONE, banner(openHome()).getVisibility());
    }

    @Test
    public void closingTheBannerSendsAStatWithItsCancel() throws Exception {
        ActivityMain home = openHome();
        // Closing the banner hides it at once and sends a stat that records it as disabled with
        // one cancel.
        click(home, R.id.imageCloseBanner);
        assertEquals(View.GONE, banner(home).getVisibility());
        AppDriver.waitUntil(() -> !preferences.getString("id_stat", "").isEmpty());
        JsonObject stat = stats.getStat(preferences.getString("id_stat", ""));
        assertEquals("1|1", stat.get("disable").getAsString() + "|" + stat.get("cancels").getAsInt());
        // The closing stays in effect on the next Home.
        assertEquals(View.GONE, banner(openHome()).getVisibility());
    }

    // ---- Ayudas

    private void movement(String category, String amount, String sign, String date) {
        // Every helper movement goes to the Cash account at 10:00.
        db.writeMovement(0, str(R.string.cash), category, amount, sign, "", date, "10:00:00", "", "", true, false);
    }

    /** Taps an account picker of the dialog and the account of that name in its list. */
    private static void choose(Dialog dialog, int spinner, String account) {
        // Tapping the spinner opens a dialog holding the account list.
        click(dialog, spinner);
        ListView list = latestDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by account name, so the first match wins if two accounts share a
            // name.
            if (((ModelAccounts) list.getItemAtPosition(i)).getAccount().equals(account)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Fails the test when no account of that name is offered.
        throw new AssertionError(account + " is not listed");
    }

    /** The balance the Accounts list shows on the row of that account. */
    private static String balance(ListView list, String account) {
        // Each row is built fresh from the adapter, so this reads the current data even when
        // nothing is laid out.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textAccount)).getText().toString().equals(account)) {
                return ((TextView) row.findViewById(R.id.textBalance)).getText().toString();
            }
        }
        // An empty string rather than a failure, so a caller polling with waitUntil can keep
        // waiting for the row.
        return "";
    }
}
