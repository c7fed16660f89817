package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.RequestPurchasedIcons;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Icon-pack store. Billing is a stand-in (RequestPurchasedIcons) that answers that nothing is
 * paid, so no pack can be bought and the screen says so.
 */
public class ActivityStore extends Activity {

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
        setContentView(R.layout.activity_store);

        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.textMessage);

        // Actualiza los paquetes comprados
        new RequestPurchasedIcons(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed(getWindow().getDecorView().findViewById(android.R.id.content));

        return false;
    }
}
