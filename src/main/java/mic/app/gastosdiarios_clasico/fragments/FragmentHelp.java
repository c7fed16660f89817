/*
 * Shows the themed help screen and hides its PRO section unless Function reports a PRO screen.
 * Three help texts double as hidden triggers: tapping one three times opens a confirmation dialog.
 * The transfers text relabels transfer rows in table_movements, the movement-list text stores the
 * filters_enabled preference, and the report-by-date text starts ActivityUpdateTables to force a
 * week update. The tap counters are instance fields that are never reset, so after the third tap
 * every further tap opens the dialog again. onAttach must run first, because onCreateView builds
 * its helpers from the stored context.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityUpdateTables;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentHelp extends Fragment {

    //VARIABLES
    private Activity activity;
    /**
     * Set in onAttach. onCreateView uses it for Function, CustomDialog and Theme, and
     * dialogTransfers uses it for the database.
     */
    private Context context;
    /**
     * Shared by the three confirmation dialogs, and created in onCreateView before any tap can
     * open one.
     */
    private CustomDialog dialog;
    /**
     * Taken from Function in onCreateView. Only dialogFilter writes to it.
     */
    private SharedPreferences sharedPref;

    /**
     * Each counter tracks taps on one text view. They start at 0 only when the fragment instance
     * is created, not on each view creation.
     */
    private int filterCount = 0;
    private int weekCount = 0;
    private int transferCount = 0;

    //CONSTRUCTOR
    public FragmentHelp() {
    }



    //METHOD - OPEN DIALOG AND SET PREFERENCE FOR FILTERS
    private void dialogFilter() {

        //BUILD DIALOG
        Dialog dialogConfirm = dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = dialog.setTextDialog(R.id.textBody);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        //SET ITEMS
        buttonOk.setText("Enable");
        buttonCancel.setText("Disable");
        textBody.setText("Enable or disable filters from the list of movements?");

        //EVENT - OK BUTTTON
        buttonOk.setOnClickListener(v -> {
            // Both buttons write filters_enabled (Enable writes true, Disable writes false) and
            // then close. Leaving the dialog any other way keeps the stored value unchanged.
            // apply() saves asynchronously.
            sharedPref.edit().putBoolean("filters_enabled", true).apply();
            dialogConfirm.dismiss();
        });

        //EVENT - CANCEL BUTTTON
        buttonCancel.setOnClickListener(v -> {
            sharedPref.edit().putBoolean("filters_enabled", false).apply();
            dialogConfirm.dismiss();
        });

    }

    //METHOD - TRANSLATE ALL TRANSFERS
    private void dialogTransfers() {

        //BUILD DIALOG
        Dialog dialogConfirm = dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = dialog.setTextDialog(R.id.textBody);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        //SET ITEMS
        buttonOk.setText("Yes");
        buttonCancel.setText("No");
        textBody.setText("Do you want to translate transfers?");

        //EVENT - OK BUTTTON
        buttonOk.setOnClickListener(v -> {
            // The order is required. Rows are first flagged with transfer = "1" while their
            // category still reads exactly 'Transfer', and only then renamed to the localized
            // label. Reversed, the flag update's where clause would match no rows unless the
            // localized label is itself 'Transfer'.
            Database database = new Database(context);
            Function func = new Function(context);
            database.update("table_movements", "transfer", "1", "category='Transfer'");
            database.update("table_movements", "category", func.getstr(R.string.transfer), "category='Transfer'");
            // The toast is shown after both updates have been issued.
            func.toast(R.string.message_toast_01);
            dialogConfirm.dismiss();
        });

        //EVENT - CANCEL BUTTTON
        buttonCancel.setOnClickListener(v -> dialogConfirm.dismiss());

    }

    //METHOD - DIALOG TO UPDATE WEEK NUMBERS
    private void dialogWeekNumbers() {

        //BUILD DIALOG
        Dialog dialogConfirm = dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = dialog.setTextDialog(R.id.textBody);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        //SET ITEMS
        buttonOk.setText("Yes");
        buttonCancel.setText("No");
        textBody.setText("Do you want to update the number of weeks in the database?");

        //EVENT - OK BUTTTON
        buttonOk.setOnClickListener(v -> {
            // activity provides the package context for the intent, and context starts it. The two
            // extras ask for no main-activity start and a forced week update.
            Intent intent = new Intent(activity, ActivityUpdateTables.class);
            intent.putExtra("start_activity_main", false);
            intent.putExtra("force_week_update", true);
            context.startActivity(intent);
            dialogConfirm.dismiss();
        });

        //EVENT - CANCEL BUTTTON
        buttonCancel.setOnClickListener(v -> dialogConfirm.dismiss());

    }

    // - FRAGMENT LIFECYCLE - //

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        //INITIALIZE VIEW
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        //INITIALIZE CLASSES
        Function function = new Function(context);
        // Created before any listener below exists, so every hidden dialog can use it.
        dialog = new CustomDialog(context);

        //SET VARIABLES
        sharedPref = function.getSharedPreferences();

        //THEME
        Theme theme = new Theme(context, view);
        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        TextView textTransfers = theme.setTextView(R.id.text2);
        theme.setTextView(R.id.title_add_income);
        theme.setTextView(R.id.title_add_expense);
        theme.setTextView(R.id.title_movement_list);
        theme.setTextView(R.id.title_report_by_date);
        theme.setTextView(R.id.title_report_by_category);
        theme.setTextView(R.id.title_agenda);
        theme.setTextView(R.id.title_budgets);
        theme.setTextView(R.id.title_accounts);
        theme.setTextView(R.id.title_frequent_records);
        theme.setTextView(R.id.title_settings);
        theme.setTextView(R.id.text_add_income);
        theme.setTextView(R.id.text_add_expense);
        TextView textFilters = theme.setTextView(R.id.text_movement_list);
        TextView textWeek = theme.setTextView(R.id.text_report_by_date);
        theme.setTextView(R.id.text_report_by_category);
        theme.setTextView(R.id.text_agenda);
        theme.setTextView(R.id.text_budgets);
        theme.setTextView(R.id.text_accounts);
        theme.setTextView(R.id.text_frequent_records);
        theme.setTextView(R.id.text_settings);

        // Looked up directly rather than through Theme, because it is only shown or hidden.
        LinearLayout layoutHelpPRO = view.findViewById(R.id.layoutHelpPRO);

        //HIDE PRO HELP IF NOT PRO SCREEN
        if (!function.isScreenPRO()) { layoutHelpPRO.setVisibility(View.GONE); }

        //EVENT - SHOW DIALOG TRANSLATE
        textTransfers.setOnClickListener(v -> {
            // Counts taps without resetting. The third tap and every one after it open the
            // transfers dialog.
            transferCount++;
            if (transferCount >= 3) { dialogTransfers();
            }
        });

        //EVENT - SHOW DIALOG FILTERS
        textFilters.setOnClickListener(v -> {
            // Same threshold of 3 taps, here for the filters dialog.
            filterCount++;
            if (filterCount >= 3) { dialogFilter();
            }
        });

        //EVENT - SHOW DIALOG WEEK NUMBERS
        textWeek.setOnClickListener(v -> {
            // Same threshold of 3 taps, here for the week-number dialog.
            weekCount++;
            if (weekCount >= 3) { dialogWeekNumbers();
            }
        });

        return view;
    }

    // - FRAGMENT LIFECYCLE - //

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if the host context is not an Activity. The
        // stored activity builds the intent in dialogWeekNumbers.
        activity = (Activity) context;
        this.context = context;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Analytics run on every resume with the attached context.
        new SetAnalytics(context);
    }





}
