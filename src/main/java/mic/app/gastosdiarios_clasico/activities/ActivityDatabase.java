/*
 * Hosts FragmentDatabase in R.id.frameContainer inside a title-less window with the app's themed
 * toolbar. onCreate requests the window feature, sets the layout, and then hands the content view
 * to Theme so it can style the main layout, toolbar image and title found there. The on-screen
 * back action and the hardware back key share one handler, which finishes with a slide-right
 * transition.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentDatabase;
import mic.app.gastosdiarios_clasico.utils.Theme;

// Database activity
public class ActivityDatabase extends FragmentActivity {

    // Handler call on press back button
    @SuppressWarnings("unused_method")
    public void onBackPressed(View view) {

        // Stop activity
        super.onBackPressed();

        // Transition
        overridePendingTransition(R.anim.right_in, R.anim.right_out);

    }

    // Activity init
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Hide window title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Load layout
        setContentView(R.layout.activity_database);

        // Get theme functions
        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);

        // Load main fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.frameContainer, new FragmentDatabase()).commitAllowingStateLoss();

    }

    // Handler hardware back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check keycode
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed(getWindow().getDecorView().findViewById(android.R.id.content));
        }

        return false;
    }

}
