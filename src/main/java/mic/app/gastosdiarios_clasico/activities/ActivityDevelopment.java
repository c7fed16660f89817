/*
 * Hosts FragmentDevelopment in R.id.frameContainer inside a title-less window. Here Theme styles
 * only the toolbar image and title, since no main layout id is passed to it. The on-screen back
 * action and the hardware back key both reach the same handler, which finishes the activity and
 * plays the slide-right transition.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentDevelopment;
import mic.app.gastosdiarios_clasico.utils.Theme;

// Development activity
public class ActivityDevelopment extends FragmentActivity {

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
        setContentView(R.layout.activity_development);

        // Get theme functions
        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);

        // Load main fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.frameContainer, new FragmentDevelopment()).commitAllowingStateLoss();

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
