/*
 * Runs one server exchange per launch, chosen by the integer extra "server_action": uploading a
 * backup (manual or automatic), listing the user's server backups with restore and delete-all, or
 * mailing a stored password. Upload and list first go through Google sign-in; onActivityResult
 * passes the account email to searchUser, which finds or creates the server user and hands its id
 * to execute. Every request is a Volley JSON POST to a URL made from a stored base plus a function
 * name. Failures that keep the screen open end in showMessageFinal, which writes into progress,
 * message and close-button fields that showDialogProgress can repoint to a separate dialog.
 */
package mic.app.gastosdiarios_clasico.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.AppController;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterFileBackup;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown as a dialog-styled activity with no title bar; it finishes when the user closes it, after
 * a successful automatic upload, or after backups are deleted.
 */
public class ServerApi extends Activity {

    /**
     * Log tag shared by every Log and VolleyLog call here.
     */
    private final static String TAG = "SERVER_RESPONSE";

    // File name server
    public static final String BACKUP_PREFERENCES = "backup_preferences";
    public static final String BACKUP_ACCOUNTS = "backup_accounts";
    public static final String BACKUP_BUDGETS = "backup_budgets";
    public static final String BACKUP_CARDVIEWS = "backup_cardviews";
    public static final String BACKUP_CATEGORIES = "backup_categories";
    public static final String BACKUP_CURRENCIES = "backup_currencies";
    public static final String BACKUP_EXTRAS = "backup_extras";
    public static final String BACKUP_AUTOMATICS = "backup_automatics";
    public static final String BACKUP_MOVEMENTS = "backup_movements";

    // Keys server
    public static final String KEY_ID_BACKUP = "id_backup";
    /**
     * Key for the server's user id, read from the search and create replies and sent when a backup
     * record is created.
     */
    public static final String KEY_ID_USER = "id_user";
    public static final String KEY_DATE_CREATION = "date_creation";
    public static final String KEY_CREATED_IN = "created_in";
    public static final String KEY_AUTOMATIC = "automatic";
    public static final String KEY_NAME = "name";
    public static final String KEY_NAME2 = "key_name";
    public static final String KEY_ID_OPERATION = "id_operation";
    public static final String KEY_ID_CATEGORY = "id_category";
    public static final String KEY_ID_ACCOUNT = "id_account";
    public static final String KEY_ID_EXTRA = "id_extra";
    public static final String KEY_DATE_INITIAL = "initial_date";
    public static final String KEY_DATE_FINAL = "final_date";
    public static final String KEY_SHOW = "show_card";
    public static final String KEY_CODE = "operation_code";
    public static final String KEY_NEGATIVE = "negative_limit";
    public static final String KEY_POSITIVE = "positive_limit";
    public static final String KEY_ICON = "icon_name";
    public static final String KEY_TIME = "time_record";
    public static final String KEY_DATE = "date_record";
    public static final String KEY_REPEAT = "repeat_number";
    public static final String KEY_DATE_NEXT = "next_date";
    public static final String KEY_BALANCE_FINAL = "final_balance";
    public static final String KEY_EACH = "each_number";

    // Server actions
    public static final int UPLOAD_FILE = 0;
    /**
     * Any action other than these three makes onResume skip sign-in and run
     * requestSendMailPassword instead.
     */
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;

    // Key functions
    private static final String FUNC_SEARCH_USER = "search_user";
    /**
     * Each FUNC_ value is appended to the base URL by getUrlServer to pick the server call.
     */
    private static final String FUNC_CREATE_USER = "create_user";
    private static final String FUNC_FORGOT_PASSWORD = "forgot_password";
    private static final String FUNC_CREATE_BACKUP = "create_backup";
    private static final String FUNC_SAVE_ALL_TABLES = "save_all_tables";
    private static final String FUNC_GET_BACKUPS_FROM_USER = "get_backups_from_user";
    private static final String FUNC_GET_ALL_TABLES = "get_all_tables";
    private static final String FUNC_DELETE_BACKUPS = "delete_backups";

    /**
     * Matched in onActivityResult to recognise the sign-in result.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;

    /**
     * Read once in onCreate; it picks the starting message, the sign-in or mail path, and the
     * branch taken in execute.
     */
    private int action;
    private Context context;
    private CustomDialog dialog;
    private BackupManager backupManager;
    private SharedPreferences preferences;
    private Function func;
    /**
     * Created by showDialogProgress for restore and delete; restore also hands it to
     * RestoreBackupJSON.
     */
    private Dialog dlgProgress;
    /**
     * These three start as the activity's own views and are replaced by the progress dialog's
     * views when showDialogProgress runs, so showMessageFinal writes to whichever set was assigned
     * last.
     */
    private ProgressBar progressAction;
    private TextView textMessage;
    private Button buttonClose;
    private Button buttonDeleteAll;
    private ListView listBackups;
    /**
     * Returning from the sign-in screen resumes this activity again; without this flag each resume
     * would launch sign-in anew.
     */
    private boolean isFirstOpen = true;

    /**
     * Backups from the last list response, in server order; the list rows, restore by position and
     * delete-all all read from it.
     */
    private List<ModelFileBackup> listFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);

        context = this;
        backupManager = new BackupManager(this);
        dialog = new CustomDialog(this);
        func = new Function(this);
        preferences = func.getSharedPreferences();

        Intent intent = getIntent();
        // A missing extra means UPLOAD_FILE.
        action = intent.getIntExtra("server_action", UPLOAD_FILE);

        ImageView imageView = (ImageView) this.findViewById(R.id.imageLogo);
        TextView textTitle = (TextView) this.findViewById(R.id.textTitle);

        imageView.setImageResource(R.drawable.server);
        textTitle.setText(getString(R.string.database_server));

        progressAction = (ProgressBar) this.findViewById(R.id.progressAction);
        textMessage = (TextView) this.findViewById(R.id.textMessage);
        String message;
        // Uploads start with one message, while the list and password actions start with another.
        if (action == UPLOAD_FILE || action == UPLOAD_AUTOMATIC_BACKUP) {
            message = getString(R.string.message_dropbox_01);
        } else {
            message = getString(R.string.message_progress_07);
        }
        textMessage.setText(message);

        buttonClose = (Button) this.findViewById(R.id.buttonClose);
        // Hidden until showMessageFinal reports an outcome.
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(view -> finish());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Work starts on the first resume rather than in onCreate, and the flag keeps it from
        // running again.
        if (isFirstOpen) {
            isFirstOpen = false;
            if (action == UPLOAD_FILE || action == GET_FILE_LIST || action == UPLOAD_AUTOMATIC_BACKUP) {
                signIn();
            } else {
                requestSendMailPassword();
            }
        }
    }

    /**
     * Runs once the server user is known. idUser comes from the reply and is empty if the key was
     * missing, since getString falls back to ""; the list action uses only the email. Other action
     * values do nothing here, and onResume never routes them through sign-in.
     */
    private void execute(String email, String idUser) {
        switch (action) {
            case UPLOAD_FILE:
                createBackup(idUser, false);
                break;
            case GET_FILE_LIST:
                getBackups(email);
                break;
            case UPLOAD_AUTOMATIC_BACKUP:
                createBackup(idUser, true);
                break;
        }
    }

    /**
     * Asks the server whether the account exists. A success reply carries the user id; any other
     * reply, including one without a "success" key, leads to createUser.
     */
    private void searchUser(String email) {
        String url = getUrlServer(FUNC_SEARCH_USER);
        if (!url.isEmpty()) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, getUserObject(email),
                    response -> {
                        logMessage("searchUser(): " + response.toString());
                        if (isSuccess(response)) {
                            execute(email, getString(KEY_ID_USER, response));
                        } else {
                            createUser(email);
                        }
                    },
                    error -> {
                        String message = "searchUser(): " + error.getMessage();
                        VolleyLog.d(TAG, message);
                        // A refused connection is recognised only by the text of the error message
                        // and shown as the connection-failure string with code 5002; other errors
                        // show their raw message.
                        if (message.contains("java.net.ConnectException")) {
                            String messageConnect = func.getstr(R.string.message_failed_connection) + "\n\ncode = 5002";
                            showMessageFinal(messageConnect);
                        } else {
                            showMessageFinal(message);
                        }
                    });
            AppController.getInstance().addToRequestQueue(request, "searching_user");
        } else {
            String messageConnect = func.getstr(R.string.message_failed_connection) + "\n\ncode = 5001";
            showMessageFinal(messageConnect);
        }
    }

    /**
     * Registers the email through createUserObject; on success the new user id continues into
     * execute, otherwise the server's "message" text is shown.
     */
    private void createUser(String email) {
        String url = getUrlServer(FUNC_CREATE_USER);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, createUserObject(email),
                response -> {
                    Log.i(TAG, "createUser(): " + response.toString());
                    if (isSuccess(response)) {
                        execute(email, getString(KEY_ID_USER, response));
                    } else {
                        showMessageFinal(getString("message", response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "createUser(): " + error.getMessage());
                    showMessageFinal("createUser(): " + error.getMessage());
                });
        AppController.getInstance().addToRequestQueue(request, "searching_user");
    }

    /**
     * First step of an upload: asks the server for a new backup record. Example: a manual upload
     * for user 7 posts {"id_user":"7","created_in":"V2","automatic":"0"}, and the returned
     * id_backup then goes to sendTables.
     */
    private void createBackup(String idUser, boolean automatic) {
        JSONObject object = new JSONObject();
        insert(KEY_ID_USER, idUser, object);
        insert(KEY_CREATED_IN, "V2", object);
        insert(KEY_AUTOMATIC, automatic ? "1" : "0", object);
        String url = getUrlServer(FUNC_CREATE_BACKUP);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                response -> {
                    Log.d(TAG, "createBackup(): " + response.toString());
                    if (isSuccess(response)) {
                        // The new backup id ties the tables sent next to this record.
                        sendTables(getString(KEY_ID_BACKUP, response), automatic);
                    } else {
                        showMessageFinal(getString("message", response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "createBackup(): " + error.getMessage());
                    showMessageFinal("createBackup(): " + error.getMessage());
                });
        AppController.getInstance().addToRequestQueue(request, "creating_backup");
    }

    /**
     * Second step: wraps the local tables, built by CreateBackupJSON for this backup id, under
     * "content" next to the id and posts them. A copy of the full payload is written to
     * jsonDatabase.txt in the app's temp folder before the request is queued.
     */
    private void sendTables(String idBackup, boolean automatic) {
        logMessage("sendTables()");
        JSONObject object = new JSONObject();
        insert(KEY_ID_BACKUP, idBackup, object);
        try {
            object.put("content", new CreateBackupJSON(context, idBackup).createBackup());
        } catch (JSONException e) {
            showMessageFinal("Failed to create json tables: " + e.getMessage());
            // Stops before any request when the tables can't be turned into JSON.
            return;
        }
        writeToFile("jsonDatabase.txt", object.toString());
        String url = getUrlServer(FUNC_SAVE_ALL_TABLES);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                response -> {
                    Log.d(TAG, "sendTables(): " + response.toString());
                    if (isSuccess(response)) {
                        String message = context.getResources().getString(R.string.message_saved_backup);
                        // An automatic upload closes silently on success; a manual one shows the
                        // saved message and waits for the close button.
                        if (automatic) {
                            finish();
                        } else {
                            showMessageFinal(message);
                        }
                    } else {
                        // A rejected save expects "message" to be an array and shows its items one
                        // per line.
                        showMessageFinal(getMessageError(response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "sendTables(): " + error.getMessage());
                    showMessageFinal("sendTables(): " + error.getMessage());
                });
        AppController.getInstance().addToRequestQueue(request, "sending_tables");
    }

    /**
     * Fetches all tables of one backup and hands the reply, with the progress dialog, to
     * RestoreBackupJSON. Because showDialogProgress runs first, any later message from this method
     * appears in that dialog, not in the activity's own layout.
     */
    private void restore(String idBackup) {
        showDialogProgress(R.string.message_dropbox_02);
        JSONObject object = new JSONObject();
        insert(KEY_ID_BACKUP, idBackup, object);
        String url = getUrlServer(FUNC_GET_ALL_TABLES);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                response -> {
                    logMessage("restore(): " + response.toString());
                    if (isSuccess(response)) {
                        RestoreBackupJSON restoreBackup = new RestoreBackupJSON(context, response);
                        restoreBackup.setParentDialog(dlgProgress);
                        restoreBackup.execute();
                        // The raw reply is saved to jsonResponse.txt after the restore has been
                        // started.
                        writeToFile("jsonResponse.txt", response.toString());
                    } else {
                        showMessageFinal(getString("message", response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "restore(): " + error.getMessage());
                    showMessageFinal("restore(): " + error.getMessage());
                });
        AppController.getInstance().addToRequestQueue(request, "getting_backup_by_id");
    }

    /**
     * Sends the stored password to the stored recovery email through forgot_password, with no
     * sign-in. Both values come from preferences; an empty email ends before any request, while an
     * empty password is sent as it is.
     */
    public void requestSendMailPassword() {
        logMessage("requestSendMailPassword()");
        String password = preferences.getString("password", "");
        String email = preferences.getString("password_email", "");
        if (email.isEmpty()) {
            showMessageFinal("requestSendMailPassword(): " + func.getstr(R.string.message_email_empty));
            return;
        }
        String url = getUrlServer(FUNC_FORGOT_PASSWORD);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, getPasswordObject(email, password),
                response -> {
                    logMessage("requestSendMailPassword(): " + response.toString());
                    if (isSuccess(response)) {
                        // The email is appended to the confirmation so the user sees where the
                        // mail went.
                        showMessageFinal(func.getstr(R.string.password_message) + email);
                    } else {
                        showMessageFinal(func.getstr(R.string.message_error_try_again));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "requestSendMailPassword(): " + error.getMessage());
                    showMessageFinal("requestSendMailPassword(): " + error.getMessage());
                });
        AppController.getInstance().addToRequestQueue(request, "sending_email_to_recover_password");
    }

    /**
     * Lists backups for the signed-in email. The reply goes to processList whatever its success
     * flag, so a reply without a "content" array just yields an empty list.
     */
    public void getBackups(String email) {
        String url = getUrlServer(FUNC_GET_BACKUPS_FROM_USER);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, getUserObject(email),
                response -> {
                    logMessage("getBackups(): " + response.toString());
                    processList(response);
                },
                error -> {
                    VolleyLog.d(TAG, "getBackups(): " + error.getMessage());
                    showMessageFinal("getBackups(): " + error.getMessage());
                });
        AppController.getInstance().addToRequestQueue(request, "searching_backups_from_user");
    }

    /**
     * Rebuilds listFiles from the "content" array before the dialog opens. Missing keys become
     * empty strings and a non-object element becomes an empty object, so every array entry still
     * gives one row.
     */
    private void processList(JSONObject object) {
        JSONArray array = getContent(object);
        listFiles.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = getJSON(i, array);
            String idBackup = getString(KEY_ID_BACKUP, json);
            String dateCreation = getString(KEY_DATE_CREATION, json);
            String createdIn = getString(KEY_CREATED_IN, json);
            listFiles.add(new ModelFileBackup(idBackup, dateCreation, createdIn));
        }
        dialogBackups();
    }

    /**
     * Builds the backup list dialog through CustomDialog and wires its views. listBackups and
     * buttonDeleteAll are kept in fields because updateList changes them after a delete; close
     * dismisses the dialog and finishes the activity.
     */
    private void dialogBackups() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_list_backups, true);
        TextView textTitle = this.dialog.setTitleDialog(R.id.titleDialog);
        listBackups = this.dialog.setListViewDialog(R.id.listBackups);
        buttonDeleteAll = this.dialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = this.dialog.setButtonDialog(R.id.buttonClose);

        // With nothing to delete, delete-all starts disabled.
        if (listFiles.isEmpty()) {
            buttonDeleteAll.setEnabled(false);
        }

        textTitle.setText(R.string.database_server);

        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, BackupManager.BACKUP_SERVER));

        listBackups.setOnItemClickListener((adapterView, view, position, id) -> {
            // The position indexes listFiles, the same list the adapter was built from.
            String id_backup = listFiles.get(position).getIdBackup();
            dialogRestoreBackup(id_backup);
        });

        buttonDeleteAll.setOnClickListener(view -> deleteAllBackups());

        buttonClose.setOnClickListener(view -> {
            dialog.dismiss();
            finish();
        });
    }

    /**
     * Restore runs only after OK, and the confirmation is dismissed before the request starts.
     */
    private void dialogRestoreBackup(String id_backup) {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_04);

        buttonOk.setOnClickListener(view -> {
            dialog.dismiss();
            restore(id_backup);
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Asks before deleting every listed backup; yes starts deleteBackups and then closes the
     * prompt, no just closes it.
     */
    private void deleteAllBackups() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_10);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(view -> {
            deleteBackups();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Posts the ids of all backups in listFiles as a "content" array; two rows with ids 12 and 15
     * send {"content":["12","15"]}. On success it toasts, empties the list and disables delete-all
     * through updateList, then finishes the activity.
     */
    private void deleteBackups() {
        showDialogProgress(R.string.message_deleting_backups);
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (ModelFileBackup file : listFiles) {
                array.put(file.getIdBackup());
            }
            object.put("content", array);
        } catch (JSONException e) {
            showMessageFinal("Failed to create json list: " + e.getMessage());
            return;
        }
        String url = getUrlServer(FUNC_DELETE_BACKUPS);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                response -> {
                    logMessage("deleteBackups(): " + response.toString());
                    if (isSuccess(response)) {
                        func.toast(R.string.message_deleted_backups);
                        // Runs before finish, clearing the rows of the list dialog that is still
                        // open.
                        updateList();
                        finish();
                    } else {
                        showMessageFinal(getString("message", response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "deleteBackups(): " + error.getMessage());
                    showMessageFinal("deleteBackups(): " + error.getMessage());
                });
        AppController.getInstance().addToRequestQueue(request, "deleting_backup_by_id");
    }

    /**
     * Opens the Google sign-in screen asking for the email; the result arrives in onActivityResult
     * under REQUEST_CODE_SIGN_IN.
     */
    private void signIn() {
        logMessage("signIn()");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        Intent signInIntent = GoogleSignIn.getClient(this, gso).getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in result is handled; other request codes are ignored.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when sign-in failed, which shows the same
                    // message as a cancelled sign-in.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    logMessage("Signed in successfully: " + account.getEmail());
                    searchUser(account.getEmail());
                } catch (ApiException e) {
                    logMessage("signInResult failed code:" + String.valueOf(e.getStatusCode()));
                    showMessageFinal(func.getstr(R.string.message_gmail_09));
                }
            } else {
                showMessageFinal(func.getstr(R.string.message_gmail_09));
            }
        }
    }

    /**
     * Opens a cancelable progress dialog with the same layout as the activity and repoints
     * progressAction, textMessage and buttonClose to it. In this dialog the close button only
     * dismisses the dialog, so the activity stays open underneath.
     */
    private void showDialogProgress(int idMessage) {
        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageView = (ImageView) dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = (TextView) dlgProgress.findViewById(R.id.textTitle);

        imageView.setImageResource(R.drawable.server);
        textTitle.setText(getString(R.string.database_server));

        progressAction = (ProgressBar) dlgProgress.findViewById(R.id.progressAction);
        textMessage = (TextView) dlgProgress.findViewById(R.id.textMessage);
        TextView textFileName = (TextView) dlgProgress.findViewById(R.id.textFileName);
        // The file-name line of the shared layout has no use here.
        textFileName.setVisibility(View.GONE);
        textMessage.setText(idMessage);

        buttonClose = (Button) dlgProgress.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(view -> dlgProgress.dismiss());
    }

    /**
     * Body for search_user and get_backups_from_user: email and client version at the top level,
     * and licence, device and location data under "content". A JSONException is only logged, so a
     * partly filled object can still be sent.
     */
    private JSONObject getUserObject(String email) {
        JSONObject object = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            content.put("license", func.isPRO() ? "1" : "0");
            content.put("android_v2", "1");
            content.put("version_v2", func.getAppVersion());
            content.put("country_code", preferences.getString("user_country_code", ""));
            content.put("city", preferences.getString("user_city", ""));
            content.put("device_name", Build.DEVICE);
            content.put("device_model", Build.MODEL);
            content.put("device_os_version", Build.VERSION.RELEASE);
            object.put("email", email);
            object.put("version", "V2");
            object.put("content", content);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create json user: " + e.getMessage());
        }
        return object;
    }

    /**
     * Flat body for create_user: the same device and location fields as getUserObject but at the
     * top level, an empty password, android_v2 set to "1", and android_v3 and ios set to "0".
     */
    private JSONObject createUserObject(String email) {
        JSONObject object = new JSONObject();
        try {
            object.put("email", email);
            object.put("password", "");
            object.put("license", func.isPRO() ? "1" : "0");
            object.put("android_v2", "1");
            object.put("android_v3", "0");
            object.put("ios", "0");
            object.put("version_v2", func.getAppVersion());
            object.put("version_v3", "");
            object.put("version_ios", "");
            object.put("country_code", preferences.getString("user_country_code", ""));
            object.put("city", preferences.getString("user_city", ""));
            object.put("device_name", Build.DEVICE);
            object.put("device_model", Build.MODEL);
            object.put("device_os_version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create json user: " + e.getMessage());
        }
        return object;
    }

    /**
     * Body for forgot_password: the address, a subject made of the app name and the recover title
     * joined by ": ", and a message text that ends with the password after a space.
     */
    private JSONObject getPasswordObject(String email, String password) {
        JSONObject object = new JSONObject();
        Log.i(TAG, "getPasswordObject()");
        try {
            String app = func.getstr(R.string.app_name);
            String subject = func.getstr(R.string.password_recover);
            String text = func.getstr(R.string.password_text_2);
            object.put("email", email);
            object.put("password", password);
            object.put("subject", app + ": " + subject);
            object.put("message", text + " " + password);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create json password: " + e.getMessage());
        }
        // The object holds the password, so only its keys are logged
        Log.i(TAG, "json keys: " + object.names());
        return object;
    }

    /**
     * Writes the text into the app folder's temp directory under external storage, replacing any
     * earlier file of that name. Failures, such as a missing temp directory, are only logged, so
     * the upload or restore goes on. The bytes use the platform's default charset.
     */
    private void writeToFile(String fileName, String content) {
        try {
            File path = Environment.getExternalStorageDirectory();
            File file = new File(path, backupManager.getFolderApp() + "/temp/" + fileName);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(content.getBytes());
            }
        } catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }

    /**
     * Example: {"message":["a","b"]} gives the header line, then "a" and "b" on their own lines
     * with no trailing newline; if "message" is missing or not an array, only the header comes
     * back.
     */
    private String getMessageError(JSONObject object) {
        StringBuilder builder = new StringBuilder();
        builder.append("The server reports some errors:\n");
        try {
            JSONArray array = object.getJSONArray("message");
            for (int i = 0; i < array.length(); i++) {
                builder.append(array.get(i));
                if (i < (array.length() - 1)) {
                    builder.append("\n");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get message error: " + e.getMessage());
        }
        return builder.toString();
    }

    /**
     * Logs instead of throwing, so callers can build request bodies without their own try blocks.
     */
    private void insert(String name, String value, JSONObject object) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to insert: " + value + " in key: " + name + "\n" + e.getMessage());
        }
    }

    /**
     * Returns "" when the key is missing, so callers get an empty id or message rather than an
     * exception; non-string values come back as their text.
     */
    private String getString(String name, JSONObject object) {
        String text = "";
        try {
            text = object.getString(name);
        } catch (JSONException e) {
            Log.e(TAG, "getString() : " + e.getMessage());
        }
        return text;
    }

    /**
     * A missing "success" key counts as failure, which in searchUser means creating a new user.
     */
    private boolean isSuccess(JSONObject json) {
        boolean success = false;
        try {
            success = json.getBoolean("success");
        } catch (JSONException e) {
            Log.e(TAG, "isSuccess(): " + e.getMessage());
        }
        return success;
    }

    /**
     * Falls back to an empty array, so processList builds an empty list.
     */
    private JSONArray getContent(JSONObject json) {
        JSONArray array = new JSONArray();
        try {
            array = json.getJSONArray("content");
        } catch (JSONException e) {
            Log.e(TAG, "getContent(): " + e.getMessage());
        }
        return array;
    }

    /**
     * An unreadable element yields an empty object, whose fields then read as empty strings.
     */
    private JSONObject getJSON(int position, JSONArray array) {
        JSONObject json = new JSONObject();
        try {
            json = array.getJSONObject(position);
        } catch (JSONException e) {
            Log.e(TAG, "getJSON(): " + e.getMessage());
        }
        return json;
    }

    /**
     * End state for every outcome that keeps the screen open: shows the text, reveals close and
     * hides the spinner, on whichever views the shared fields point to at that moment.
     */
    private void showMessageFinal(String message) {
        logMessage(message);
        textMessage.setText(message);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    /**
     * Base from preferences, with a built-in default, followed by the function name as the value
     * of the apicall query parameter.
     */
    private String getUrlServer(String function) {
        return preferences.getString("url_server_api", "https://www.server.example/api-db/dbAPI.php?apicall=") + function;
    }

    /**
     * Gives the list view a fresh adapter over the now empty list, so the open dialog shows no
     * rows and nothing is left to delete.
     */
    private void updateList() {
        listFiles.clear();
        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, BackupManager.BACKUP_SERVER));
        buttonDeleteAll.setEnabled(false);
    }

    /**
     * All info logging goes through here under TAG.
     */
    private void logMessage(String message) {
        Log.i(TAG, message);
    }
}
