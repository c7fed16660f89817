/*
 * Runs RequestCountry against a local country server and checks that the city, country and country
 * code it returns are saved to store_values. The test sets url_country, starts the task and pumps
 * the main looper until the task reports FINISHED.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.CountryServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The country lookup ActivityMain.requestCountry starts, against the country stand-in
 * (stubs/servers), which places the loopback address in Guadalajara, Mexico.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestCountryTest {

    private Context context;
    private CountryServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = CountryServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void countrySavedInThePreferences() throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        preferences.edit().putString("url_country", server.getUrl()).commit();
        RequestCountry request = new RequestCountry(context);
        request.execute();
        // This allows up to 400 passes of 25 ms, about 10 seconds. Each pass idles the main looper
        // so the task's main-thread completion can run, and the task reports FINISHED only after
        // that.
        for (int i = 0; i < 400 && request.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Guadalajara", preferences.getString("user_city", ""));
        assertEquals("Mexico", preferences.getString("user_country", ""));
        assertEquals("MX", preferences.getString("user_country_code", ""));
    }
}
