/*
 * Accepts a context, a screen activity and event text, and each of its three methods returns
 * without acting on them.
 */
package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.content.Context;

class AnalyticsFirebase {

    AnalyticsFirebase(Context context) {
    }

    void setScreen(Activity activity) {
    }

    void logEvent(String description, String value) {
    }
}
