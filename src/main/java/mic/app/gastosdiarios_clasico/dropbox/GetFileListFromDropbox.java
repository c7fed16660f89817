/*
 * Lists the backup files kept in the app's Dropbox folder, deletes older automatic backups there,
 * and then shows the remaining entries in a dialog where tapping one starts a DownloadBackup for
 * it. The constructor opens a progress dialog at once. doInBackground checks the root listing for
 * the app folder, lists that folder, and fills the shared listFiles through setListFiles, which
 * also runs the cleanup. onPostExecute then either opens the list dialog or shows the error text
 * left in message. Token-related Dropbox errors clear the stored token. Both success and the close
 * button end in onCancelled, which dismisses the progress dialog and finishes the login activity
 * if one is registered.
 */
package mic.app.gastosdiarios_clasico.dropbox;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterFileBackup;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;

/**
 * The Boolean result tells onPostExecute whether there is a list to show (true) or an error text
 * in message (false).
 */
public class GetFileListFromDropbox
        extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "DROPBOX_INFORMATION";
    /**
     * Passed to AdapterFileBackup so rows are built for the Dropbox source.
     */
    private static final int BACKUP_DROPBOX = 3;

    /**
     * SharedPreferences key that clearKeyToken removes.
     */
    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    /**
     * Filled and pruned on the background thread, then read on the UI thread by the list dialog,
     * its adapter and its click handler.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    private Context context;
    private DbxClientV2 client;
    private Function func;
    /**
     * Folder path with leading and trailing slashes, so appending a bare file name gives a full
     * Dropbox path.
     */
    private String folder;
    /**
     * Set only on failure paths of doInBackground and shown by onPostExecute.
     */
    private String message;

    private Button buttonClose;
    private CustomDialog dialog;

    private Dialog dlgProgress;
    private ProgressBar progressAction;
    private TextView textMessage;

    public GetFileListFromDropbox(Context context, DbxClientV2 client) {
        this.context = context;
        this.client = client;

        func = new Function(context);
        folder = ("/" + func.getstr(R.string.app_folder) + "/");

        dialog = new CustomDialog(context);
        // Replaces the calling thread's StrictMode policy with one that permits every operation,
        // including disk and network access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        dlgProgress = new Dialog(this.context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        // Backing out closes the dialog but does not cancel the task, since no cancel listener is
        // attached.
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.dropbox);
        textTitle.setText(R.string.database_dropbox);

        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        textMessage.setText(R.string.message_progress_07);

        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        // Kept hidden while the request runs; onPostExecute makes it visible.
        buttonClose.setVisibility(View.GONE);
        // Calls onCancelled directly rather than cancel(), so isCancelled() stays false and the
        // login activity is finished as well.
        buttonClose.setOnClickListener(v -> onCancelled());
    }

    /**
     * Runs on the background thread from setListFiles, so every deletion is a blocking Dropbox
     * call.
     */
    private void cleanBackupFolder() {
        Log.i(TAG, "cleanBackupFolder()");

        sortListFiles();
        int keepNumberOfBackupFiles = 7;

        for (int i = 0; i < listFiles.size(); i++) {
            ModelFileBackup fileBackup = listFiles.get(i);

            // Needs the list sorted newest first. Indices 0 to 7 are never touched, so the eight
            // newest entries survive. Past that, only automatic backups are deleted, and other
            // files still take places among the eight. A deleted file leaves the shown list.
            if (i > keepNumberOfBackupFiles) {
                // Only entries that getFileType labelled as automatic (26-character .sqlite names
                // other than database.sqlite) match here.
                if (fileBackup.getFileFormat().equals(func.getstr(R.string.automatic))) {
                    // The i-- makes the loop recheck the same index, which now holds the next
                    // entry; for example, removing index 9 moves the old index 10 down to 9, and
                    // that entry is checked next instead of being skipped.
                    if (deleteFile(fileBackup.getFileName())) listFiles.remove(i--);
                }
            }
        }
    }

    /**
     * Two separate editors, each applied asynchronously: the "dropbox" flag is set to 0 and the
     * token entry is removed.
     */
    private void clearKeyToken() {
        SharedPreferences prefs = func.getSharedPreferences();
        prefs.edit().putInt("dropbox", 0).apply();
        prefs.edit().remove(ACCESS_TOKEN).apply();
    }

    /**
     * The exact path is looked up with getMetadata before deleting. Dropbox errors are only
     * logged and give false, so cleanup carries on with the next file.
     */
    private boolean deleteFile(String fileName) {

        try {
            String filePath = folder + fileName;

            // Fails with a DbxException when no file exists at the path, which lands in the catch
            // and gives false.
            Metadata metadata = client.files().getMetadata(filePath);
            client.files().delete(metadata.getPathLower());

            Log.i(TAG, "The file: " + fileName + " was successfully deleted!");
            return true;

        } catch (DbxException dbExe) {
            Log.i(TAG, "Error: " + dbExe.getMessage());
        }
        return false;

    }

    /**
     * The dialog is built and shown on the UI thread from onPostExecute and shares listFiles with
     * its adapter.
     */
    private void dialogBackups() {

        Dialog dlg = dialog.buildDialog(R.layout.dialog_list_backups, true);

        TextView textTitle = dialog.setTitleDialog(R.id.titleDialog);
        ListView listContainer = dialog.setListViewDialog(R.id.listBackups);
        Button buttonDeleteAll = dialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);

        if (listFiles.isEmpty()) {
            buttonDeleteAll.setEnabled(false);
        }

        textTitle.setText(R.string.database_dropbox);
        // Hidden in every case, so the empty check above only changes the button's enabled state.
        buttonDeleteAll.setVisibility(View.INVISIBLE);

        listContainer.setAdapter(new AdapterFileBackup(context, listFiles, BACKUP_DROPBOX));
        listContainer.setOnItemClickListener((parent, view, position, id) -> {

            // The position indexes listFiles directly, so the list must not change while this
            // dialog is open.
            ModelFileBackup fileBackup = listFiles.get(position);

            BackupManager backupManager = new BackupManager(context);
            File fileInput = backupManager.getFileContainer(fileBackup.getFileName());

            // Each tap starts its own DownloadBackup and leaves the list dialog open.
            new DownloadBackup(context, client, fileInput
                    , fileBackup.getFileName()).execute();

        });

        // This local Close button belongs to the list dialog, not the progress dialog's
        // buttonClose field.
        buttonClose.setOnClickListener(view -> dlg.dismiss());

    }

    private boolean existAppFolder(ListFolderResult listFolderResult) {
        boolean existFolder = false;

        // Exact, case-sensitive name match against the app folder resource; the loop stops at the
        // first hit.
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

    private String getExtension(String fileName) {
        // Returns the text after the last dot, or the whole name when there is no dot (lastIndexOf
        // gives -1, so substring starts at 0); "a.b.db" gives "db".
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    private String getFileDate(String fileName) {
        String fileDate = "";

        // For a 22-character .db name, the first 9 characters, then 10 date characters, then ".db"
        // (3) add up to 22. For a 26-character .sqlite name, 9 + 10 + ".sqlite" (7) = 26. In both
        // cases substring(9, 19) takes the 10 characters just before the extension. Any other name
        // gets an empty date.
        if ((fileName.length() == 22) && (getExtension(fileName).equals("db"))) {
            fileDate = fileName.substring(9, 19);
        } else if ((fileName.length() == 26) && (getExtension(fileName).equals("sqlite"))) {
            fileDate = fileName.substring(9, 19);
        }

        return fileDate;

    }

    /**
     * Returns a display label for the two recognised name shapes and otherwise returns the name
     * itself; null passes through unchanged.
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

    private void killActivityLogin() {

        Activity activity = ActivityLogin.getInstance();

        if (activity != null) {

            activity.finish();

        }
    }

    /**
     * Appends entries without clearing the list first; only .db, .sqlite and .string names are
     * kept, and the list is pruned right after.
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
        // The ascending string sort followed by a reverse puts the newest dates first. Entries
        // with an empty date compare lowest, so they end up last.
        Collections.reverse(listFiles);

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            // Lists the root first; when the app folder is not there, the folder itself is never
            // listed.
            if (existAppFolder(client.files().listFolder(""))) {

                ListFolderResult listFolderResult = client.files().listFolder(folder);

                setListFiles(listFolderResult);

                // Also false when the folder holds no file with an accepted extension.
                if (listFiles.isEmpty()) {
                    message = func.getstr(R.string.message_dropbox_05);
                    return false;
                }

            } else {

                message = func.getstr(R.string.message_dropbox_05);
                return false;

            }

            return true;

        } catch (DbxException dbExe) {

            // The substring checks below run on this combined text, which includes the exception's
            // message.
            message = func.getstr(R.string.message_dropbox_04) + "\n" + dbExe.getMessage();

            if (message.contains("token is malformed")) {
                clearKeyToken();
            }

            if (message.contains("oauth2-access-token")) {
                clearKeyToken();
            }

            Log.i(TAG, "Error: " + dbExe.getMessage());

        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // On success the close button shows the dialog is being dismissed anyway by onCancelled.
        if (!isCancelled()) {

            if (result) {

                dialogBackups();

                // Dismisses the progress dialog and finishes the login activity once the list
                // dialog is up.
                onCancelled();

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
