/*
 * Shows a list of photos whose paths arrive as one string extra named "photos", split by
 * Function.stringToList and handed to AdapterPhotos. Theme styles the main layout and toolbar
 * first, and both the back key and onBackPressed(View) leave with a right-slide animation.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterPhotos;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityShowPhotos extends FragmentActivity{

    public void onBackPressed(View v) {
        super.onBackPressed();
        // The transition is set after super.onBackPressed() starts finishing the activity, so the
        // slide replaces the default exit animation.
        this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);

        //Clases
        Theme theme = new Theme(
            this,
            getWindow().getDecorView().findViewById(android.R.id.content));
        Function func = new Function(this);

        //Asignar layout a variable
        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);

        //Obtener extras enviados
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with a "photos" string; without any extras this
        // line throws.
        List<String> photos = func.stringToList(extras.getString("photos"));

        //Asignar adaptador a la lista
        ListView listView = findViewById(R.id.listPhotos);
        AdapterPhotos adapter = new AdapterPhotos(this, photos);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed(View), so this exit gets the same slide
        // animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed(getWindow().getDecorView().findViewById(android.R.id.content));
        }
        return false;
    }

}
