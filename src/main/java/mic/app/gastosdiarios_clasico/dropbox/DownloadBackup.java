/*
 * Downloads one named backup from the app's Dropbox folder to a local file, then asks the user
 * whether to copy it over the app database. The constructor shows a progress dialog at once, so
 * the task must be built on the UI thread. doInBackground makes the network calls and, on failure,
 * leaves an error text in the shared message field. onPostExecute runs back on the UI thread and
 * shows either that text or a restore prompt, then reveals the close button. Closing goes through
 * onCancelled, which also finishes the login activity if one exists.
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
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;

    /**
     * Async task to download a backup file from Dropbox
     */
    public class DownloadBackup extends AsyncTask<Void, Long, Boolean> {

        /**
         * Used for the dialogs, the preferences and the database path, so it has to be a context
         * that can show a Dialog.
         */
        private Context                 context;
        private DbxClientV2             client;
        /**
         * fileOutput receives the download and is later the source of the restore; appDir is
         * created in the constructor and checked again before downloading.
         */
        private File                    fileOutput, appDir;
        private Button                  buttonClose;
        private Dialog                  dlgProgress;
        private Function                func;
        private ProgressBar             progressAction;
        private TextView                textMessage, textFileName;
        /**
         * message is written in doInBackground on failure and read in onPostExecute; fileName is
         * the remote name relative to the app folder.
         */
        private String                  message, fileName;
        private String                  folder;

        private boolean                 closeDialog = false;

        /**
         * Same preference key as in ActivityLogin and DropboxV2, so clearing it here unlinks the
         * app for both.
         */
        private static final String     ACCESS_TOKEN    = "ACCESS_KEY";
        private static final String     TAG             = "DROPBOX_INFORMATION";

        public DownloadBackup(Context context, DbxClientV2 client, File fileOutput, String fileName) {

            this.context        = context;
            this.client         = client;
            this.fileOutput     = fileOutput;
            this.fileName       = fileName;
            this.func           = new Function(context);
            // Remote folder path: an app folder "X" gives "/X/", which doInBackground puts in
            // front of fileName.
            this.folder         = "/" + func.getstr(R.string.app_folder) + "/";
            // Creates the local app directory up front, so doInBackground only has to check that
            // it exists.
            this.appDir         = func.createAppDirectory();

            /* **************************************************************************************/

            dlgProgress = new Dialog(context);
            dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgProgress.setContentView(R.layout.dialog_connection);
            // The dialog can be dismissed with back; no listener ties that to the task, so the
            // download keeps running.
            dlgProgress.setCancelable(true);
            dlgProgress.show();

            ImageView imageCloud    = dlgProgress.findViewById(R.id.imageLogo);
            TextView textCloud      = dlgProgress.findViewById(R.id.textTitle);

            imageCloud.setImageResource(R.drawable.dropbox);
            textCloud.setText(R.string.database_dropbox);

            progressAction          = dlgProgress.findViewById(R.id.progressAction);
            textMessage             = dlgProgress.findViewById(R.id.textMessage);
            textFileName            = dlgProgress.findViewById(R.id.textFileName);
            textMessage.setText(R.string.message_dropbox_02);

            buttonClose             = dlgProgress.findViewById(R.id.buttonClose);
            // Hidden while the task works; onPostExecute makes it visible when the task ends.
            buttonClose.setVisibility(View.GONE);
            // Calls onCancelled() directly instead of cancel(), so pressing it only dismisses the
            // dialog and finishes the login activity.
            buttonClose.setOnClickListener( v -> onCancelled());
        }

        /**
         * Delete saved key token
         */
        private void clearKeyToken() {

            // Resets the linked flag to 0 and removes the token, so the next DropboxV2 call finds
            // no token and opens sign-in again.
            SharedPreferences preferences = func.getSharedPreferences();
            preferences.edit().putInt("dropbox", 0).apply();
            preferences.edit().remove(ACCESS_TOKEN).apply();
        }

        /**
         * Dialog for confirm restore backup
         *
         * @param tempFile File to restore
         */
        private void dialogRestoreBackup(File tempFile) {

            CustomDialog customDialog = new CustomDialog(context);
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

            TextView textBody = customDialog.setTextDialog(R.id.textBody);
            textBody.setText(R.string.message_question_04);

            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

            // OK dismisses the prompt and then overwrites the database; Cancel leaves the
            // downloaded file and the database as they are.
            buttonOk.setOnClickListener(v -> {

                dialog.dismiss();
                restore(tempFile);
            });

            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }

        /**
         * Close Activity with getting access to Dropbox
         */
        private void killActivityLogin() {

            // getInstance() returns null if the login activity was never created, for example when
            // DropboxV2 already had a token and started this task itself.
            Activity activityLogin = ActivityLogin.getInstance();

            if (activityLogin != null) {
                activityLogin.finish();
            }
        }

        /**
         * Copy the downloaded file over the database
         *
         * @param tempFile File to restore
         */
        private void restore(File tempFile) {

            Log.i(TAG, "Confirmation to restore file: " + fileName);
            closeDialog = false;

            BackupManager backupManager = new BackupManager(context);
            // Copies the download over the database file named "database"; the result decides
            // which message replaces the text in the still open progress dialog.
            boolean copied = backupManager.copyFile(tempFile,
                    new File(context.getDatabasePath("database").toString()));

            if (copied) {

                textMessage.setText(R.string.message_information_02);
                textFileName.setText(fileName);
                textFileName.setVisibility(View.VISIBLE);

            } else {

                textMessage.setText(R.string.message_attention_04);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Without the app directory no request is made and the task returns false.
            if (func.existAppDirectory(appDir)) {

                try {

                    // For example, folder "/X/" and fileName "b.db" give the query "/X/b.db".
                    String query = (folder + fileName);
                    Metadata metadata = client.files().getMetadata(query);

                    if (metadata != null) {

                        try (OutputStream outputStream = new FileOutputStream(fileOutput)) {
                            // Downloads by the lower-case path from the metadata into fileOutput;
                            // try-with-resources closes the stream even if the download throws.
                            client.files().download(metadata.getPathLower())
                                    .download(outputStream);
                        }
                    }

                    // Reached whenever neither the metadata call nor the download threw.
                    return true;

                } catch (IOException | DbxException mess) {

                    // Built on the background thread but shown only later, by onPostExecute.
                    message = (func.getstr(R.string.message_dropbox_04) + "\n" + mess.getMessage());

                    // Either text in the error means the stored token was rejected, so it is
                    // removed to force a new sign-in next time.
                    if (message.contains("token is malformed")) {

                        clearKeyToken();
                    }

                    if (message.contains("oauth2-access-token")) {

                        clearKeyToken();
                    }

                    Log.i(TAG, "Error: " + mess.getMessage());
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Skips every UI update when the task has been cancelled.
            if (!isCancelled()) {

                if (result) {

                    // Success replaces the progress text with the downloaded name, then asks
                    // before the database is touched.
                    message = (func.getstr(R.string.message_file_downloaded) + "\n\n" + fileName);
                    textMessage.setText(message);

                    if (closeDialog) {
                        dlgProgress.dismiss();
                    }

                    dialogRestoreBackup(fileOutput);

                } else {

                    // On failure, shows the text that doInBackground built.
                    textMessage.setText(message);
                }

                // In both outcomes the spinner is hidden and the close button becomes the way to
                // leave.
                buttonClose.setVisibility(View.VISIBLE);
                progressAction.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
            // Dismisses the progress dialog and, if the login activity exists, finishes it so both
            // close together.
            dlgProgress.dismiss();
            killActivityLogin();
        }
    }
