/*
 * Lists the backup files on the device in the background, then shows them in a dialog where the
 * user can restore one or delete them all. The constructor shows a non-cancelable progress dialog,
 * and doInBackground replaces listFiles with the result of backupManager.createListBackups.
 * onPostExecute then closes the progress dialog and opens either the backup list or an error
 * dialog carrying the failure message. listFiles and listBackups are shared by the list dialog and
 * its click handlers, so dialogBackups must run before deleteAllBackups or a restore can be
 * reached.
 */
package mic.app.gastosdiarios_clasico.files;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterFileBackup;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;

public class SearchBackupsOnDevice extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "SEARCH_BACKUPS";
    private CustomDialog dialog;
    private BackupManager backupManager;
    private Context context;
    private ProgressDialog dlg;
    /**
     * Holds the failure text from doInBackground so that onPostExecute can show it.
     */
    private String message;
    /**
     * Set by dialogBackups; deleteAllBackups reuses it to show the emptied list.
     */
    private ListView listBackups;
    private List<ModelFileBackup> listFiles;

    public SearchBackupsOnDevice(Context context) {
        listFiles = new ArrayList<>();
        this.context = context;

        dialog = new CustomDialog(context);
        backupManager = new BackupManager(context);

        Function mfunc = new Function(context);
        dlg = ProgressDialog.show(context, mfunc.getstr(R.string.dialog_progress), mfunc.getstr(R.string.message_progress_05));
        dlg.setCancelable(false);
    }

    /**
     * Asks for confirmation first. On yes, it empties listFiles and gives the list view a new
     * adapter over the empty list, so the screen clears before backupManager deletes the files.
     * The toast is shown before the deletion call.
     */
    private void deleteAllBackups() {
        Dialog dialogConfirm = dialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = dialog.setTextDialog(R.id.textBody);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_10);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        //Pulsado boton aceptar
        buttonOk.setOnClickListener(v -> {
            listFiles.clear();
            listBackups.setAdapter(new AdapterFileBackup(context, listFiles, BackupManager.BACKUP_DEVICE));

            Toast.makeText(context, R.string.message_toast_15, Toast.LENGTH_LONG).show();
            backupManager.deleteAllBackups();

            dialogConfirm.dismiss();
        });

        //Pulsado boton cancelar
        buttonCancel.setOnClickListener(view -> dialogConfirm.dismiss());
    }

    /**
     * Builds the list dialog. The delete-all button is disabled when nothing was found. Tapping an
     * item looks up its file name by position in listFiles, which matches the adapter built from
     * that same list.
     */
    private void dialogBackups() {
        Dialog dialogBackups = dialog.buildDialog(R.layout.dialog_list_backups, true);

        TextView textTitle = dialog.setTitleDialog(R.id.titleDialog);
        listBackups = dialog.setListViewDialog(R.id.listBackups);
        Button buttonDeleteAll = dialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);

        if (listFiles.isEmpty()) {
            buttonDeleteAll.setEnabled(false);
        }

        textTitle.setText(R.string.database_device);
        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, BackupManager.BACKUP_DEVICE));

        listBackups.setOnItemClickListener((parent, view, position, id) -> dialogRestoreBackup(listFiles.get(position).getFileName()));

        buttonDeleteAll.setOnClickListener(view -> deleteAllBackups());

        buttonClose.setOnClickListener(view -> dialogBackups.dismiss());
    }

    /**
     * Asks for confirmation before restoring the chosen file; cancelling only closes the dialog.
     */
    private void dialogRestoreBackup(String filename) {
        Dialog dialogConfirm = dialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = dialog.setTextDialog(R.id.textBody);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_04);

        // The confirm dialog is dismissed before restore runs. restore runs on the UI thread, from
        // the click listener.
        buttonOk.setOnClickListener(v -> {
            dialogConfirm.dismiss();
            restore(filename);
        });

        buttonCancel.setOnClickListener(v -> dialogConfirm.dismiss());
    }

    /**
     * Shows an information dialog when backupManager reports success and an attention dialog
     * otherwise, both with empty detail text.
     */
    private void restore(String filename) {
        if (backupManager.restoreBackup(filename)) {
            dialog.createDialog(R.string.message_information_02, "", R.layout.dialog_information);
        } else {
            dialog.createDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Reset on every run, so a successful run leaves no old text behind for the error dialog.
        message = "";

        try {
            boolean includeStringBackup = true;
            // Replaces the list built in the constructor; the dialogs read whatever list this call
            // returns.
            listFiles = backupManager.createListBackups(includeStringBackup);
        } catch (RuntimeException ex) {
            Log.i(TAG, "Error: " + ex.getMessage());
            message = ex.getMessage();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (!isCancelled()) {
            dlg.dismiss();

            // The backup list opens only after a successful search, so listFiles is already filled
            // when the dialog builds its adapter.
            if (aBoolean) {
                dialogBackups();
            } else {
                dialog.createDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
            }
        }
    }
}
