/*
 * Shows the pro licence screen. If func.isPRO() reports an active licence, the buy button is
 * disabled and the message stays visible. Otherwise the message is hidden and the button opens the
 * store page for the licence package. onAttach keeps the context both as a Context and as an
 * Activity, and the click listener needs the Activity.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.Function;

public class FragmentProLicense extends Fragment {

    private Context context;
    private Function func;
    private Activity activity;


    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        // The host context must be an Activity, or this cast throws.
        activity = (Activity) context;
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_pro_license, container,
                false);

        func = new Function(context);
        Button buttonBuy = view.findViewById(R.id.buttonBuy);
        TextView textMessage = view.findViewById(R.id.textMessage);

        // Check if the license is already activated
        if (func.isPRO())
            buttonBuy.setEnabled(false);
        else
            textMessage.setVisibility(View.GONE);

        // The store app's market scheme is tried first. If no app handles it,
        // ActivityNotFoundException falls back to the web store address built from the same
        // licence package.
        buttonBuy.setOnClickListener((views) -> {

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://" + func.getPackageLicense())));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/" + func.getPackageLicense())));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new SetAnalytics is constructed on every resume.
        new SetAnalytics(context);
    }
}
