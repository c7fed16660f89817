/*
 * Shows the last intro page, which has an animated start button. One tap disables the button,
 * swaps in a rotating wait image and saves the first-run preferences. After a one-second delay it
 * sets an alarm notification, opens ActivityMain on top of a cleared stack and finishes the host
 * activity. The button animation runs only between onResume and onPause.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.utils.AlarmNotification;

public class FragmentIntro03 extends Fragment {

    //VARIBALES
    private static final String TAG = "FRAGMENT_INTRO";
    /**
     * Taken from getActivity() in onAttach. It builds the main-activity intent and is finished
     * afterwards.
     */
    private Activity activity;
    /**
     * Set from the container in onCreateView, not in onAttach. savePreferences and the delayed
     * task rely on it.
     */
    private Context context;

    private AnimationDrawable animationPush;
    private Animation animationWait;

    //METHOD - SAVE SHARED PREFERENCES
    private void savePreferences() {

        //STORE DATA IN SHARED PREFERENCES
        SharedPreferences sharedPref = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        // first_open becomes false and tour_add_expense becomes true. Each uses its own edit, and
        // apply() saves both asynchronously.
        sharedPref.edit().putBoolean("first_open", false).apply();

        //ALLOW SHOWING TOUR PAGES ONLY THE FIRST TIME
        sharedPref.edit().putBoolean("tour_add_expense", true).apply();

    }

    //METHOD - START ACTIVITY MAIN
    private void startActivityMain() {

        Intent intent = new Intent(activity, ActivityMain.class);
        // CLEAR_TOP combined with finishing the host activity means the Back button cannot return
        // to the intro.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();

    }


    // - FRAGMENT LIFECYCLE - //

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        //INITIALIZE VIEW
        context = container.getContext();
        // The container supplies the context, so this fragment expects a non-null container.
        View view = inflater.inflate(R.layout.fragment_intro_03, container, false);

        //ANIMATIONS
        animationPush = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_start_button);
        animationWait = AnimationUtils.loadAnimation(context, R.anim.rotate);

        /*THEME*/
        ImageView imageButton = view.findViewById(R.id.imageButton);
        // The drawable only animates once onResume calls start.
        imageButton.setImageDrawable(animationPush);

        //EVENT - BUTTON
        imageButton.setOnClickListener(v -> {

            //IMAGEBUTTON - CHANGE BACKGROUND, ONLY ONE TAP
            imageButton.setEnabled(false);
            // The button is disabled before anything else, so further taps during the one-second
            // wait cannot queue a second launch.
            imageButton.setImageResource(R.drawable.wait_button);
            imageButton.startAnimation(animationWait);

            //STORE SHARED PREFERENCES
            savePreferences();

            //AND OPEN ACTIVITYMAIN
            Handler handler = new Handler();
            // A Handler made with no arguments posts to the looper of the thread that runs the
            // click, which is the UI thread. The launch runs 1000 ms later.
            handler.postDelayed(() -> {
                    //TURN ON ALARM
                    new AlarmNotification(context, false).set(20, 30);
                    //OPEN ACTIVITY MAIN
                    try { startActivityMain();
                    } catch (IllegalStateException e) {
                        // Fragment.startActivity throws IllegalStateException when the fragment is
                        // no longer attached once the delay ends. In that case the launch is
                        // logged and skipped.
                        Log.i(TAG, "Error: " + e.getMessage());
                    }

            }, 1000);

        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopped here and restarted in onResume, so the animation runs only while the page is in
        // the foreground.
        animationPush.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started on every resume, which also covers the first display after onCreateView.
        animationPush.start();
    }

}
