/*
 * Creates an account in another currency, asks a local exchange server for the account's rate
 * through RequestExchange, and checks the rate written back to the account and to a preference.
 * updateRate holds the shared steps: write the account, start the task, pump the main looper until
 * it finishes, then read the rate from the database.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mic.app.gastosdiarios_clasico.files.Database;
import standins.ExchangeServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * An account's rate from the exchange stand-in (stubs/servers), requested as FragmentAccounts does
 * for an account in another currency: RequestExchange(account currency, app currency).setAccount.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestExchangeTest {

    private Function func;
    private Database db;
    private ExchangeServer server;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = ExchangeServer.start(0);
        func = new Function(context);
        func.getSharedPreferences().edit().putString("url_exchange", server.getUrl()).commit();
        db = new Database(context);
        db.createCurrencies();
        db.setISOCode("USD");
    }

    @After
    public void tearDown() {
        server.stop();
        db.close();
    }

    private double updateRate(String account, String isoCode) throws InterruptedException {
        // The account starts at rate 5, so any other value read afterwards shows that the task
        // overwrote it.
        db.writeAccount(0, account, "", 0, "+", isoCode, 5, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        RequestExchange exchange = new RequestExchange(isoCode, db.getISOCode());
        exchange.setAccount(db, account, func);
        exchange.execute();
        for (int i = 0; i < 400 && exchange.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here when the roughly 10 seconds run out, instead of returning a rate the task
        // never wrote.
        assertEquals(AsyncTask.Status.FINISHED, exchange.getStatus());
        return db.getRateFromAccount(account);
    }

    // 1 EUR = 1 / 0.92 USD en la tabla del servidor
    @Test
    public void accountRateFilledFromTheExchange() throws Exception {
        // 1 / 0.92 = 1.0869565217…, kept to 8 decimals; the same figure is saved as text in the
        // rate preference.
        assertEquals(1.08695652, updateRate("Euros", "EUR"), 1e-8);
        assertEquals("1.08695652", func.getSharedPreferences().getString("yahoo_rate", ""));
    }

    // Moneda que el servidor no tiene: contesta "Error Message" y la cuenta queda con tasa 1
    @Test
    public void exchangeErrorLeavesTheRateAtOne() throws Exception {
        // The error reply sets the rate to exactly 1 and leaves the preference unwritten, so its
        // default comes back.
        assertEquals(1.0, updateRate("Pesos", "ARS"), 0);
        assertEquals("", func.getSharedPreferences().getString("yahoo_rate", ""));
    }
}
