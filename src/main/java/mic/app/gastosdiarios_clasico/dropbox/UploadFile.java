/*
 * Uploads one local file into the app's Dropbox folder, replacing any file with the same name, and
 * reports the outcome in a progress dialog. Unlike UploadBackup, it does not list the folder or
 * delete anything. Token-related errors clear the stored token. The close button dismisses the
 * dialog and finishes the login activity if one is registered.
 */
package mic.app.gastosdiarios_clasico.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Function;

public class UploadFile
        extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "DROPBOX_INFORMATION";

    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    private DbxClientV2 client;
    private File fileInput;
    private String fileName;
    private Function func;
    private String folder;
    private String message;

    private Button buttonClose;

    private Dialog dlgProgress;
    private ProgressBar progressAction;
    private TextView textMessage;

    public UploadFile(Context context, DbxClientV2 client
            , File fileInput, String fileName) {
        this.client = client;
        this.fileInput = fileInput;
        this.fileName = fileName;

        func = new Function(context);
        folder = ("/" + func.getstr(R.string.app_folder) + "/");

        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.dropbox);
        textTitle.setText(R.string.database_dropbox);

        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        textMessage.setText(R.string.message_dropbox_01);

        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        // Calls onCancelled directly, so closing also finishes the login activity without
        // cancelling the task.
        buttonClose.setOnClickListener(v -> onCancelled());
    }

    private void clearKeyToken() {
        SharedPreferences prefs = func.getSharedPreferences();
        prefs.edit().putInt("dropbox", 0).apply();
        prefs.edit().remove(ACCESS_TOKEN).apply();
    }

    private void killActivityLogin() {

        Activity activity = ActivityLogin.getInstance();

        if (activity != null) {

            activity.finish();

        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            // Path is the app folder prefix followed by the given name, so a name containing
            // slashes would create subfolders.
            String fileNameOutput = folder + fileName;

            InputStream input = new FileInputStream(fileInput);

            // OVERWRITE replaces an existing file of the same name in the app folder.
            client.files().uploadBuilder(fileNameOutput)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(input);

            return true;

        } catch (DbxException | IOException exception) {

            // Covers both Dropbox errors and a local file that cannot be read; the token checks
            // below look at this combined text.
            message = func.getstr(R.string.message_dropbox_04) + "\n" + exception.getMessage();

            if (message.contains("token is malformed")) {
                clearKeyToken();
            }

            if (message.contains("oauth2-access-token")) {
                clearKeyToken();
            }

            Log.i(TAG, "Error: " + exception.getMessage());
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // The close button is shown for success and failure alike, so the user dismisses the
        // result.
        if (!isCancelled()) {

            if (result) {

                message = func.getstr(R.string.message_file_uploaded)
                        + "\n\n" + fileName;

                textMessage.setText(message);

            } else {
                textMessage.setText(message);
            }

            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);

        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        dlgProgress.dismiss();

        killActivityLogin();
    }

}
