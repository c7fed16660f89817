/*
 * Shows a promotion screen for the app's store page on another platform and reports the user's
 * reactions through ServerStats. onCreate creates the preferences and ServerStats objects that the
 * other handlers share, logs an impression, and wires up the back image, the store button and the
 * opt-out check box. The check box writes the cancel_ios_ad flag, and the back handler reads it
 * later to decide whether to report a cancel. The hardware back key goes through that same
 * handler, and SetAnalytics runs on every resume.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.server.ServerStats;
import mic.app.gastosdiarios_clasico.utils.Function;

// Activity Add IOS
public class ActivityAdIOS extends Activity {

    // Debug
    private static final String TAG = "IOS_ADD_ACTIVITY";
    /**
     * Set in onCreate, then written by the check box listener and read by the back handler, so
     * neither listener may fire before onCreate has run.
     */
    private SharedPreferences preferences;
    /**
     * Created in onCreate and shared by the impression, click and cancel reports.
     */
    private ServerStats server;

    // Open IOS Link
    private void openLink() {

        // The click is reported before the intent starts, so it is counted even when no installed
        // app can open the link and the toast appears instead.
        try {

            // Record click
            server.click();

            // Build app link
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.apple.com/us/app/daily-expenses-finance/id0000000000"));
            startActivity(appStoreIntent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(ActivityAdIOS.this, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.i(TAG, "Error: " + e.getMessage());
        }

    }

    // Handler call on press back button
    @SuppressWarnings("unused_method")
    public void onBackPressed(View view) {

        // Stop activity
        super.onBackPressed();

        // Record cancel interaction
        if (preferences.getBoolean("cancel_ios_ad", false)) {
            // The flag is kept in shared preferences, so a box left ticked on an earlier visit
            // also triggers the report here. When the flag is unset or false, no cancel is sent.
            server.cancel();
        }

        // Transition
        overridePendingTransition(R.anim.right_in, R.anim.right_out);

    }

    // Activity init
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load layout
        setContentView(R.layout.activity_ad_ios);

        // Load functions
        Function function = new Function(this);
        preferences = function.getSharedPreferences();
        server = new ServerStats(this);

        // Init views
        ImageView back = findViewById(R.id.imageBack);
        Button appStore = findViewById(R.id.buttonAppStore);
        CheckBox checkCancel = findViewById(R.id.checkCancelAd);

        // On back button listener
        back.setOnClickListener(this::onBackPressed);

        // Open Application Store
        appStore.setOnClickListener(v -> openLink());

        // On check box select listener
        checkCancel.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.edit().putBoolean("cancel_ios_ad", isChecked).apply());

        // Log impression
        server.insertStat();

    }

    // Handler hardware back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check keycode
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // The content view is passed only to fit the handler's View parameter, because the
            // handler never reads it.
            onBackPressed(getWindow().getDecorView().findViewById(android.R.id.content));
        }

        return false;
    }

    // Activity resumed
    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        new SetAnalytics(this);
    }

}
