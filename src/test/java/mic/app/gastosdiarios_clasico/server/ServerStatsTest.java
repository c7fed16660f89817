package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityAdIOS;
import standins.StatsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The iOS ad screen against the stats stand-in (stubs/servers): opening it records a stat, whose id
 * the app keeps in "id_stat", and the App Store button records a click on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStatsTest {

    private SharedPreferences preferences;
    private StatsServer server;

    @Before
    public void setUp() throws Exception {
        server = StatsServer.start(0);
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE);
        preferences.edit().putString("url_server_stats", server.getUrl()).putString("user_country_code", "MX").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void statSentFromTheIOSAdScreen() throws Exception {
        ActivityAdIOS activity = Robolectric.buildActivity(ActivityAdIOS.class).setup().get();
        waitFor(() -> !preferences.getString("id_stat", "").isEmpty());
        String idStat = preferences.getString("id_stat", "");
        assertEquals("MX", server.getStat(idStat).get("country_code").getAsString());
        assertEquals("1", server.getStat(idStat).get("screen").getAsString());

        activity.findViewById(R.id.buttonAppStore).performClick();
        waitFor(() -> server.getStat(idStat).get("clicks").getAsInt() == 1);
    }
}
