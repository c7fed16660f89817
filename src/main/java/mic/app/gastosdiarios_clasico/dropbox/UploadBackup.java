/*
 * Uploads a local file into the app's Dropbox folder, replacing any file with the same name, and
 * then removes automatic backups beyond the eight newest entries there. The constructor shows a
 * progress dialog. doInBackground uploads, checks the root listing for the app folder, and only
 * then lists the folder and prunes it through setListFiles and cleanBackupFolder. onPostExecute
 * reports success, including the file name, and records the backup date, or it shows the error
 * text. Token-related errors clear the stored token. The close button here only dismisses the
 * dialog.
 */
package mic.app.gastosdiarios_clasico.dropbox;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.Function;

public class UploadBackup
        extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "DROPBOX_INFORMATION";
    /**
     * Passed to saveBackupDate to record which kind of backup just finished.
     */
    private static final int BACKUP_DROPBOX = 3;

    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    private DbxClientV2 client;
    private File fileInput;
    private String fileName;
    private Function func;
    private String folder;
    private String message;
    /**
     * Used only after a successful upload, in onPostExecute.
     */
    private BackupManager backupManager;

    private Button buttonClose;
    private Dialog dlgProgress;
    private ProgressBar progressAction;
    private TextView textMessage;

    public UploadBackup(Context context, DbxClientV2 client
            , File fileInput, String fileName) {
        this.client = client;
        this.fileInput = fileInput;
        this.fileName = fileName;

        func = new Function(context);
        folder = ("/" + func.getstr(R.string.app_folder) + "/");

        backupManager = new BackupManager(context);

        // Sets the calling thread's StrictMode policy to permit every operation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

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
        // Only dismisses the dialog; unlike the other tasks in this package, nothing else is
        // finished here.
        buttonClose.setOnClickListener(v -> dlgProgress.dismiss());
    }

    private void cleanBackupFolder() {
        Log.i(TAG, "cleanBackupFolder()");

        sortListFiles();
        int keepNumberOfBackupFiles = 7;

        for (int i = 0; i < listFiles.size(); i++) {
            ModelFileBackup fileBackup = listFiles.get(i);

            // Entries at indices 0 to 7 of the newest-first list are kept. Beyond those, only
            // automatic backups are deleted, and the in-memory list is not updated, since it is
            // not used after cleanup.
            if (i > keepNumberOfBackupFiles) {
                if (fileBackup.getFileFormat().equals(func.getstr(R.string.automatic))) {
                    deleteFile(fileBackup.getFileName());
                }
            }
        }
    }

    private void clearKeyToken() {
        SharedPreferences prefs = func.getSharedPreferences();
        prefs.edit().putInt("dropbox", 0).apply();
        prefs.edit().remove(ACCESS_TOKEN).apply();
    }

    /**
     * Looks up the exact path with getMetadata before deleting; a Dropbox error is logged and the
     * loop in cleanBackupFolder carries on.
     */
    private void deleteFile(String fileName) {

        try {
            String filePath = folder + fileName;

            Metadata metadata = client.files().getMetadata(filePath);
            client.files().delete(metadata.getPathLower());

            Log.i(TAG, "The file: " + fileName + " was successfully deleted!");

        } catch (DbxException dbExe) {
            Log.i(TAG, "Error: " + dbExe.getMessage());
        }

    }

    private boolean existAppFolder(ListFolderResult listFolderResult) {
        boolean existFolder = false;

        for (Metadata metadata : listFolderResult.getEntries()) {

            String folderName = metadata.getName();

            if (folderName.equals(func.getstr(R.string.app_folder))) {
                Log.i(TAG, "App folder was found!");
                existFolder = true;
                break;
            }

        }
        return existFolder;
    }

    /**
     * For a name without a dot, lastIndexOf gives -1 and the whole name is returned.
     */
    private String getExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    /**
     * The date is the 10 characters just before the extension in a 22-character .db name (9 + 10 +
     * 3) or a 26-character .sqlite name (9 + 10 + 7); every other name gives an empty date.
     */
    private String getFileDate(String fileName) {
        String fileDate = "";

        if ((fileName.length() == 22) && (getExtension(fileName).equals("db"))) {
            fileDate = fileName.substring(9, 19);
        } else if ((fileName.length() == 26) && (getExtension(fileName).equals("sqlite"))) {
            fileDate = fileName.substring(9, 19);
        }

        return fileDate;

    }

    /**
     * A 26-character .sqlite name other than database.sqlite becomes the automatic label, which is
     * what cleanBackupFolder deletes.
     */
    private String getFileType(String fileName) {

        if (fileName != null) {

            if (fileName.equals("database.sqlite")) {

                fileName = func.getstr(R.string.user) + " sqlite";

            } else if ((fileName.length() == 26) && (getExtension(fileName).equals("sqlite"))) {

                fileName = func.getstr(R.string.automatic);

            }

        }

        return fileName;
    }

    /**
     * Only .db, .sqlite and .string names enter the list before it is sorted and pruned.
     */
    private void setListFiles(ListFolderResult listFolderResult) {

        for (Metadata metadata : listFolderResult.getEntries()) {

            String fileName = metadata.getName();

            if ((getExtension(fileName).equals("db"))
                    || (getExtension(fileName).equals("sqlite"))
                    || (getExtension(fileName).equals("string"))) {

                ModelFileBackup item = new ModelFileBackup(fileName
                        , getFileDate(fileName), getFileType(fileName), 0);

                listFiles.add(item);

            }

        }

        cleanBackupFolder();
    }

    private void sortListFiles() {

        // ordenando la lista por fecha
        Collections.sort(listFiles, (file1, file2) -> file1.getFileDate()
                .compareToIgnoreCase(file2.getFileDate()));
        // Sorting ascending and then reversing gives newest-first; empty dates end up last.
        Collections.reverse(listFiles);

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            String salida = folder + fileName;

            // Try-with-resources closes the file stream whether or not the upload succeeds.
            try (InputStream input = new FileInputStream(fileInput)) {
                // OVERWRITE replaces an existing file of the same name instead of failing or
                // renaming.
                client.files().uploadBuilder(salida)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(input);
            }

            // Cleanup runs only when the root listing shows the app folder; otherwise the upload
            // still counts as a success.
            if (existAppFolder(client.files().listFolder(""))) {
                ListFolderResult listFolderResult = client.files().listFolder(folder);
                setListFiles(listFolderResult);
            }

            return true;

        } catch (DbxException | IOException exception) {

            // A local file that cannot be opened also lands here as an IOException, with the same
            // message layout.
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

        if (!isCancelled()) {

            if (result) {

                message = func.getstr(R.string.message_file_uploaded)
                        + "\n\n" + fileName;

                textMessage.setText(message);

                // The backup date is saved only when the upload, and any cleanup, ended without an
                // exception.
                backupManager.saveBackupDate(BACKUP_DROPBOX);

            } else {
                textMessage.setText(message);
            }

            // The outcome stays shown until the close button is tapped.
            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);

        }

    }

}
