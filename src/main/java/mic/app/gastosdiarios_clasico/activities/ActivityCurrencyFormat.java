/*
 * Hosts FragmentCurrencyFormat in R.id.frameContainer under the app's themed toolbar. The
 * on-screen back action and the hardware back key both go through one handler, which finishes the
 * activity with a slide-right transition. onCreate must set the layout before building Theme,
 * because Theme receives the content view and is then pointed at the main layout, toolbar image
 * and title ids inside it.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentCurrencyFormat;
import mic.app.gastosdiarios_clasico.utils.Theme;

// Currency format activity
public class ActivityCurrencyFormat extends FragmentActivity {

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

        // Load layout
        setContentView(R.layout.activity_currency_format);

        // Get theme functions
        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);

        // Load main fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.frameContainer, new FragmentCurrencyFormat()).commitAllowingStateLoss();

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
