package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityProLicense;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Builds themed dialogs without a title. The setters look their id up in the dialog last built by
 * buildDialog, so they must be called after it. The context must be an Activity.
 */
public class CustomDialog {

    private Context context;
    private Function func;
    private Theme theme;

    public CustomDialog(Context context) {
        this.context = context;
        this.func = new Function(context);
    }

    /**
     * Shows the layout in a new dialog and themes its title and background containers.
     */
    public Dialog buildDialog(int layout, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.show();

        theme = new Theme(context, dialog.getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setTitleDialog(R.id.titleDialog);
        theme.setDialogLayout(R.id.layoutMain);
        theme.setDialogRelativeLayout(R.id.relativeLayoutMain);
        return dialog;
    }

    /**
     * Message dialog (dialog_attention or dialog_information): the text of messageId, then the
     * detail, which is hidden when empty.
     */
    public void createDialog(int messageId, String detail, int layout) {
        Dialog dialog = buildDialog(layout, true);
        TextView textLine1 = setTextDialog(R.id.textLine1);
        TextView textLine2 = setTextDialog(R.id.textLine2);
        Button buttonOk = setButtonDialog(R.id.buttonOk);

        textLine1.setText(messageId);
        if (TextUtils.isEmpty(detail)) textLine2.setVisibility(View.GONE);
        else textLine2.setText(detail);

        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    public TextView setTextDialog(int id) {
        return theme.setTextDialog(id);
    }

    public TextView setTitleDialog(int id) {
        return theme.setTitleDialog(id);
    }

    public Button setButtonDialog(int id) {
        return theme.setButtonDialog(id);
    }

    public Button setSpinnerDialog(int id) {
        return theme.setSpinner(id);
    }

    public ListView setListViewDialog(int id) {
        return theme.setListView(id);
    }

    public EditText setEditDialog(int id) {
        return theme.setEditText(id);
    }

    public CheckBox setCheckBoxDialog(int id) {
        return theme.setCheckBoxDialog(id);
    }

    public ImageView setImageDialog(int id) {
        return theme.setImageDialog(id);
    }

    public void setRadioButtonDialog(int id) {
        theme.setRadioButtonDialog(id);
    }

    public TextView setHeaderDialog(int id) {
        return theme.setHeaderText(id);
    }

    public TextView setCellDialog(int id) {
        return theme.setCellNormal(id);
    }

    public TextView setTotalText(int id) {
        return theme.setTotalText(id);
    }

    public RecyclerView setRecyclerViewDialog(int id) {
        return theme.setRecyclerView(id);
    }

    public ProgressBar setProgress(int id, int drawable) {
        return theme.setProgressDrawable(id, drawable);
    }

    /**
     * Version of the app, with a link to the PRO licence screen unless the licence app was found
     * ("show_about_pro" = "no", written by ActivityMain).
     */
    public void dialogAbout() {
        Dialog dialog = buildDialog(R.layout.dialog_custom_about, true);
        setTextDialog(R.id.textLine1).setText(func.getAppNameAndVersion());
        TextView textAboutPro = setTextDialog(R.id.textAboutPro);

        if (func.getSharedPreferences().getString("show_about_pro", "si").equals("no")) {
            textAboutPro.setVisibility(View.GONE);
        }

        textAboutPro.setOnClickListener(v -> {
            dialog.dismiss();
            startActivityProLicense();
        });
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Tells that the option needs the PRO licence; the benefits link opens ActivityProLicense.
     */
    public void dialogLicenseRequired() {
        Dialog dialog = buildDialog(R.layout.dialog_license_require, false);
        setTextDialog(R.id.textMessage1);
        setTextDialog(R.id.textMessage2);
        TextView textBenefits = dialog.findViewById(R.id.textBenefits);

        // Sin anuncios: no se ofrece el video.
        dialog.findViewById(R.id.textWatchVideo).setVisibility(View.GONE);

        textBenefits.setOnClickListener(v -> {
            dialog.dismiss();
            startActivityProLicense();
        });
        setButtonDialog(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Explains a denied permission: 1001 camera, 1002 gallery, any other code storage.
     */
    public void dialogPermission(int code) {
        int message = R.string.message_permission_storage;
        if (code == CapturePhotos.REQUEST_CAMERA) message = R.string.message_permission_camera;
        if (code == CapturePhotos.REQUEST_GALLERY) message = R.string.message_permission_gallery;
        createDialog(message, "", R.layout.dialog_attention);
    }

    /**
     * Time picker starting at the button's time; OK writes the chosen time back in display format.
     */
    public void dialogTime(Button button) {
        Dialog dialog = buildDialog(R.layout.dialog_custom_time, true);
        TimePicker timePicker = dialog.findViewById(R.id.timePicker);

        // Hora interna "HH:mm:ss".
        String time = func.getTimeApp(button.getText().toString());
        timePicker.setIs24HourView(func.getSharedPreferences().getString("time_format", "12:00 pm").equals("24:00 hrs"));
        timePicker.setCurrentHour(func.strToInt(time.substring(0, 2)));
        timePicker.setCurrentMinute(func.strToInt(time.substring(3, 5)));

        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            String selected = func.getTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            button.setText(func.getTimeToDisplay(selected));
            dialog.dismiss();
        });
    }

    /**
     * Offered when the account has no categories: creates the default ones for it.
     */
    public void dialogCreateCategories(String account) {
        Dialog dialog = buildDialog(R.layout.dialog_confirm, true);
        setTextDialog(R.id.textBody).setText(func.getstr(R.string.message_create_categories) + "\n\n" + account);
        Button buttonOk = setButtonDialog(R.id.buttonOk);
        Button buttonCancel = setButtonDialog(R.id.buttonCancel);

        buttonOk.setOnClickListener(v -> {
            new Database(context).createCategories(account);
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void startActivityProLicense() {
        Activity activity = (Activity) context;
        activity.startActivity(new Intent(context, ActivityProLicense.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
}
