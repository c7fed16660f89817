/*
 * Links the app to Dropbox and then completes the transfer that DropboxV2 saved before opening
 * this activity. onCreate keeps a static reference to the activity and to the shared preferences,
 * then starts the OAuth2 sign-in. onResume runs right after onCreate and again when the user
 * returns from sign-in; it reads the token, stores or removes it, and on success runs the action
 * saved under "dropbox_action". The static preferences field must be set in onCreate before
 * getClient() is used, and the OK button of each result dialog finishes the activity.
 */
package mic.app.gastosdiarios_clasico.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Activity to login to Dropbox.
 */
public class ActivityLogin extends Activity {

    /**
     * Last created instance, read by DownloadBackup through getInstance() to finish this screen
     * when its progress dialog closes; null until onCreate runs.
     */
    private static Activity         activityLogin;
    /**
     * Static so the static getClient() can read it; it is assigned in onCreate, which must run
     * before getClient().
     */
    private static SharedPreferences preferences;
    private Function                func;

    /**
     * Counts token reads in onResume; the error dialog appears only from the second read, because
     * the first resume comes right after onCreate, before the user has signed in.
     */
    private int counterIntents = 0;

    /**
     * These values must match DropboxV2.UPLOAD_FILE and DOWNLOAD_FILE, which DropboxV2 writes into
     * "dropbox_action".
     */
    private static final int    UPLOAD_FILE     = 0;
    private static final int    DOWNLOAD_FILE   = 1;
    /**
     * Preference key shared with DropboxV2 and DownloadBackup, so all three read and clear the
     * same token entry.
     */
    private static final String ACCESS_TOKEN    = "ACCESS_KEY";

    /**
     * Delete saved key token
     */
    private void clearKeyToken() {

        // Resets the linked flag to 0 and drops the token, so the next DropboxV2 call finds no
        // token and opens this activity again.
        SharedPreferences preferences = func.getSharedPreferences();
        preferences.edit().putInt("dropbox", 0).apply();
        preferences.edit().remove(ACCESS_TOKEN).apply();
    }

    /**
     * Show dialog with an error, when getting token to access to Dropbox
     */
    private void dialogErrorGettingToken() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_attention);
        dialog.show();

        Theme theme = new Theme(this, dialog.getWindow()
                .getDecorView().findViewById(android.R.id.content));
        theme.setTitleDialog(R.id.titleDialog);
        theme.setDialogLayout(R.id.layoutMain);
        theme.setDialogRelativeLayout(R.id.relativeLayoutMain);

        TextView textLine1 = theme.setTextDialog(R.id.textLine1);
        TextView textLine2 = theme.setTextDialog(R.id.textLine2);
        Button buttonOk    = theme.setButtonDialog(R.id.buttonOk);

        textLine1.setText(R.string.message_dropbox_03);
        textLine2.setVisibility(View.GONE);

        // The stored token is removed as soon as the error is shown, whether or not OK is pressed.
        clearKeyToken();

        buttonOk.setOnClickListener( v -> {

            dialog.dismiss();
            finish();
        });
    }

    /**
     * Show dialog message, when the action (upload or download) was successful
     */
    private void dialogSuccess() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_information);
        dialog.show();

        Theme theme = new Theme(this, dialog.getWindow()
                .getDecorView().findViewById(android.R.id.content));
        theme.setTitleDialog(R.id.titleDialog);
        theme.setDialogLayout(R.id.layoutMain);
        theme.setDialogRelativeLayout(R.id.relativeLayoutMain);

        TextView textLine1 = theme.setTextDialog(R.id.textLine1);
        TextView textLine2 = theme.setTextDialog(R.id.textLine2);
        Button buttonOk    = theme.setButtonDialog(R.id.buttonOk);

        textLine1.setText(R.string.message_drive_01);
        textLine2.setVisibility(View.GONE);

        buttonOk.setOnClickListener( v -> {

            dialog.dismiss();
            finish();
        });
    }

    /**
     * Run the selected action after getting a token to access to Dropbox
     */
    private void doActions() {

        // Reads the action that DropboxV2.saveFileData stored before launching this activity. With
        // no saved value the default is 3, which, like GET_FILE_LIST (2), matches neither case and
        // only shows the success dialog.
        int action = preferences.getInt("dropbox_action", DropboxV2.UPLOAD_AUTOMATIC_BACKUP);

        switch (action) {

            case UPLOAD_FILE:

                String fileUpload = preferences.getString("file_upload", null);
                // The local file comes from "file_path" and the remote name from "file_upload",
                // both written by saveFileData.
                new UploadFile(this, getClient(),
                        new File(preferences.getString("file_path", null)), fileUpload).execute();
                break;

            case DOWNLOAD_FILE:

                String fileDownload = preferences.getString("file_download", null);
                String fileOutput   = preferences.getString("file_output", null);

                // The download starts only when the app directory exists after
                // createAppDirectory(); otherwise no task runs and no dialog is shown.
                if (func.existAppDirectory(func.createAppDirectory())) {

                    // The target is the stored "file_output" name, placed under the app folder on
                    // external storage by getFile().
                    DownloadBackup downloadBackup = new DownloadBackup(this, getClient(),
                            getFile(fileOutput), fileDownload);
                    downloadBackup.execute();
                }
                break;

            default:

                dialogSuccess();
        }
    }

    /**
     * Obtain access token, and save it to SharedPreferences
     * Try 2 times
     *
     * @return String
     */
    private String getAccessToken() {

        String token = Auth.getOAuth2Token();
        // Incremented on every read, successful or not, so onResume can tell the first attempt
        // from a later one.
        counterIntents++;

        if (token != null) {

            // Each outcome writes both the linked flag ("dropbox", 1 or 0) and the token entry, so
            // isConnected() and getClient() stay consistent.
            preferences.edit().putInt("dropbox", 1).apply();
            preferences.edit().putString(ACCESS_TOKEN, token).apply();

        } else {

            preferences.edit().putInt("dropbox", 0).apply();
            preferences.edit().remove(ACCESS_TOKEN).apply();
        }

        return token;
    }

    /**
     * Return a new instance of DbxClientV2
     *
     * @return DbxClientV2
     */
    private static DbxClientV2 getClient() {

        // Uses the token saved by getAccessToken(). With no "url_dropbox" preference the default
        // Dropbox host is used; otherwise that one stored host serves all four endpoints.
        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox");
        String host = preferences.getString("url_dropbox", null);

        return new DbxClientV2(requestConfig, accessToken, host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host));
    }

    /**
     * Return a new instance of File
     *
     * @param filename Name of the file
     * @return File instance
     */
    private File getFile(String filename) {

        File extDirectory = Environment.getExternalStorageDirectory();
        // Builds the path external storage root + "/" + app folder + "/" + filename, e.g. filename
        // "b.db" ends in "/<app folder>/b.db".
        return new File((extDirectory), "/" + func.getstr(R.string.app_folder)
                + "/" + filename);
    }

    /**
     * Return an static Activity instance.
     * @return Current Activity
     */
    public static Activity getInstance() {

        return activityLogin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Stored before any other setup so DownloadBackup can reach and finish this activity.
        activityLogin = this;

        func        = new Function(this);
        preferences = func.getSharedPreferences();

        Theme theme = new Theme(this, getWindow().getDecorView()
                .findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);

        // Hands control to the Dropbox sign-in; when the user comes back, onResume reads the
        // resulting token.
        Auth.startOAuth2Authentication(ActivityLogin.this, "YOUR_DROPBOX_APP_KEY");
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Trace: on the first resume after onCreate there is usually no token yet, so
        // counterIntents becomes 1 and nothing is shown; returning from sign-in makes it 2, and a
        // still missing token then opens the error dialog.
        if (getAccessToken() != null) {

            doActions();

        } else { //No token: show an error after the second attempt

            if (counterIntents >= 2) {

                dialogErrorGettingToken();
            }
        }
    }
}
