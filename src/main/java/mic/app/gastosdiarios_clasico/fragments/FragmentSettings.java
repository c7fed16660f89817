/*
 * Builds the app's settings screen as one list of header rows and option rows. A tap on a row is
 * mapped by its position to an action: starting another screen, or opening a dialog that reads
 * SharedPreferences and writes the user's choices back, some at once and some only on Save. The
 * host activity must implement both listener interfaces, because onAttach casts it to each one;
 * theme and password changes are pushed back through them. The position constants and the order of
 * the rows added in onCreateView must stay in step, or taps open the wrong option.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityDevelopment;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.activities.ActivityHelp;
import mic.app.gastosdiarios_clasico.activities.ActivityProLicense;
import mic.app.gastosdiarios_clasico.adapters.AdapterContribution;
import mic.app.gastosdiarios_clasico.adapters.AdapterSettings;
import mic.app.gastosdiarios_clasico.dropbox.ActivityLogin;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelContribution;
import mic.app.gastosdiarios_clasico.models.ModelSettings;
import mic.app.gastosdiarios_clasico.utils.AlarmNotification;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Several fields only carry state between one dialog's listeners, such as the colour buttons, the
 * notification time and the password flags. Each dialog method fills them again when the dialog
 * opens, so a value left from an earlier dialog is not relied on.
 */
public class FragmentSettings extends Fragment {

    /**
     * These are list positions, not ids. Each must equal the index of its row as added in
     * onCreateView: two headers and five options come before HEADER_APPEARANCE, so it is 5.
     * Inserting a row shifts every later constant.
     */
    private static final int HEADER_BASIC_SETTINGS = 0;
    private static final int OPTION_CATEGORIES = 1;
    private static final int OPTION_CURRENCIES = 2;
    private static final int OPTION_DATE_TIME = 3; // formato de fecha, hora y primer día de la semana
    private static final int OPTION_TRANSFERS = 4;
    private static final int HEADER_APPEARANCE = 5;
    private static final int OPTION_THEMES = 6;
    private static final int HEADER_SYSTEM = 7;
    private static final int OPTION_DATABASE = 8;
    private static final int OPTION_PASSWORD = 9;
    private static final int OPTION_DROPBOX = 10;
    private static final int OPTION_NOTIFICATIONS = 11;
    private static final int HEADER_OTHERS = 12;
    private static final int OPTION_DEVELOPMENT = 13;
    private static final int OPTION_ABOUT_PRO = 14;
    private static final int OPTION_RATE_APP = 15;
    private static final int OPTION_ABOUT = 16;
    private static final int OPTION_HELP = 17;
    /**
     * NONE serves as "no image / no subtitle" for header rows, and in getTheme as resource id 0,
     * which clears an ImageButton's check mark.
     */
    private final static int NONE = 0;

    /**
     * Both listeners refer to the same host activity object, cast in onAttach.
     */
    private OnChangeThemeListener commanderTheme;
    private OnChangeIconListener commanderIcon;
    private SharedPreferences preferences;
    private Function func;
    private CustomDialog dialog;
    private Context context;
    private SetAnalytics analytics;
    private ImageButton buttonGradientBlack;
    private ImageButton buttonGradientBlue;
    private ImageButton buttonGradientGreen;
    private ImageButton buttonGradientPink;
    private ImageButton buttonGradientPurple;
    private ImageButton buttonGradientRed;
    private ImageButton buttonGradientWhite;
    private ImageButton buttonGradientYellow;
    private ImageButton buttonSolidBlack;
    private ImageButton buttonSolidBlue;
    private ImageButton buttonSolidGreen;
    private ImageButton buttonSolidPink;
    private ImageButton buttonSolidPurple;
    private ImageButton buttonSolidRed;
    private ImageButton buttonSolidWhite;
    private ImageButton buttonSolidYellow;
    private Theme theme;
    /**
     * Backs the adapter directly. onCreateView clears it before refilling, because the fragment
     * object can outlive its view.
     */
    private List<ModelSettings> listModelSettings = new ArrayList<>();
    private AdapterSettings adapter;
    /**
     * Working values for the notifications dialog. The arrows change them, but they reach storage
     * only when Save is pressed.
     */
    private int notificationHours;
    private int notificationMinutes;
    private boolean isNotificationEnabled;
    private Activity activity;
    /**
     * Flags for the transfers dialog. The first four mirror stored preferences; the fifth is never
     * stored and is reset to true each time the dialog opens.
     */
    private boolean isTransfer01;
    private boolean isTransfer02;
    private boolean isTransfer03;
    private boolean isTransfer04;
    private boolean isTransfer05;
    /**
     * Password dialog state. updateSelector and the biometric switch change these flags, and
     * savePassword reads them to decide what to store.
     */
    private boolean isPasswordEnabled;
    private boolean isPasswordBiometric;

    /**
     * This is the preference key under which a Dropbox token is kept. Disabling Dropbox removes
     * the entry under this key.
     */
    private static final String ACCESS_TOKEN = "ACCESS_KEY"; // dropbox access token

    /**
     * The host activity receives the new colour name so it can repaint itself with the chosen
     * theme.
     */
    public interface OnChangeThemeListener { void update(String colorApp); }
    /**
     * Called after savePassword so the host can refresh an icon that depends on the password
     * state.
     */
    public interface OnChangeIconListener { void updateIcon(); }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The casts throw ClassCastException at attach time if the hosting activity does not
        // implement both interfaces.
        activity = (Activity) ctx;
        context = ctx;
        commanderTheme = (OnChangeThemeListener) activity; // activity, fragment communication
        commanderIcon = (OnChangeIconListener) activity; // activity, fragment communication
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The helpers are rebuilt for every new view, because Theme is bound to this view and
        // looks up its children by id.
        func = new Function(context);
        dialog = new CustomDialog(context);
        theme = new Theme(context, view);
        preferences = func.getSharedPreferences();

        theme.setLayoutMain(R.id.layoutMain);

        // Una vista nueva del mismo fragmento no repite las filas
        listModelSettings.clear();
        // The order of these calls fixes the positions that select() switches on: the header goes
        // to 0, categories to 1, and so on up to help at 17.
        addHeader(R.string.settings_header_01);
        addSetting(R.drawable.settings_categories, R.string.title_categories, R.string.settings_categories);
        addSetting(R.drawable.settings_currency_format, R.string.dialog_currency_format, R.string.settings_currencies);
        addSetting(R.drawable.settings_format_date, R.string.dialog_date_format, R.string.settings_date_time);
        addSetting(R.drawable.settings_transfers, R.string.dialog_transfers, R.string.settings_transfers);
        addHeader(R.string.settings_header_02);
        addSetting(R.drawable.settings_change_colors, R.string.dialog_change_colors, R.string.settings_themes);
        addHeader(R.string.settings_header_03);
        addSetting(R.drawable.settings_database, R.string.dialog_database, R.string.settings_database);
        addSetting(R.drawable.settings_padlock, R.string.dialog_password, R.string.settings_password);
        addSetting(R.drawable.settings_dropbox, R.string.database_dropbox, R.string.settings_dropbox);
        addSetting(R.drawable.settings_notifications, R.string.dialog_notifications, R.string.settings_notifications);
        addHeader(R.string.settings_header_04);
        addSetting(R.drawable.settings_development, R.string.title_contact, R.string.settings_development);
        addSetting(R.drawable.settings_about_pro, R.string.title_about_pro, R.string.settings_pro_licence);
        addSetting(R.drawable.settings_rate_app, R.string.dialog_rate, R.string.settings_rate);
        addSetting(R.drawable.settings_about_app, R.string.dialog_about, R.string.settings_about);
        addSetting(R.drawable.settings_help, R.string.title_help, R.string.settings_help);

        // The adapter gets the same list instance, so later calls to notifyDataSetChanged redraw
        // these rows without rebuilding the list.
        adapter = new AdapterSettings(context, listModelSettings);
        ListView listSettings = theme.setListView(R.id.listSettings);
        listSettings.setAdapter(adapter);
        // The clicked position is passed to select() unchanged; header rows are clickable too and
        // are filtered out there.
        listSettings.setOnItemClickListener( (parent, itemView, position, id) -> select(position));

        return view;
    }

    /**
     * A header row has no icon and no subtitle, so both are NONE, and its last flag is true so the
     * adapter can render it as a header.
     */
    private void addHeader(int description) {
        listModelSettings.add(new ModelSettings(NONE, description, NONE, true));
    }

    /**
     * Option rows carry an icon, a title and a subtitle, and their flag is false.
     */
    private void addSetting(int image, int title, int subTitle) {
        listModelSettings.add(new ModelSettings(image, title, subTitle, false));
    }

    /**
     * Taps on the four header positions do nothing. Any position not listed in the switch also
     * falls through with no action.
     */
    private void select(int option) {
        if (option != HEADER_BASIC_SETTINGS
                && option != HEADER_APPEARANCE
                && option != HEADER_SYSTEM
                && option != HEADER_OTHERS) {
            switch(option) {
                case OPTION_CATEGORIES: optionEditCategories(); break;
                case OPTION_CURRENCIES: optionCurrencyFormat(); break;
                case OPTION_DATE_TIME: optionDateFormat(); break;
                case OPTION_TRANSFERS: optionTransfers(); break;
                case OPTION_THEMES: optionChangeColors(); break;
                case OPTION_DATABASE: optionDatabase(); break;
                case OPTION_PASSWORD: optionPassword(); break;
                // Dropbox is gated on the PRO licence: without it, the licence-required dialog is
                // shown instead of the Dropbox options.
                case OPTION_DROPBOX: if (func.isPRO()) { optionDropbox(); } else { dialog.dialogLicenseRequired(); } break;
                case OPTION_NOTIFICATIONS: optionNotifications(); break;
                case OPTION_DEVELOPMENT: optionDevelopment(); break;
                case OPTION_ABOUT_PRO: optionAboutPRO(); break;
                case OPTION_RATE_APP: optionRateApp(); break;
                case OPTION_ABOUT: dialog.dialogAbout(); break;
                case OPTION_HELP: optionHelp(); break;
            }
        }
    }

    /**
     * Before opening the category editor, this always resets two shared preferences: the tab
     * layout is not hidden, and the add sign is set to "-". Any value left there by another screen
     * is overwritten.
     */
    private void optionEditCategories() {
        preferences.edit().putBoolean("hide_tab_layout", false).apply();
        preferences.edit().putString("fragment_add_sign", "-").apply();
        startActivity(new Intent(activity, ActivityEditCategories.class));
        // Called right after startActivity so the new screen slides in with these animations
        // instead of the default transition.
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void optionCurrencyFormat() {
        startActivity(new Intent(activity, ActivityCurrencyFormat.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Format date, Time and Week start day
     */
    private void optionDateFormat() {
        // Missing keys fall back to day-first date, 12-hour time and Sunday as first day, which
        // match the first radio button of each group.
        String dateFormat = preferences.getString("date_format", "dd/mm/yyyy");
        String timeFormat = preferences.getString("time_format", "12:00 pm"); // 24:00 hrs
        String weekDay = preferences.getString("week_start_day", "sunday");

        // The local Dialog shadows the CustomDialog field, so in this method this.dialog is the
        // helper that styles views and dialog is the window that holds them.
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_date_format, true);
        this.dialog.setTitleDialog(R.id.titleDialog2);
        this.dialog.setRadioButtonDialog(R.id.radioDate1);
        this.dialog.setRadioButtonDialog(R.id.radioDate2);
        this.dialog.setRadioButtonDialog(R.id.radioDate3);
        this.dialog.setRadioButtonDialog(R.id.radioTime1);
        this.dialog.setRadioButtonDialog(R.id.radioTime2);
        this.dialog.setRadioButtonDialog(R.id.radioWeek1);
        this.dialog.setRadioButtonDialog(R.id.radioWeek2);
        RadioGroup groupDate = (RadioGroup) dialog.findViewById(R.id.radioDate);
        RadioGroup groupTime = (RadioGroup) dialog.findViewById(R.id.radioTime);
        RadioGroup groupWeek = (RadioGroup) dialog.findViewById(R.id.radioWeek);
        Button buttonClose = this.dialog.setButtonDialog(R.id.buttonClose);

        // The stored value is matched against the same strings the listeners write. A value
        // matching none of them leaves that group with nothing checked.
        if (dateFormat.equals("dd/mm/yyyy")) groupDate.check(R.id.radioDate1);
        if (dateFormat.equals("mm/dd/yyyy")) groupDate.check(R.id.radioDate2);
        if (dateFormat.equals("yyyy/mm/dd")) groupDate.check(R.id.radioDate3);
        if (timeFormat.equals("12:00 pm")) groupTime.check(R.id.radioTime1);
        else if (timeFormat.equals("24:00 hrs")) groupTime.check(R.id.radioTime2);
        if (weekDay.equals("sunday")) groupWeek.check(R.id.radioWeek1);
        if (weekDay.equals("monday")) groupWeek.check(R.id.radioWeek2);

        // The listeners are attached only after the initial check() calls, so presetting the
        // buttons does not write the preferences again.
        groupDate.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                // Each choice is written as soon as it is checked. There is no Save button, and
                // Close only dismisses the dialog, so nothing can be cancelled.
                case R.id.radioDate1: preferences.edit().putString("date_format", "dd/mm/yyyy").apply(); break;
                case R.id.radioDate2: preferences.edit().putString("date_format", "mm/dd/yyyy").apply(); break;
                case R.id.radioDate3: preferences.edit().putString("date_format", "yyyy/mm/dd").apply(); break;
            }
        });

        groupTime.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioTime1: preferences.edit().putString("time_format", "12:00 pm").apply(); break;
                case R.id.radioTime2: preferences.edit().putString("time_format", "24:00 hrs").apply(); break;
            }
        });

        groupWeek.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioWeek1: preferences.edit().putString("week_start_day", "sunday").apply(); break;
                case R.id.radioWeek2: preferences.edit().putString("week_start_day", "monday").apply(); break;
            }
        });

        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The sixteen buttons are stored in fields rather than locals so that getTheme() can reach
     * them without parameters.
     */
    private void optionChangeColors() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_change_colors, true);
        buttonGradientBlack = (ImageButton) dialog.findViewById(R.id.buttonGradientBlack);
        buttonGradientBlue = (ImageButton) dialog.findViewById(R.id.buttonGradientBlue);
        buttonGradientGreen = (ImageButton) dialog.findViewById(R.id.buttonGradientGreen);
        buttonGradientPink = (ImageButton) dialog.findViewById(R.id.buttonGradientPink);
        buttonGradientPurple = (ImageButton) dialog.findViewById(R.id.buttonGradientPurple);
        buttonGradientRed = (ImageButton) dialog.findViewById(R.id.buttonGradientRed);
        buttonGradientWhite = (ImageButton) dialog.findViewById(R.id.buttonGradientWhite);
        buttonGradientYellow = (ImageButton) dialog.findViewById(R.id.buttonGradientYellow);
        buttonSolidBlack = (ImageButton) dialog.findViewById(R.id.buttonSolidBlack);
        buttonSolidBlue = (ImageButton) dialog.findViewById(R.id.buttonSolidBlue);
        buttonSolidGreen = (ImageButton) dialog.findViewById(R.id.buttonSolidGreen);
        buttonSolidPink = (ImageButton) dialog.findViewById(R.id.buttonSolidPink);
        buttonSolidPurple = (ImageButton) dialog.findViewById(R.id.buttonSolidPurple);
        buttonSolidRed = (ImageButton) dialog.findViewById(R.id.buttonSolidRed);
        buttonSolidWhite = (ImageButton) dialog.findViewById(R.id.buttonSolidWhite);
        buttonSolidYellow = (ImageButton) dialog.findViewById(R.id.buttonSolidYellow);
        Button buttonClose = this.dialog.setButtonDialog(R.id.buttonClose);

        buttonClose.setOnClickListener(v -> dialog.dismiss());

        // Must run after all sixteen fields are assigned above; on the first call they would
        // otherwise still be null.
        getTheme();

        // Each button applies its colour name right away and closes the dialog. The names match
        // those that getTheme compares against color_app.
        buttonGradientBlack.setOnClickListener(v -> {
            setTheme("gradient_black"); dialog.dismiss();
        });
        buttonGradientBlue.setOnClickListener(v -> {
            setTheme("gradient_blue"); dialog.dismiss();
        });
        buttonGradientGreen.setOnClickListener(v -> {
            setTheme("gradient_green"); dialog.dismiss();
        });
        buttonGradientPink.setOnClickListener(v -> {
            setTheme("gradient_pink"); dialog.dismiss();
        });
        buttonGradientPurple.setOnClickListener(v -> {
            setTheme("gradient_purple"); dialog.dismiss();
        });
        buttonGradientRed.setOnClickListener(v -> {
            setTheme("gradient_red"); dialog.dismiss();
        });
        buttonGradientWhite.setOnClickListener(v -> {
            setTheme("gradient_white"); dialog.dismiss();
        });
        buttonGradientYellow.setOnClickListener(v -> {
            setTheme("gradient_yellow"); dialog.dismiss();
        });
        buttonSolidBlack.setOnClickListener(v -> {
            setTheme("solid_black"); dialog.dismiss();
        });
        buttonSolidBlue.setOnClickListener(v -> {
            setTheme("solid_blue"); dialog.dismiss();
        });
        buttonSolidGreen.setOnClickListener(v -> {
            setTheme("solid_green"); dialog.dismiss();
        });
        buttonSolidPink.setOnClickListener(v -> {
            setTheme("solid_pink"); dialog.dismiss();
        });
        buttonSolidPurple.setOnClickListener(v -> {
            setTheme("solid_purple"); dialog.dismiss();
        });
        buttonSolidRed.setOnClickListener(v -> {
            setTheme("solid_red"); dialog.dismiss();
        });
        buttonSolidWhite.setOnClickListener(v -> {
            setTheme("solid_white"); dialog.dismiss();
        });
        buttonSolidYellow.setOnClickListener(v -> {
            setTheme("solid_yellow"); dialog.dismiss();
        });

        // Without PRO, only gradient black, solid black and solid white stay selectable. This runs
        // after the listeners are set because setOnClickListener makes a view clickable again,
        // which would undo setClickable(false). It also runs after getTheme, so the padlock image
        // replaces any check mark on a locked colour.
        if (!func.isPRO()) {
            disableButton(buttonGradientBlue);
            disableButton(buttonGradientGreen);
            disableButton(buttonGradientPink);
            disableButton(buttonGradientPurple);
            disableButton(buttonGradientRed);
            disableButton(buttonGradientWhite);
            disableButton(buttonGradientYellow);
            disableButton(buttonSolidBlue);
            disableButton(buttonSolidGreen);
            disableButton(buttonSolidPink);
            disableButton(buttonSolidPurple);
            disableButton(buttonSolidRed);
            disableButton(buttonSolidYellow);
        }
    }

    /**
     * tick is a drawable id; NONE (0) clears the image.
     */
    private void updateButton(ImageButton button, int tick) {
        button.setImageResource(tick);
    }

    /**
     * Shows the locked image and stops taps. The listener stays attached, but it is not reached
     * while the button is not clickable.
     */
    private void disableButton(ImageButton button) {
        button.setImageResource(R.drawable.white_password);
        button.setClickable(false);
    }

    /**
     * Clears every button first, then marks only the stored colour. Pink, white and yellow get the
     * black check, and all other colours get the grey one. A stored value outside these sixteen
     * names leaves every button unmarked.
     */
    private void getTheme() {
        String colorApp = preferences.getString("color_app", "gradient_black");

        updateButton(buttonGradientBlack, NONE);
        updateButton(buttonGradientBlue, NONE);
        updateButton(buttonGradientGreen, NONE);
        updateButton(buttonGradientPink, NONE);
        updateButton(buttonGradientPurple, NONE);
        updateButton(buttonGradientRed, NONE);
        updateButton(buttonGradientWhite, NONE);
        updateButton(buttonGradientYellow, NONE);
        updateButton(buttonSolidBlack, NONE);
        updateButton(buttonSolidBlue, NONE);
        updateButton(buttonSolidGreen, NONE);
        updateButton(buttonSolidPink, NONE);
        updateButton(buttonSolidPurple, NONE);
        updateButton(buttonSolidRed, NONE);
        updateButton(buttonSolidWhite, NONE);
        updateButton(buttonSolidYellow, NONE);

        if (colorApp.equals("gradient_black")) updateButton(buttonGradientBlack, R.drawable.check_grey);
        if (colorApp.equals("gradient_blue")) updateButton(buttonGradientBlue, R.drawable.check_grey);
        if (colorApp.equals("gradient_green")) updateButton(buttonGradientGreen, R.drawable.check_grey);
        if (colorApp.equals("gradient_pink")) updateButton(buttonGradientPink, R.drawable.check_black);
        if (colorApp.equals("gradient_purple")) updateButton(buttonGradientPurple, R.drawable.check_grey);
        if (colorApp.equals("gradient_red")) updateButton(buttonGradientRed, R.drawable.check_grey);
        if (colorApp.equals("gradient_white")) updateButton(buttonGradientWhite, R.drawable.check_black);
        if (colorApp.equals("gradient_yellow")) updateButton(buttonGradientYellow, R.drawable.check_black);
        if (colorApp.equals("solid_black")) updateButton(buttonSolidBlack, R.drawable.check_grey);
        if (colorApp.equals("solid_blue")) updateButton(buttonSolidBlue, R.drawable.check_grey);
        if (colorApp.equals("solid_green")) updateButton(buttonSolidGreen, R.drawable.check_grey);
        if (colorApp.equals("solid_pink")) updateButton(buttonSolidPink, R.drawable.check_black);
        if (colorApp.equals("solid_purple")) updateButton(buttonSolidPurple, R.drawable.check_grey);
        if (colorApp.equals("solid_red")) updateButton(buttonSolidRed, R.drawable.check_grey);
        if (colorApp.equals("solid_white")) updateButton(buttonSolidWhite, R.drawable.check_black);
        if (colorApp.equals("solid_yellow")) updateButton(buttonSolidYellow, R.drawable.check_black);
    }

    /**
     * Applies the theme in this order: Theme stores and applies the colour, the tablet menu is
     * rebuilt, the host is told, then this screen's own layout and rows are repainted.
     */
    private void setTheme(String colorApp) {
        theme.setNewTheme(colorApp);

        // In tablet landscape the menu fragment is on screen beside this one. Detaching and
        // re-attaching it recreates its view so it picks up the new colour.
        // commitAllowingStateLoss lets this go ahead even after the activity has saved its state.
        if (func.isTabletLandscape()) { // reload menu fragment
            Fragment fragment = getFragmentManager().findFragmentByTag("FRAGMENT_MENU");
            if (fragment != null) {
                getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
            }
        }

        commanderTheme.update(colorApp); // notify activity
        theme.setLayoutMain(R.id.layoutMain); // update color layout main
        // Makes the adapter redraw every row, so the rows on screen take on the new colours.
        adapter.notifyDataSetChanged();

        // analytics is created in onResume, so this line relies on the fragment having been
        // resumed before a colour button is tapped.
        preferences.edit().putBoolean("set_analytic_color", true).apply(); // Analytic
        analytics.setTracker(theme.color, "application");
    }

    /**
     * Opens the database screen with the same slide-in transition as the other full-screen
     * options.
     */
    private void optionDatabase() {
        startActivity(new Intent(context, ActivityDatabase.class));
        getActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Reads the stored state into the two fields, which then track the dialog's toggles until
     * savePassword reads them.
     */
    private void optionPassword() { // step 1: Password
        isPasswordEnabled = preferences.getBoolean("password_enabled", false);
        isPasswordBiometric = preferences.getBoolean("password_biometric", false);
        String password = preferences.getString("password", "");
        String emailPassword = preferences.getString("password_email", "");

        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_password, true);
        this.dialog.setTextDialog(R.id.text1);
        this.dialog.setTextDialog(R.id.text2);
        this.dialog.setTextDialog(R.id.text3);
        this.dialog.setTextDialog(R.id.text4);
        this.dialog.setTextDialog(R.id.text5);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.layoutSelector);
        // The selector strip behind the Enabled/Disabled labels always uses a fixed grey
        // background, whatever the theme.
        layout.setBackgroundResource(R.color.grey_800);

        TextView textEnabled = theme.setSelector(dialog, R.id.textEnabled);
        TextView textDisabled = theme.setSelector(dialog, R.id.textDisabled);
        EditText editPassword1 = (EditText) dialog.findViewById(R.id.editPassword1);
        EditText editPassword2 = (EditText) dialog.findViewById(R.id.editPassword2);
        EditText editEmail = (EditText) dialog.findViewById(R.id.editEmail);
        ImageView imageBiometric = (ImageView) dialog.findViewById(R.id.imageBiometric); // Biometric
        Button buttonSave = this.dialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        // Both fields start with the stored password, so pressing Save without edits passes the
        // match check.
        editPassword1.setText(password);
        editPassword2.setText(password);
        editEmail.setText(emailPassword);
        setSwitch(imageBiometric, isPasswordBiometric);
        // When the stored state is disabled, updateSelector immediately clears the two password
        // fields just filled and turns biometric off.
        updateSelector(isPasswordEnabled, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, imageBiometric);

        // Below API level 23 the biometric row is hidden, so the switch cannot be toggled there.
        if (Build.VERSION.SDK_INT < 23) {
            View layoutBiometric = dialog.findViewById(R.id.layoutBiometric);
            layoutBiometric.setVisibility(View.GONE);
        }

        // Tapping Enabled only unlocks the fields; nothing is stored until Save.
        textEnabled.setOnClickListener(v -> enablePassword(textEnabled, textDisabled, editPassword1, editPassword2, editEmail, imageBiometric, v));

        textDisabled.setOnClickListener(v -> updateSelector(false, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, imageBiometric));

        // The flag is flipped first, and authenticateWithBiometric then checks it. That call may
        // turn it back off and always redraws the switch to match the final value.
        imageBiometric.setOnClickListener(v -> {
            isPasswordBiometric = !isPasswordBiometric;
            authenticateWithBiometric(imageBiometric, editPassword1, editPassword2);
        });

        // Save validates against the isPasswordEnabled flag as it is at that moment, not the
        // stored value.
        buttonSave.setOnClickListener(v -> savePassword(dialog, editPassword1, editPassword2, editEmail));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The view argument is unused; the method just turns the selector to enabled.
     */
    public void enablePassword(TextView textEnabled, TextView textDisabled, EditText editPassword1, EditText editPassword2, EditText editEmail, ImageView imageBiometric, View view) {
        updateSelector(true, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, imageBiometric);
    }

    /**
     * This is the only place in the dialog that sets isPasswordEnabled. Disabling clears both
     * password fields and resets biometric, but keeps the email text, which is only greyed out.
     */
    private void updateSelector(boolean isEnabled, TextView textEnabled, TextView textDisabled, EditText editPassword1, EditText editPassword2, EditText editEmail, ImageView imageBiometric) {
        editPassword1.setEnabled(isEnabled);
        editPassword2.setEnabled(isEnabled);
        editEmail.setEnabled(isEnabled);
        isPasswordEnabled = isEnabled;

        if (isEnabled) { // enabled
            textEnabled.setBackgroundResource(R.drawable.button_gradient_blue);
            textDisabled.setBackgroundResource(0);
            editPassword1.requestFocus();
        }
        else{ // disabled
            textEnabled.setBackgroundResource(0);
            textDisabled.setBackgroundResource(R.drawable.button_gradient_blue);
            editPassword1.setText("");
            editPassword2.setText("");
            setSwitch(imageBiometric, false);
            isPasswordBiometric = false;
        }
    }

    /**
     * i is the index of the first space, or -1 if there is none. For "ab c", i is 2, so the space
     * check rejects it.
     */
    private void savePassword(Dialog dialog, EditText editPassword1, EditText editPassword2, EditText editEmail) { //step 2: save password
        String pass1 = editPassword1.getText().toString();
        int i = pass1.indexOf(" ");

        // An empty password and one containing a space both show the same attention message, and
        // the dialog stays open.
        if (isPasswordEnabled) {
            // password is empty
            if (pass1.equals("")) {
                this.dialog.createDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
                return;
            }
            // password contains spaces
            if (i > -1){
                this.dialog.createDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
                return;
            }
            // A mismatch keeps the dialog open with an error. A match stores all four keys in one
            // editor commit, then closes.
            if (pass1.equals(editPassword2.getText().toString())) {
                // save password
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("password_enabled", true);
                editor.putBoolean("password_biometric", isPasswordBiometric);
                editor.putString("password", pass1);
                editor.putString("password_email", editEmail.getText().toString());
                editor.apply();

                // The confirmation says whether biometric unlock was stored along with the
                // password.
                int message = !isPasswordBiometric ? R.string.message_information_03 : R.string.biometric_message_02;
                this.dialog.createDialog(message, "", R.layout.dialog_information);
                dialog.dismiss();
            } else { // password not match
                this.dialog.createDialog(R.string.message_attention_09, "", R.layout.dialog_attention);
            }
        }
        else { // disable password
            // Disabling clears the stored password and email and turns biometric off. The values
            // shown in the fields are not consulted.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("password_enabled", false);
            editor.putBoolean("password_biometric", false);
            editor.putString("password", "");
            editor.putString("password_email", "");
            editor.apply();
            dialog.dismiss();
        }
        // Reached after a save, a mismatch or a disable, but not after the two early returns for
        // an empty password or one with spaces.
        commanderIcon.updateIcon();
    }

    /**
     * Draws a two-state switch image and is shared by the password and transfers dialogs.
     */
    private void setSwitch(ImageView imageView, boolean isEnabled) {
        imageView.setImageResource(isEnabled ? R.drawable.switch_on_small : R.drawable.switch_off_small);
    }

    // Biometric start here ......................................................................................................
    private void authenticateWithBiometric(ImageView imageBiometric, EditText editPassword1, EditText editPassword2) {
        // Checks run only when the toggle has just turned on; turning it off skips them. Both
        // password fields must be non-empty before the device is asked whether it can
        // authenticate. If either is empty, a toast is shown and the flag is reset to false.
        if (isPasswordBiometric) {
            if (editPassword1.getText().toString().isEmpty() || editPassword2.getText().toString().isEmpty()) {
                func.toast(R.string.biometric_message_01);
                isPasswordBiometric = false;
            } else {
                // BIOMETRIC_SUCCESS keeps the flag on. The three error results each show their own
                // toast and turn it back off.
                switch (BiometricManager.from(context).canAuthenticate()) {
                    // this means we can use biometric sensor
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        isPasswordBiometric = true;
                        break;

                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        func.toast(R.string.biometric_error_01);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        func.toast(R.string.biometric_error_02);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        func.toast(R.string.biometric_error_03);
                        isPasswordBiometric = false;
                        break;
                }
            }
        }
        // Runs on every path, so the switch image always shows the flag's final value.
        setSwitch(imageBiometric, isPasswordBiometric);
    }
    // Biometric end here ......................................................................................................

    /**
     * Muestra la opción dropbox para habilitar el acceso a dicho servicio. Al habilitarla se abre ActivityLogin.
     */
    private void optionDropbox() {
        // As elsewhere, the local Dialog shadows the CustomDialog helper field, which is reached
        // as this.dialog.
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_dropbox, true);
        this.dialog.setTitleDialog(R.id.titleDialog);
        this.dialog.setTextDialog(R.id.textDropbox);
        this.dialog.setRadioButtonDialog(R.id.radioEnabled);
        this.dialog.setRadioButtonDialog(R.id.radioDisabled);
        RadioGroup radioDropbox = (RadioGroup) dialog.findViewById(R.id.radioDropbox);
        Button buttonClose = this.dialog.setButtonDialog(R.id.buttonClose);
        // ---

        if (preferences.getInt("dropbox", 0) == 1) {
            radioDropbox.check(R.id.radioEnabled);
        }
        else {
            radioDropbox.check(R.id.radioDisabled);
        }

        // The radio button is preset before this listener is attached, so opening the dialog never
        // starts the login or deletes the token.
        radioDropbox.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioEnabled: {
                    // Enabling stores dropbox = 1 and dropbox_action = 2, then opens ActivityLogin
                    // from the host activity and closes this dialog.
                    preferences.edit().putInt("dropbox", 1).apply();
                    preferences.edit().putInt("dropbox_action", 2).apply();
                    activity.startActivity(new Intent(activity, ActivityLogin.class));
                    dialog.dismiss();
                } break;
                case R.id.radioDisabled: {
                    // Disabling stores dropbox = 0 and removes the ACCESS_TOKEN entry. The dialog
                    // stays open until Close.
                    preferences.edit().putInt("dropbox", 0).apply();
                    preferences.edit().remove(ACCESS_TOKEN).apply();
                } break;
            }
        });

        buttonClose.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * When nothing is stored, notifications count as enabled at 20:30. These values go into fields
     * that the arrow and switch listeners change.
     */
    private void optionNotifications() {
        isNotificationEnabled = preferences.getBoolean("notifications_enabled", true); // habilitadas por defecto
        notificationHours = preferences.getInt("notification_hours", 20);
        notificationMinutes = preferences.getInt("notification_minutes", 30);

        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_notifications, true);
        RelativeLayout layoutTitle = (RelativeLayout) dialog.findViewById(R.id.layoutTitle);
        LinearLayout layoutHours = (LinearLayout) dialog.findViewById(R.id.layoutHours);
        LinearLayout layoutMinutes = (LinearLayout) dialog.findViewById(R.id.layoutMinutes);
        // The title and the two time rows take their backgrounds from the current theme.
        layoutTitle.setBackgroundResource(theme.getBackgroundColor());
        layoutHours.setBackgroundResource(theme.getRowBackgroundResource());
        layoutMinutes.setBackgroundResource(theme.getRowBackgroundResource());
        // ---
        ImageView imageSwitch = (ImageView) dialog.findViewById(R.id.imageSwitch);
        ImageView imageHoursUp = this.dialog.setImageDialog(R.id.imageHoursUp);
        ImageView imageHoursDown = this.dialog.setImageDialog(R.id.imageHoursDown);
        ImageView imageMinutesUp = this.dialog.setImageDialog(R.id.imageMinutesUp);
        ImageView imageMinutesDown = this.dialog.setImageDialog(R.id.imageMinutesDown);
        this.dialog.setTextDialog(R.id.textPoints);
        this.dialog.setTextDialog(R.id.textHrs);
        TextView textHours = this.dialog.setTextDialog(R.id.textHours);
        TextView textMinutes = this.dialog.setTextDialog(R.id.textMinutes);
        Button buttonSave = this.dialog.setButtonDialog(R.id.buttonSave);
        Button buttonClose = this.dialog.setButtonDialog(R.id.buttonClose);
        // ---
        int activeColor = theme.getColor(R.color.black);
        // Black marks the time as active and grey as inactive. updateNotificationSwitch repeats
        // the same colouring when toggled.
        int inactiveColor = theme.getColor(R.color.grey_500);

        if (isNotificationEnabled) {
            imageSwitch.setImageResource(R.drawable.switch_on_small);
            textHours.setTextColor(activeColor);
            textMinutes.setTextColor(activeColor);
        }
        else {
            imageSwitch.setImageResource(R.drawable.switch_off_small);
            textHours.setTextColor(inactiveColor);
            textMinutes.setTextColor(inactiveColor);
        }

        // func.doubleDigit formats the hour and minute for display as two-digit text.
        textHours.setText(func.doubleDigit(notificationHours));
        textMinutes.setText(func.doubleDigit(notificationMinutes));

        imageSwitch.setOnClickListener(view ->
            updateNotificationSwitch(imageSwitch, textHours, activeColor, textMinutes, inactiveColor, view));

        // Hours wrap in both directions: 23 goes up to 0 and 0 goes down to 23. The range stays
        // 0–23.
        imageHoursUp.setOnClickListener(view -> {
            notificationHours = notificationHours >= 23 ? 0 : notificationHours + 1;
            textHours.setText(func.doubleDigit(notificationHours));
        });

        imageHoursDown.setOnClickListener(view -> {
            notificationHours = notificationHours <= 0 ? 23 : notificationHours -1;
            textHours.setText(func.doubleDigit(notificationHours));
        });

        // Minutes wrap 59 → 0 and 0 → 59 independently of the hour. Going up from 20:59 gives
        // 20:00, not 21:00.
        imageMinutesUp.setOnClickListener(view -> {
            notificationMinutes = notificationMinutes >= 59 ? 0 : notificationMinutes + 1;
            textMinutes.setText(func.doubleDigit(notificationMinutes));
        });

        imageMinutesDown.setOnClickListener(view -> {
            notificationMinutes = notificationMinutes <= 0 ? 59 : notificationMinutes -1;
            textMinutes.setText(func.doubleDigit(notificationMinutes));
        });

        buttonSave.setOnClickListener(view -> {
            // Save schedules the alarm at the chosen time when enabled. Otherwise it writes
            // notifications_enabled = false directly and cancels the alarm. In both cases save()
            // receives the hour, minute and flag.
            AlarmNotification notification = new AlarmNotification(context, true);

            if (isNotificationEnabled) {
                notification.set(notificationHours, notificationMinutes);
            }
            else {
                preferences.edit().putBoolean("notifications_enabled", false).apply();
                notification.cancel();
            }

            notification.save(notificationHours, notificationMinutes, isNotificationEnabled);
            dialog.dismiss();
        });

        // Close discards the edited time and flag. They live only in the fields, which are
        // reloaded the next time the dialog opens.
        buttonClose.setOnClickListener(view ->
            dialog.dismiss());
    }

    /**
     * The view argument is unused. The toggle only flips the field and recolours the switch and
     * time text; Save persists it.
     */
    public void updateNotificationSwitch(ImageView imageSwitch, TextView textHours, int activeColor, TextView textMinutes, int inactiveColor, View view) {
        isNotificationEnabled = !isNotificationEnabled;

        if (isNotificationEnabled) {
            imageSwitch.setImageResource(R.drawable.switch_on_small);
            textHours.setTextColor(activeColor);
            textMinutes.setTextColor(activeColor);
        }
        else {
            imageSwitch.setImageResource(R.drawable.switch_off_small);
            textHours.setTextColor(inactiveColor);
            textMinutes.setTextColor(inactiveColor);
        }
    }

    /**
     * Four switches write their preference on every tap, so there is no Save step. The fifth row
     * is hidden and its flag is never stored.
     */
    private void optionTransfers() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_transfers_config, true);
        this.dialog.setTextDialog(R.id.textInfo);
        this.dialog.setTextDialog(R.id.text1);
        this.dialog.setTextDialog(R.id.text2);
        this.dialog.setTextDialog(R.id.text3);
        this.dialog.setTextDialog(R.id.text4);
        this.dialog.setTextDialog(R.id.text5);
        ImageView switchTransfer01 = (ImageView) dialog.findViewById(R.id.imageSwitchTransfer01);
        ImageView switchTransfer02 = (ImageView) dialog.findViewById(R.id.imageSwitchTransfer02);
        ImageView switchTransfer03 = (ImageView) dialog.findViewById(R.id.imageSwitchTransfer03);
        ImageView switchTransfer04 = (ImageView) dialog.findViewById(R.id.imageSwitchTransfer04);
        ImageView switchTransfer05 = (ImageView) dialog.findViewById(R.id.imageSwitchTransfer05);
        RelativeLayout layoutTransfer05 = (RelativeLayout) dialog.findViewById(R.id.layoutTransfer05);
        layoutTransfer05.setVisibility(View.GONE);
        // ---
        isTransfer01 = preferences.getBoolean("transfers_reports_by_date", true); // habilitados por defecto
        isTransfer02 = preferences.getBoolean("transfers_reports_by_category", true);
        isTransfer03 = preferences.getBoolean("transfers_summaries", true);
        isTransfer04 = preferences.getBoolean("transfers_budgets", true);
        isTransfer05 = true;

        setSwitch(switchTransfer01, isTransfer01);
        setSwitch(switchTransfer02, isTransfer02);
        setSwitch(switchTransfer03, isTransfer03);
        setSwitch(switchTransfer04, isTransfer04);
        setSwitch(switchTransfer05, isTransfer05);
        //----
        switchTransfer01.setOnClickListener(view -> {
            isTransfer01 = !isTransfer01;
            setSwitch(switchTransfer01, isTransfer01);
            preferences.edit().putBoolean("transfers_reports_by_date", isTransfer01).apply();
        });

        switchTransfer02.setOnClickListener(view -> {
            isTransfer02 = !isTransfer02;
            setSwitch(switchTransfer02, isTransfer02);
            preferences.edit().putBoolean("transfers_reports_by_category", isTransfer02).apply();
        });

        switchTransfer03.setOnClickListener(view -> {
            isTransfer03 = !isTransfer03;
            setSwitch(switchTransfer03, isTransfer03);
            preferences.edit().putBoolean("transfers_summaries", isTransfer03).apply();
        });

        switchTransfer04.setOnClickListener(view -> {
            isTransfer04 = !isTransfer04;
            setSwitch(switchTransfer04, isTransfer04);
            preferences.edit().putBoolean("transfers_budgets", isTransfer04).apply();
        });

        // This only changes the in-memory flag and image. The row is hidden, so the listener
        // cannot be reached through the layout as shown.
        switchTransfer05.setOnClickListener(view -> {
            isTransfer05 = !isTransfer05;
            setSwitch(switchTransfer05, isTransfer05);
        });

        Button buttonClose = this.dialog.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * In tablet landscape the development content is shown inside a dialog. On other layouts the
     * full development screen is started instead.
     */
    private void optionDevelopment() {
        if (func.isTabletLandscape()) {
            final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_for_tablet, false);
            TextView textTitle = this.dialog.setTitleDialog(R.id.titleDialog);
            ViewGroup container = (ViewGroup) dialog.findViewById(R.id.frameContainer);
            // inflate with a non-null root attaches the layout to container and returns container,
            // so the Theme lookups below search the inflated children.
            View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_development, container);

            Theme theme = new Theme(context, v);
            theme.setTextView(R.id.text1);
            theme.setTextView(R.id.text2);
            theme.setTextView(R.id.text3);
            Button buttonFAQ = theme.setButton(R.id.buttonFAQ);
            Button buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
            Button buttonTranslations = theme.setButton(R.id.buttonTranslations);
            textTitle.setText(R.string.title_contact);
            theme.setHeaderText(R.id.textContributions);
            // ---
            AdapterContribution adapter = new AdapterContribution(context, getListContributions());
            ListView list = theme.setListView(R.id.listContributions);
            list.setAdapter(adapter);

            // setOnClick
            buttonFAQ.setOnClickListener(v1 -> func.openFAQ());
            // Suggestions first ask whether the FAQ has been read before the message form is
            // shown.
            buttonSuggestions.setOnClickListener(v1 -> dialogReadFAQ());
            buttonTranslations.setOnClickListener(v1 -> dialogTranslations());
            Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
            buttonOk.setOnClickListener(v1 -> dialog.dismiss());
        }
        else {
            startActivity(new Intent(context, ActivityDevelopment.class));
            getActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }

    private void optionAboutPRO() {
        startActivity(new Intent(context, ActivityProLicense.class));
        getActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * The stars animate as soon as the dialog opens. OK sends the user to the app's store page.
     */
    private void optionRateApp() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_rate_app, true);
        this.dialog.setTextDialog(R.id.text1);
        this.dialog.setTextDialog(R.id.text2);
        ImageView star01 = (ImageView) dialog.findViewById(R.id.imageStar01);
        ImageView star02 = (ImageView) dialog.findViewById(R.id.imageStar02);
        ImageView star03 = (ImageView) dialog.findViewById(R.id.imageStar03);
        ImageView star04 = (ImageView) dialog.findViewById(R.id.imageStar04);
        ImageView star05 = (ImageView) dialog.findViewById(R.id.imageStar05);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);
        //----
        startAnimation(star01, star02, star03, star04, star05);

        buttonOk.setOnClickListener(v -> {
            try {
                // The market: scheme opens the store app. If no activity handles it, the catch
                // retries with the web URL for the same package path.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + func.getPackageApp()))); //Play Store application
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + func.getPackageApp())));
            }
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Tablet landscape gets the help layout inside a dialog; other layouts start ActivityHelp. The
     * dialog mirrors the full help screen's text views so they take the theme's styling.
     */
    private void optionHelp() {
        if (func.isTabletLandscape()) {
            final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_for_tablet, false);
            TextView textTitle = this.dialog.setTitleDialog(R.id.titleDialog);
            ViewGroup container = (ViewGroup) dialog.findViewById(R.id.frameContainer);
            View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_help, container);
            Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);

            Theme theme = new Theme(context, v);
            theme.setDialogScrollView(R.id.scrollMain);
            theme.setTextView(R.id.text1);
            theme.setTextView(R.id.text2);
            theme.setTextView(R.id.title_add_income);
            theme.setTextView(R.id.title_add_expense);
            theme.setTextView(R.id.title_movement_list);
            theme.setTextView(R.id.title_budgets);
            theme.setTextView(R.id.title_report_by_date);
            theme.setTextView(R.id.title_report_by_category);
            theme.setTextView(R.id.title_agenda);
            theme.setTextView(R.id.title_accounts);
            theme.setTextView(R.id.title_frequent_records);
            theme.setTextView(R.id.title_settings);
            theme.setTextView(R.id.text_add_income);
            theme.setTextView(R.id.text_add_expense);
            theme.setTextView(R.id.text_movement_list);
            theme.setTextView(R.id.text_budgets);
            theme.setTextView(R.id.text_report_by_date);
            theme.setTextView(R.id.text_report_by_category);
            theme.setTextView(R.id.text_agenda);
            theme.setTextView(R.id.text_accounts);
            theme.setTextView(R.id.text_frequent_records);
            theme.setTextView(R.id.text_settings);
            //----
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.layoutHelpPRO);
            // The PRO help section is hidden unless func.isScreenPRO() returns true.
            if (!func.isScreenPRO()) layout.setVisibility(LinearLayout.GONE);
            //----
            textTitle.setText(R.string.title_help);
            buttonOk.setOnClickListener(v1 -> dialog.dismiss());
        }
        else {
            startActivity(new Intent(context, ActivityHelp.class));
            getActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }

    /**
     * Each star gets its own animation loaded from a separate resource, so the five can run with
     * different timing instead of sharing one Animation.
     */
    private void startAnimation(ImageView star01, ImageView star02, ImageView star03, ImageView star04, ImageView star05) {
        Animation alphaAnim01 = AnimationUtils.loadAnimation(context, R.anim.start_animation_01);
        Animation alphaAnim02 = AnimationUtils.loadAnimation(context, R.anim.start_animation_02);
        Animation alphaAnim03 = AnimationUtils.loadAnimation(context, R.anim.start_animation_03);
        Animation alphaAnim04 = AnimationUtils.loadAnimation(context, R.anim.start_animation_04);
        Animation alphaAnim05 = AnimationUtils.loadAnimation(context, R.anim.start_animation_05);
        star01.startAnimation(alphaAnim01);
        star02.startAnimation(alphaAnim02);
        star03.startAnimation(alphaAnim03);
        star04.startAnimation(alphaAnim04);
        star05.startAnimation(alphaAnim05);
    }

    /**
     * Nine entries: one collaborator line and eight translation credits, each read through
     * func.getstr.
     */
    private List<ModelContribution> getListContributions() {
        List<ModelContribution> model = new ArrayList<>();
        model.add(new ModelContribution(func.getstr(R.string.development_collaborator)));
        model.add(new ModelContribution(func.getstr(R.string.development_translation_01)));
        model.add(new ModelContribution(func.getstr(R.string.development_translation_02)));
        model.add(new ModelContribution(func.getstr(R.string.development_translation_03)));
        model.add(new ModelContribution(func.getstr(R.string.development_translation_04)));
        model.add(new ModelContribution(func.getstr(R.string.development_translation_05)));
        model.add(new ModelContribution(func.getstr(R.string.development_translation_06)));
        model.add(new ModelContribution(func.getstr(R.string.development_translation_07)));
        model.add(new ModelContribution(func.getstr(R.string.development_translation_08)));
        return model;
    }

    /**
     * OK means the FAQ has been read and moves on to the suggestion form. Cancel opens the FAQ
     * instead.
     */
    private void dialogReadFAQ() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);
        //----
        textBody.setText(R.string.message_question_14);

        // setOnClick
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            dialogSuggestions();
        });

        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
            func.openFAQ();
        });
    }

    /**
     * The recipient is fixed to the support address and cannot be edited, and the subject row is
     * hidden. Send starts disabled, and func.getWatcher is attached to the body together with the
     * send button.
     */
    private void dialogSuggestions() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_send_gmail, true);
        this.dialog.setTextDialog(R.id.textSendTo);
        View layoutSubject = dialog.findViewById(R.id.layoutSubject);
        layoutSubject.setVisibility(View.GONE);
        EditText editSendTo = (EditText) dialog.findViewById(R.id.editSendTo);
        editSendTo.setText(R.string.support_email);
        editSendTo.setEnabled(false);
        EditText editBody = (EditText) dialog.findViewById(R.id.editBody);
        Button buttonSend = this.dialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);
        //----
        buttonSend.setEnabled(false);
        editBody.addTextChangedListener(func.getWatcher(editBody, buttonSend));

        buttonSend.setOnClickListener(v -> sendSuggestion(editBody, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The source string picked in getListStrings. It is shared with sendSuggestionTranslation and
     * kept between dialogs; it stays empty until a string is picked.
     */
    private String originalString = "";
    /**
     * The translation flow is to pick a source string, edit the copy placed in the text field,
     * then send.
     */
    private void dialogTranslations() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_translate, true);
        this.dialog.setTextDialog(R.id.text1); // original string
        this.dialog.setTextDialog(R.id.text2); // translated string
        Button buttonString = this.dialog.setSpinnerDialog(R.id.buttonString); // spinner string
        EditText editString = (EditText) dialog.findViewById(R.id.editString); // edit translated string
        Button buttonSend = this.dialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);
        //----
        buttonString.setOnClickListener(view -> getListStrings(editString));

        buttonSend.setOnClickListener(v -> sendSuggestionTranslation(editString, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Picking an item stores it as originalString and puts the same text into the edit field. The
     * user then edits that copy, and sendSuggestionTranslation compares it against the original.
     */
    private void getListStrings(EditText editString) {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        final List<String> listStrings = func.getListStrings();

        ListView listView = this.dialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_1, listStrings));
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            String string = listStrings.get(position);
            originalString = string;
            editString.setText(string);
            dialog.dismiss();
        });

    }

    /**
     * An empty field is rejected first. Then text identical to the picked original is rejected, so
     * picking "Save" and sending "Save" unchanged shows attention 15 and nothing is sent.
     */
    private void sendSuggestionTranslation(EditText editString, Dialog dialog) {
        if (editString.getText().toString().isEmpty()) {
            this.dialog.createDialog(R.string.message_attention_36, "", R.layout.dialog_attention);
        }
        else if (originalString.equals(editString.getText().toString())) {
            this.dialog.createDialog(R.string.message_attention_15, "", R.layout.dialog_attention);
        }
        else { // send

            // The body has four parts: the app's language string, the quoted original, an arrow
            // line, then the quoted new text. For example, 'Save' -> 'Guardar' on separate lines.
            String msg = func.getstr(R.string.language) + "\n" + "'" + originalString + "' " + "\n" + "->" + "\n" + "'" + editString.getText().toString() + "'";
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {func.getstr(R.string.support_email)});
            i.putExtra(Intent.EXTRA_SUBJECT, func.getAppNameAndVersion() + " translation suggestion");
            i.putExtra(Intent.EXTRA_TEXT, msg);
            // The message/rfc822 type plus a chooser lets the user pick a mail app. The dialog
            // closes once the chooser is started.
            i.setType("message/rfc822");
            startActivity(Intent.createChooser(i, func.getstr(R.string.app_name)));
            dialog.dismiss();
        }
    }

    /**
     * The user's text is followed by a blank line and func.getDeviceInfo(). The subject is the app
     * name and version only.
     */
    private void sendSuggestion(EditText editBody, Dialog dialog) {
        String deviceInfo = "\n \n" + func.getDeviceInfo();
        String msg = editBody.getText().toString() + deviceInfo;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {func.getstr(R.string.support_email)});
        i.putExtra(Intent.EXTRA_SUBJECT, func.getAppNameAndVersion());
        i.putExtra(Intent.EXTRA_TEXT, msg);
        i.setType("message/rfc822");
        startActivity(Intent.createChooser(i, func.getstr(R.string.app_name)));
        dialog.dismiss();
    }

    /**
     * analytics is only created here, so setTheme depends on onResume having run. A new tracker
     * object is made on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        analytics = new SetAnalytics(context);
    }
}
