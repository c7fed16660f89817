package mic.app.gastosdiarios_clasico.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentIntro01;
import mic.app.gastosdiarios_clasico.fragments.FragmentIntro03;
import mic.app.gastosdiarios_clasico.utils.Function;

/**
 * Launcher. On a first open it shows the intro: the currency page, then, after Next, the start
 * page, which saves "first_open" = false and opens ActivityMain. Later opens go straight to
 * ActivityMain.
 */
public class ActivityIntro extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!new Function(this).getSharedPreferences().getBoolean("first_open", true)) {
            startActivity(new Intent(this, ActivityMain.class));
            finish();
            return;
        }

        //Hide the title of Activity.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);

        Button buttonNext = findViewById(R.id.buttonNext);

        if (savedInstanceState == null) {
            showFragment(new FragmentIntro01());
        }

        // Tras girar la pantalla en la última página el botón sigue oculto
        if (getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof FragmentIntro03) {
            buttonNext.setVisibility(View.GONE);
        }

        buttonNext.setOnClickListener(v -> {
            showFragment(new FragmentIntro03());
            buttonNext.setVisibility(View.GONE);
        });
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frameContainer, fragment).commitAllowingStateLoss();
    }
}
