package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.Function;

/**
 * Shown when the installed app must be replaced. Its only action sends the user to the store
 * listing.
 */
public class ActivityAppCorrupted extends Activity {

    // Ask the user to download the application again from the store
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load layout
        setContentView(R.layout.activity_app_corrupted);

        // Get package name
        Function function = new Function(this);

        // Views
        Button download = findViewById(R.id.buttonDownload);

        // Download button onclick
        download.setOnClickListener(v -> {
            try {
                // The market scheme needs a store app. Without one, the catch falls back to the
                // web address for the same package.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + function.getPackageApp())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + function.getPackageApp())));
            }
        });

    }

    // Activity resumed
    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        new SetAnalytics(this);
    }

}
