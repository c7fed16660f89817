/*
 * Opens ActivityAdIOS against a local stats server and checks that the screen registers a stat and
 * then counts a click on it. setUp points url_server_stats at the server and stores the country
 * code that the stat should carry. The test reads the returned id from the id_stat preference and
 * queries the server for that stat.
 */
package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mic.app.gastosdiarios_clasico.AppDriver;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityAdIOS;
import standins.StatsServer;

import static org.junit.Assert.assertEquals;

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
        // Committed before the activity is built, because the country code sent with the stat is
        // taken from here.
        preferences.edit().putString("url_server_stats", server.getUrl()).putString("user_country_code", "MX").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void statSentFromTheIOSAdScreen() throws Exception {
        ActivityAdIOS activity = Robolectric.buildActivity(ActivityAdIOS.class).setup().get();
        // The id is stored only once the server has answered, so its presence shows that the stat
        // exists.
        AppDriver.waitUntil(() -> !preferences.getString("id_stat", "").isEmpty());
        String idStat = preferences.getString("id_stat", "");
        assertEquals("MX", server.getStat(idStat).get("country_code").getAsString());
        assertEquals("1", server.getStat(idStat).get("screen").getAsString());

        activity.findViewById(R.id.buttonAppStore).performClick();
        // The click goes to the same stat id, and polling until clicks equals 1 shows that one
        // click was counted.
        AppDriver.waitUntil(() -> server.getStat(idStat).get("clicks").getAsInt() == 1);
    }
}
