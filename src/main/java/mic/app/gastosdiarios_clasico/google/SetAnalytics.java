package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.content.Context;

/**
 * Records the screen on creation and logs events, both through AnalyticsFirebase. No analytics
 * service is called. The context must be an Activity.
 */
public class SetAnalytics {

    private AnalyticsFirebase analytics;

    public SetAnalytics(Context context) {
        analytics = new AnalyticsFirebase(context);
        analytics.setScreen((Activity) context);
    }

    public void setTracker(String description, String value) {
        analytics.logEvent(description, value);
    }
}
