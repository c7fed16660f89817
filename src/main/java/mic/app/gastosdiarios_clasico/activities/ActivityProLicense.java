/*
 * Hosts the pro-license fragment inside the help screen's layout, under a themed toolbar with the
 * pro title. The on-screen back view and the hardware back key both go through
 * onBackPressed(View), so every close uses the right-slide animation.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentProLicense;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityProLicense extends FragmentActivity {

    /**
     * Finishes through super.onBackPressed, then overrides the pending transition; the override
     * has to follow the finish call to replace the default closing animation.
     */
    public void onBackPressed(View view) {
        super.onBackPressed();

        // Custom animation for close activity.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Hide the title of Activity.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Same toolbar and container as the help screen, with its own title
        setContentView(R.layout.activity_help);

        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setToolbarImage(R.id.imageTitle);
        // setToolbarTitle returns the title TextView, so the pro title replaces whatever title the
        // shared help layout carries.
        theme.setToolbarTitle(R.id.textTitle).setText(R.string.title_about_pro);

        //Set license fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.frameContainer, new FragmentProLicense()).commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to the animated close; returning false for every key leaves all
        // key events reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed(getWindow().getDecorView().findViewById(android.R.id.content));

        return false;
    }
}
