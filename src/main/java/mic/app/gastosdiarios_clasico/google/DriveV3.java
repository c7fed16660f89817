/*
 * Signs the user in with Google for the drive.file scope and builds a Drive client. Depending on
 * the "drive_action" extra, it then uploads a local database file to the app's Drive folder, or
 * lists the backups there for download and restore. Control passes through async Task listeners:
 * onResume starts sign-in once, onActivityResult hands the result to handleSignInResult,
 * searchAppFolder finds or creates the folder, and executeAction branches on the action. Both the
 * listing and the automatic upload feed setListFiles, which prunes automatic backups older than
 * the newest eight. folderId, listFiles and the status views are state shared across these steps.
 */
package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterFileBackup;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;

public class DriveV3 extends Activity {

    /**
     * These action codes are read from the "drive_action" extra. Any other value, including the
     * default of 9, makes executeAction close the activity.
     */
    public static final int UPLOAD_FILE = 0;
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;

    private static final String TAG = "DRIVE_API_REST";
    /**
     * onActivityResult matches this code to recognise the result of the sign-in screen.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;
    /**
     * This value is passed to saveBackupDate after an automatic upload succeeds, and names Drive as
     * the source of the backup list.
     */
    private static final int BACKUP_DRIVE = 2;

    private Button buttonClose;
    private Context context;
    private BackupManager backupManager;
    private CustomDialog dialog;
    private DriveService driveService;
    private Drive driveClient;
    /**
     * Entries are filled by setListFiles and pruned by cleanBackupFolder. The list adapter and
     * item clicks index straight into this list, so its order after sortListFiles is the display
     * order.
     */
    private List<ModelFileBackup> listFiles = new ArrayList<>();
    private ProgressBar progressAction;
    private TextView textMessage, textFileName;
    private Function func;
    /**
     * Returning from the sign-in screen fires onResume again, and this flag stops a second sign-in
     * from starting.
     */
    private boolean isFirstOpen = true;

    private String fileName;
    private String fileSource;
    private String folderAppName;
    private int driveAction;

    /**
     * This stays null until searchAppFolder finds the folder by name or createAppFolder creates
     * it. Listing and uploads pass it as the parent folder.
     */
    private String folderId = null;

    /**
     * Keeps the eight newest entries (indexes 0 to 7). Past that, only entries whose type is the
     * "automatic" string are deleted, and taken off the list. Names that give no date sort last,
     * and ".db" names are never typed automatic, so they are never deleted here.
     */
    private void cleanBackupFolder() {
        logMessage("cleanBackupFolder()");

        // Ordenar de más nuevo a más antiguo...
        sortListFiles();

        // The index test depends on sortListFiles having put the newest entries first.
        for (int n = 0; n < listFiles.size(); n++) {
            ModelFileBackup fileBackup = listFiles.get(n);
            if (n > 7) {
                String fileFormat = fileBackup.getFileFormat();
                // The value is compared with the type that getType stored, so both must come from
                // the same string resource.
                String fileAutomatic = func.getstr(R.string.automatic);
                Log.i(TAG, "name: " + fileBackup.getFileName() + ", format: " + fileBackup.getFileFormat());
                if (fileFormat.equals(fileAutomatic)) {
                    // The deletion runs asynchronously and is not awaited. A failure only shows
                    // through failureListener; the entry is still taken off the list.
                    delete(fileBackup.getFileName(), fileBackup.getFileId());
                    // n-- keeps the loop on the same index, because the next entry shifts into
                    // slot n after removal. Example: with ten automatic entries, index 8 is
                    // removed, n drops to 7 and rises back to 8, where the former index 9 now sits
                    // and is also removed, leaving eight entries.
                    listFiles.remove(n--);
                }
            }
        }
    }

    /**
     * Runs only when no folder named folderAppName was found. On success it stores the new id and
     * calls executeAction(false). With that value, GET_FILE_LIST shows message_drive_10 instead of
     * listing the empty folder, while both upload actions carry on.
     */
    private void createAppFolder() {
        logMessage("createAppFolder()");
        driveService.createFolder(folderAppName)
                .addOnSuccessListener(googleFile -> {
                    logMessage("Folder was created successfully!");
                    folderId = googleFile;
                    executeAction(false);
                })
                .addOnFailureListener(failureListener("createAppFolder"));
    }

    private void createListFromAppFolder() {
        logMessage("createListFromAppFolder()");
        driveService.listFiles(folderId)
                .addOnSuccessListener(fileList -> {
                    setListFiles(fileList);
                    showDialogBackups();
                    logMessage("Backup list has items: " + listFiles.size());
                })
                .addOnFailureListener(failureListener("createListFromAppFolder"));
    }

    /**
     * The filename is used only for the log line; the request goes by fileId.
     */
    private void delete(String filename, String fileId) {
        driveService.deleteFile(fileId)
                .addOnSuccessListener(aVoid -> logMessage(filename + " file was deleted!"))
                .addOnFailureListener(failureListener("deleteFile"));
    }

    /**
     * The backup is restored only after the user confirms. Cancel just closes the dialog and
     * leaves the downloaded file in place.
     */
    private void dialogRestoreBackup(final java.io.File backupFile) {
        final Dialog dialogConfirm = dialog.buildDialog(R.layout.dialog_confirm, true);
        dialog.setTextDialog(R.id.textBody).setText(R.string.message_question_04);

        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setOnClickListener(v -> {
            dialogConfirm.dismiss();
            restore(backupFile);
        });

        buttonCancel.setOnClickListener(v -> dialogConfirm.dismiss());
    }

    /**
     * status is true when the app folder already existed and false when it was just created, and
     * only GET_FILE_LIST reads it. The two upload actions share searchFileOnFolder and differ only
     * after the upload succeeds.
     */
    private void executeAction(boolean status) {
        switch (driveAction) {
            case GET_FILE_LIST:
                logMessage("GET_FILE_LIST");
                if (status) {
                    createListFromAppFolder();
                } else {
                    updateMessage(R.string.message_drive_10, true);
                }
                break;
            case UPLOAD_FILE:
                logMessage("UPLOAD_FILE");
                searchFileOnFolder();
                break;
            case UPLOAD_AUTOMATIC_BACKUP:
                logMessage("UPLOAD_AUTOMATIC_BACKUP");
                searchFileOnFolder();
                break;
            // Reached for the default extra value 9 or any unknown code, and the activity closes
            // without doing any Drive work.
            default:
                logMessage("Unrecognized action: " + driveAction);
                logMessage("Session is over...");
                finish();
        }
    }

    /**
     * The returned listener logs and shows the caller's name with the exception message, then
     * replaces the spinner with the close button. The session stays open until the user closes it.
     */
    private OnFailureListener failureListener(final String callerName) {
        return e -> {
            logMessage(callerName + "()" + ": " + e.getMessage());
            textMessage.setText(callerName + "()" + ": " + e.getMessage());
            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);
        };
    }

    /**
     * Only the length and extension are checked. For example, "database-2016-01-22.db" has 22
     * characters and characters 9 to 18 give "2016-01-22". Any other name gives an empty date.
     */
    private String getDate(String fileName) {
        // Comprobar si tiene formato automatico...
        if (fileName != null) {

            if (fileName.length() == 22 && getExtension(fileName).equals("db")) {
                // database-2016-01-22.db
                return fileName.substring(9, 19);
            }
            if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
                // database-2016-01-22.sqlite
                return fileName.substring(9, 19);
            }
        }
        return "";
    }

    private String getExtension(final String filename) {
        // When there is no dot, lastIndexOf gives -1, the start becomes 0, and the whole name
        // comes back: "database" yields "database".
        return filename.substring(filename.lastIndexOf(".") + 1, filename.length());
    }

    /**
     * Labels a name for the list. "database.sqlite" becomes the user label plus " sqlite", and a
     * 26-character .sqlite name becomes the automatic label that cleanBackupFolder deletes by. Any
     * other name, dated .db names included, is its own label.
     */
    private String getType(String fileName) {
        String format = fileName;

        Function func = new Function(this);
        if (fileName != null) {

            if (fileName.equals("database.sqlite")) {
                format = func.getstr(R.string.user) + " sqlite";

            } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
                // database-2016-01-22.sqlite
                format = func.getstr(R.string.automatic);
            }

        }
        return format;
    }

    private void handleSignInResult(Intent intent) {

        // When this Task fails, failureListener shows the error and the chain stops here.
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(googleAccount -> {

                    logMessage("Signed in as: " + googleAccount.getEmail());

                    // Set credencial y scope del cliente de Google
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                            this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                    // The credential uses the same scope that signInGoogleDrive requested, and it
                    // acts for the account that just signed in.
                    credential.setSelectedAccount(googleAccount.getAccount());

                    // The root URL comes from the "url_drive" shared preference and falls back to
                    // Drive's default. The app folder name doubles as the client's application
                    // name.
                    driveClient = new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .setRootUrl(func.getSharedPreferences().getString("url_drive", Drive.DEFAULT_ROOT_URL))
                            .setApplicationName(folderAppName)
                            .build();

                    // Setear metodos para crear 'Folder' o 'File', acceso 'listar archivos', etc...
                    driveService = new DriveService(driveClient);

                    if (driveService != null) {
                        updateMessage(R.string.message_drive_01, false);
                        // Passing false keeps the spinner showing while the folder search and the
                        // steps after it run.
                        searchAppFolder();

                    } else {
                        textMessage.setText("driveService == null");
                        buttonClose.setVisibility(View.VISIBLE);
                        progressAction.setVisibility(View.GONE);
                    }
                })
                .addOnFailureListener(failureListener("handleSignInResult"));
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    /**
     * Uploads fileSource as fileName into the app folder. Only the automatic upload records the
     * backup date and closes the activity; a manual upload leaves the message and close button
     * showing. When the source path does not exist, createFile succeeds with a null id and this
     * listener still runs.
     */
    private void newFileInFolder() {
        logMessage("newFileOnFolder()");

        driveService.createFile(fileName, fileSource, folderId)
                .addOnSuccessListener(fileId -> {
                    logMessage(fileName + " was created!");
                    updateMessage(R.string.message_file_uploaded, fileName);

                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        backupManager.saveBackupDate(BACKUP_DRIVE);
                        logMessage("Session is over...");
                        finish();
                    }
                })
                .addOnFailureListener(failureListener("newFileOnFolder"));
    }

    /**
     * Replaces the content of the Drive file with this id, keeping its name and folder. The
     * follow-up steps are the same as in newFileInFolder.
     */
    private void overwriteFileInFolder(String fileId) {
        logMessage("overwriteFileInFolder()");

        driveService.updateFile(fileId, fileSource)
                .addOnSuccessListener(updatedFileId -> {
                    logMessage(fileName + " was updated!");
                    updateMessage(R.string.message_file_uploaded, fileName);

                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        backupManager.saveBackupDate(BACKUP_DRIVE);
                        logMessage("Session is over...");
                        finish();
                    }
                })
                .addOnFailureListener(failureListener("overwriteFileInFolder"));
    }

    private void restore(java.io.File backupFile) {
        // The restore target is the app's database file named "database", resolved through
        // getDatabasePath.
        java.io.File databaseFile = new java.io.File(context.getDatabasePath("database").toString());

        // The boolean from copyFile decides between the information dialog, which names the
        // backup, and the attention dialog.
        if (backupManager.copyFile(backupFile, databaseFile)) {
            dialog.createDialog(R.string.message_information_02, backupFile.getName(), R.layout.dialog_information);
        } else {
            dialog.createDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
        }
    }

    /**
     * Looks for the app folder by exact name among every listed folder, and the first match wins.
     * Both branches end in executeAction: directly with true, or after createAppFolder with false.
     */
    private void searchAppFolder() {
        logMessage("searchAppFolder()");

        driveService.listFolders()
                .addOnSuccessListener(fileList -> {
                    for (File f : fileList.getFiles()) {
                        if (folderAppName.equals(f.getName())) {
                            logMessage("Folder: " + f.getName() + " -> " + f.getId());

                            // Guardar el Id de la carpeta...
                            folderId = f.getId();
                            break;
                        }
                    }
                    if (folderId != null) {
                        executeAction(true);
                    } else {
                        createAppFolder();
                    }
                })
                .addOnFailureListener(failureListener("searchAppFolder"));
    }

    /**
     * Overwrites a file named fileName if one already sits in the app folder, and otherwise
     * creates it. For an automatic upload the same listing is then pruned. That listing was taken
     * before this upload, so a newly created file is not among the entries considered.
     */
    private void searchFileOnFolder() {
        logMessage("searchFileOnFolder() -> " + fileName);
        driveService.listFiles(folderId)
                .addOnSuccessListener(fileList -> {
                    // Buscar si ya existe el Database para sobreescribir...
                    String fileId = null;
                    for (File f : fileList.getFiles()) {
                        logMessage("file: " + f.getName());
                        if (fileName.equals(f.getName())) {
                            fileId = f.getId();
                            break;
                        }
                    }
                    if (fileId != null) {
                        overwriteFileInFolder(fileId);
                    } else {
                        newFileInFolder();
                    }
                    // Solo en el backup automatico...
                    // Eliminar archivos mas antiguos (si excede la cantidad de 8)...
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        setListFiles(fileList);
                    }
                })
                .addOnFailureListener(failureListener("searchFileOnFolder"));
    }

    /**
     * Keeps only .db, .sqlite and .string names, storing each one's name, date, type and Drive id,
     * then prunes through cleanBackupFolder. Both the restore list and the automatic upload pass
     * through here, so opening the list can also delete old automatic backups.
     */
    private void setListFiles(FileList fileList) {

        for (File f : fileList.getFiles()) {
            String fileName = f.getName();
            String date = getDate(fileName);
            String type = getType(fileName);
            String extension = getExtension(fileName);
            if (extension != null) {
                if (extension.equals("db") ||
                        extension.equals("sqlite") ||
                        extension.equals("string")) {
                    listFiles.add(new ModelFileBackup(fileName, date, type, f.getId()));
                }
            }
        }

        // Despues de llenar el Array... (se determina cuantas copias eliminar)...
        cleanBackupFolder();
    }

    private void showDialogBackups() {

        // dialog es mic.app.gastosdiarios_clasico.utils.CustomDialog...
        final Dialog dialogBackups = dialog.buildDialog(R.layout.dialog_list_backups, true);
        TextView textTitle = dialog.setTitleDialog(R.id.titleDialog);
        ListView listBackups = dialog.setListViewDialog(R.id.listBackups);
        // This button is disabled when the list is empty and is then hidden in every case.
        Button buttonRestore = dialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonClose);

        if (listFiles.isEmpty())
            buttonRestore.setEnabled(false);

        textTitle.setText(R.string.database_drive);
        buttonRestore.setVisibility(View.INVISIBLE);

        // BACKUP_DRIVE tells the adapter which source the list shows.
        AdapterFileBackup adapter = new AdapterFileBackup(context, listFiles, BACKUP_DRIVE);
        listBackups.setAdapter(adapter);
        // Each tap downloads the entry at the same position in listFiles, which holds because the
        // adapter was given that same list.
        listBackups.setOnItemClickListener((parent, view, position, id) -> {
            ModelFileBackup fileBackup = listFiles.get(position);
            startDownload(fileBackup.getFileName(), fileBackup.getFileId());
        });

        // Closing the list ends the whole activity, not just the dialog.
        buttonCancel.setOnClickListener(v -> {
            logMessage("Session is over...");
            dialogBackups.dismiss();
            finish();
        });
    }

    /**
     * Opens a second connection dialog and rebinds progressAction, textMessage, textFileName and
     * buttonClose to its views. From then on, updateMessage and failure output go to this dialog
     * instead of the activity layout. Its close button only dismisses the dialog.
     */
    private Dialog showDialogDownloading() {
        Dialog dialogDownloading = new Dialog(context);
        dialogDownloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDownloading.setContentView(R.layout.dialog_connection);
        dialogDownloading.setCancelable(true);
        dialogDownloading.show();

        ImageView imageCloud = dialogDownloading.findViewById(R.id.imageLogo);
        TextView textCloud = dialogDownloading.findViewById(R.id.textTitle);
        imageCloud.setImageResource(R.drawable.drive);
        textCloud.setText(R.string.database_drive);

        progressAction = dialogDownloading.findViewById(R.id.progressAction);
        textMessage = dialogDownloading.findViewById(R.id.textMessage);
        textFileName = dialogDownloading.findViewById(R.id.textFileName);
        textMessage.setText(R.string.message_dropbox_02);

        buttonClose = dialogDownloading.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> dialogDownloading.dismiss());

        return dialogDownloading;
    }

    private void signInGoogleDrive() {
        logMessage("signInGoogleDrive()");

        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
        Intent intent = signInClient.getSignInIntent();
        // The result arrives in onActivityResult under REQUEST_CODE_SIGN_IN.
        startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
    }

    /**
     * Sorts dates ascending as text, ignoring case, then reverses the list so the newest comes
     * first. Dates in yyyy-MM-dd form order correctly as text: "2016-02-01" comes before
     * "2016-01-22" after the reverse.
     */
    private void sortListFiles() {
        Collections.sort(listFiles, (file1, file2) -> file1.getFileDate().compareToIgnoreCase(file2.getFileDate()));
        Collections.reverse(listFiles);
    }

    private void startDownload(String backupName, String driveFileId) {
        logMessage("startDownload() -> " + backupName);

        Dialog dialogDownloading = showDialogDownloading();
        // BackupManager picks the local file the backup is written to, based on the backup name.
        final java.io.File targetFile = backupManager.getFileContainer(backupName);

        driveService.download(targetFile, driveFileId)
                .addOnSuccessListener(aVoid -> {
                    logMessage("Download finished!");
                    // The download dialog is dismissed only on success. On failure it stays open
                    // and shows the error through the rebound views.
                    dialogDownloading.dismiss();
                    updateMessage(R.string.message_file_downloaded, backupName);
                    dialogRestoreBackup(targetFile);
                })
                .addOnFailureListener(failureListener("startDownload"));
    }

    /**
     * This leaves the final state: the message and file name are shown, the close button is
     * visible and the spinner is hidden.
     */
    private void updateMessage(int textResource, String filename) {
        textMessage.setText(textResource);
        textFileName.setText(filename);
        textFileName.setVisibility(View.VISIBLE);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    /**
     * status true means the step is over, so the close button shows and the spinner hides. False
     * keeps the spinner for work that is still running.
     */
    private void updateMessage(int textResource, boolean status) {
        textMessage.setText(textResource);

        buttonClose.setVisibility(status ? View.VISIBLE : View.GONE);
        progressAction.setVisibility(status ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            logMessage("REQUEST_CODE_SIGN_IN");
            // A cancelled or failed sign-in, or one without data, shows message_gmail_09 and the
            // close button, and nothing further runs.
            if (resultCode == Activity.RESULT_OK && data != null) {
                logMessage("Signed in successfully!");
                handleSignInResult(data);

            } else {
                logMessage("resultCode: " + resultCode);
                updateMessage(R.string.message_gmail_09, true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);

        context = this;
        backupManager = new BackupManager(this);
        func = new Function(this);
        dialog = new CustomDialog(this);

        Intent intent = getIntent();
        // "file_drive" is the name used on Drive and "file_path" is the local source for uploads.
        // Both are null when the extras are absent.
        fileName = intent.getStringExtra("file_drive");
        fileSource = intent.getStringExtra("file_path");
        driveAction = intent.getIntExtra("drive_action", 9 /*Valor irreconocible...*/);
        // The folder name is looked up both when searching for the folder and when creating it,
        // and it also names the Drive client.
        folderAppName = func.getstr(R.string.app_folder);

        ImageView imageCloud = findViewById(R.id.imageLogo);
        TextView textCloud = findViewById(R.id.textTitle);
        imageCloud.setImageResource(R.drawable.drive);
        textCloud.setText(R.string.database_drive);

        // These views are later replaced by those of the download dialog once
        // showDialogDownloading runs.
        progressAction = findViewById(R.id.progressAction);
        textMessage = findViewById(R.id.textMessage);
        textFileName = findViewById(R.id.textFileName);
        textMessage.setText(R.string.message_progress_07);

        buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> {
            logMessage("Session is over...");
            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prevenir de no volver a abrir el intent que inicia la sesión cuando 'finish()' es llamado...
        if (isFirstOpen) {
            signInGoogleDrive();
            isFirstOpen = false;
        }
    }
}
