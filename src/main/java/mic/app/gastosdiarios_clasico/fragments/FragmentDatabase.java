/*
 * Fragment screen where the user picks how often the database is backed up automatically, where
 * those backups go and over which connection, and where manual backups, restores, a reset and
 * table details are started. The three settings live in SharedPreferences under "backup_period",
 * "backup_send_to" and "backup_connection". Each row opens a list dialog whose tapped position is
 * stored directly as the value. The create and search buttons open one option list, and execute
 * sends the tapped position to the device, server, Google Drive, Dropbox or Gmail handler. On the
 * first resume the write-storage permission is checked, and the result enables or disables the
 * action buttons.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterBackupOption;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.files.ResetDatabase;
import mic.app.gastosdiarios_clasico.files.SearchBackupsOnDevice;
import mic.app.gastosdiarios_clasico.google.DriveV3;
import mic.app.gastosdiarios_clasico.google.GmailApi;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.TestData;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentDatabase extends Fragment
{
    /**
     * Set in onAttach, which runs before onCreateView, so every helper built there already has a
     * non-null context and activity.
     */
    private Activity activity;
    private SharedPreferences sp;
    private BackupManager backupManager;
    private Database database;
    private Function func;
    private Theme theme;
    private CustomDialog dialog;
    private Button buttonCreate, buttonSearch, buttonReset, buttonDetails;
    private TextView spinnerBackup, spinnerSendTo, spinnerConnection;
    private LinearLayout layoutSendTo, layoutConnection;
    /**
     * Keeps the analytics call and the permission check to the first onResume of this fragment
     * instance.
     */
    private boolean isFirstOpen = true;
    private Context context;
    /**
     * Counts taps on the version text in the details dialog. It starts at 1, so the third tap
     * triggers activateTest, and it is never reset.
     */
    private int counterTest = 1;

    /**
     * File name used for temporary, device, Drive and Dropbox copies and in the Gmail subject.
     */
    private static final String backupName = "database.sqlite";
    private static final String TAG = "FRAGMENT_DATABASE";

    /**
     * Stored "backup_period" values. They also equal positions in the period list built by
     * getListMenu.
     */
    private static final int PERIOD_NEVER = 0;
    private static final int PERIOD_DAILY = 1;
    private static final int PERIOD_WEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;

    /**
     * Stored "backup_connection" values, matching the two connection list positions in order.
     */
    private static final int CONNECTION_ONLY_WIFI = 0;
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;

    /**
     * These identify the three settings rows. getListSendTo also compares a tapped send-to
     * position with DATABASE_PERIOD, whose value 0 is the device.
     */
    private static final int DATABASE_PERIOD = 0;
    private static final int DATABASE_SEND_TO = 1;
    private static final int DATABASE_CONNECTION = 2;

    /**
     * Dialog types for dialogBackup. BACKUP_CREATE adds a Gmail entry that search lacks.
     */
    private static final int BACKUP_CREATE = 0;
    private static final int BACKUP_SEARCH = 1;

    /**
     * Request code that onRequestPermissionsResult matches to tell this request apart from others.
     */
    private static final int REQUEST_WRITE_PERMISSION = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_database, container, false);
        theme = new Theme(context, rootView);
        database = new Database(context);
        func = new Function(context);
        backupManager = new BackupManager(context);
        // Runs on every view creation, before the last-backup date is read further down, so that
        // date can reflect a backup made just now.
        backupManager.createAutomaticBackup();
        dialog = new CustomDialog(context);
        sp = func.getSharedPreferences();
        layoutSendTo = rootView.findViewById(R.id.layoutSendTo);
        layoutConnection = rootView.findViewById(R.id.layoutConnection);

        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        spinnerBackup = theme.setSpinner(R.id.spinnerBackup);
        spinnerSendTo = theme.setSpinner(R.id.spinnerSendTo);
        spinnerConnection = theme.setSpinner(R.id.spinnerConnection);

        // Labels are filled before updateScreen so the rows show the stored values when they first
        // become visible.
        spinnerBackup.setText(updateText(DATABASE_PERIOD));
        spinnerSendTo.setText(updateText(DATABASE_SEND_TO));
        spinnerConnection.setText(updateText(DATABASE_CONNECTION));
        updateScreen();

        spinnerBackup.setOnClickListener(v -> getListBackups());
        spinnerSendTo.setOnClickListener(v -> getListSendTo());
        spinnerConnection.setOnClickListener(v -> getListConnection());

        buttonCreate = theme.setButton(R.id.buttonCreate);
        buttonSearch = theme.setButton(R.id.buttonSearch);
        buttonReset = theme.setButton(R.id.buttonReset);
        buttonDetails = theme.setButton(R.id.buttonDetails);

        TextView textDate = theme.setTextView(R.id.textLastBackup);
        // Shows the date BackupManager reports for the last backup. It is read once here and is
        // not refreshed while the view lives.
        textDate.setText(backupManager.getBackupDate());

        buttonCreate.setOnClickListener(v -> dialogBackup(BACKUP_CREATE));
        buttonSearch.setOnClickListener(v -> dialogBackup(BACKUP_SEARCH));
        buttonReset.setOnClickListener(v -> dialogResetDatabase());
        buttonDetails.setOnClickListener(v -> dialogDatabaseDetails());
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Any other request code goes to the superclass unchanged.
        if (requestCode == REQUEST_WRITE_PERMISSION)
        {
            // An empty grantResults (the request was interrupted) stores nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                // On denial the stored flag turns false, and savePermission also disables the four
                // action buttons.
                dialog.dialogPermission(1003);
                savePermission(false);
            }
            else if (grantResults.length > 0)
            {
                savePermission(true);
                // A grant stores true, re-enables the buttons and creates the app folders before
                // the toast.
                func.toast(R.string.message_toast_12);
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The cast requires the fragment to be attached to an Activity, as an ordinary
        // FragmentActivity host is.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only on the first opening of the fragment
        if (isFirstOpen)
        {
            new SetAnalytics(context);
            // Runs after the analytics object is built and only once, so a permission dialog is
            // not asked again on each return to the screen.
            reviewWritePermission();
            isFirstOpen = false;
        }
    }

    /**
     * Shows or hides the send-to and connection rows from the stored settings. INVISIBLE keeps
     * their space, so the layout does not shift.
     */
    private void updateScreen()
    {
        int backup = sp.getInt("backup_period", PERIOD_DAILY);
        // Send-to values are 0 device, 1 server, 2 Drive, 3 Dropbox, as BackupManager names them.
        int sendTo = sp.getInt("backup_send_to", BackupManager.BACKUP_DEVICE);

        if (backup == PERIOD_NEVER)
        {
            // With no automatic backups, the destination and connection choices do not matter, so
            // both rows are hidden.
            layoutSendTo.setVisibility(View.INVISIBLE);
            layoutConnection.setVisibility(View.INVISIBLE);
        }
        else
        {
            layoutSendTo.setVisibility(View.VISIBLE);

            if (sendTo == BackupManager.BACKUP_DEVICE)
            {
                // A device backup needs no network, so only remote targets show the connection
                // row.
                layoutConnection.setVisibility(View.INVISIBLE);
            }
            else
            {
                layoutConnection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps a stored setting to its label. A stored value outside the known codes matches no branch
     * and returns the empty string.
     */
    private String updateText(int option)
    {
        String text = "";

        // TEXT 1
        if (option == DATABASE_PERIOD)
        {
            // The default of PERIOD_DAILY must match the one in updateScreen and getListBackups,
            // or a fresh install would show one period and highlight another.
            int period = sp.getInt("backup_period", PERIOD_DAILY);
            if (period == PERIOD_NEVER) text = func.getstr(R.string.never);
            if (period == PERIOD_DAILY) text = func.getstr(R.string.daily);
            if (period == PERIOD_WEEKLY) text = func.getstr(R.string.weekly);
            if (period == PERIOD_MONTHLY) text = func.getstr(R.string.monthly);
        }

        // TEXT 2
        if (option == DATABASE_SEND_TO)
        {
            int sendTo = sp.getInt("backup_send_to", BackupManager.BACKUP_DEVICE);
            if (sendTo == BackupManager.BACKUP_DEVICE) text = func.getstr(R.string.database_device);
            if (sendTo == BackupManager.BACKUP_SERVER) text = func.getstr(R.string.database_server);
            if (sendTo == BackupManager.BACKUP_DRIVE) text = func.getstr(R.string.database_drive);
            if (sendTo == BackupManager.BACKUP_DROPBOX) text = func.getstr(R.string.database_dropbox);
        }

        // TEXT 3
        if (option == DATABASE_CONNECTION)
        {
            int connection = sp.getInt("backup_connection", CONNECTION_ONLY_WIFI);
            if (connection == CONNECTION_ONLY_WIFI) text = func.getstr(R.string.database_backup_connection_01);
            if (connection == CONNECTION_WIFI_OR_CELLULAR) text = func.getstr(R.string.database_backup_connection_02);
        }

        return text;
    }

    /**
     * Builds the entries for one settings dialog. Order matters, because the tapped position is
     * saved as the setting's value: for example, position 2 in the period list stores
     * PERIOD_WEEKLY.
     */
    private List<ModelImageText> getListMenu(int option)
    {
        List<ModelImageText> list = new ArrayList<>();

        // PERIOD SPINNER
        if (option == DATABASE_PERIOD)
        {
            list.add(new ModelImageText(R.drawable.option_remove_icon, R.string.never));
            list.add(new ModelImageText(R.drawable.settings_format_date, R.string.daily));
            list.add(new ModelImageText(R.drawable.settings_format_date, R.string.weekly));
            list.add(new ModelImageText(R.drawable.settings_format_date, R.string.monthly));
        }

        // SEND TO SPINNER
        if (option == DATABASE_SEND_TO)
        {
            list.add(new ModelImageText(R.drawable.cellphone_medium, R.string.database_device));
            list.add(new ModelImageText(R.drawable.server_medium, R.string.database_server));
            list.add(new ModelImageText(R.drawable.drive_medium, R.string.database_drive));
            list.add(new ModelImageText(R.drawable.dropbox_medium, R.string.database_dropbox));
        }

        // CONNECTION SPINNER
        if (option == DATABASE_CONNECTION)
        {
            list.add(new ModelImageText(R.drawable.backups_wifi, R.string.database_backup_connection_01));
            list.add(new ModelImageText(R.drawable.backups_mobile_data, R.string.database_backup_connection_02));
        }

        return list;
    }

    /**
     * Entries for the create or search dialog, in the order execute expects: device at 0, then
     * server, Drive and Dropbox. Gmail is fifth and only present for create.
     */
    private List<ModelImageText> getListOptions(int option)
    {
        List<ModelImageText> list = new ArrayList<>();
        list.add(add(R.string.database_device, R.drawable.cellphone_medium, false));
        list.add(add(R.string.database_server, R.drawable.server_medium, true));
        list.add(add(R.string.database_drive, R.drawable.drive_medium, true));
        list.add(add(R.string.database_dropbox, R.drawable.dropbox_medium, true));
        if (option == BACKUP_CREATE)
        {
            list.add(add(R.string.database_gmail, R.drawable.gmail_medium, true));
        }
        return list;
    }

    /**
     * Builds one backup-option entry. Without PRO, entries flagged license get the license label
     * appended in parentheses. The device entry passes false, so it never gets it.
     */
    private ModelImageText add(int text, int icon, boolean license)
    {
        String texto = func.getstr(text);
        String licencia = " (" + func.getstr(R.string.dialog_license) + ")";

        if (func.isPRO())
        {
            return new ModelImageText(texto, icon);
        }
        else
        {
            return new ModelImageText(texto + (license ? licencia : ""), icon);
        }
    }

    private void getListSendTo()
    {
        List<ModelImageText> list = getListMenu(DATABASE_SEND_TO);
        int opcion = sp.getInt("backup_send_to", BackupManager.BACKUP_DEVICE);
        // Highlights the current destination by using the stored value as a list index, so the
        // stored value must lie in 0..3 or get throws.
        list.get(opcion).setChecked(true);

        Dialog mDialog = dialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = dialog.setListViewDialog(R.id.listView);

        AdapterImageText adapter = new AdapterImageText(context, func.isTablet(), list, false);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            ModelImageText model = list.get(position);

            // Position 0, the device, is free. Any other destination needs PRO, otherwise the
            // license dialog opens and nothing is saved.
            if (position == DATABASE_PERIOD)
            {
                // The position is passed as the send-to code, which works because list order
                // matches BackupManager's codes. The label is passed as a resource id.
                applyChanges(model.getString(), position);
            }
            else
            {
                if (func.isPRO())
                {
                    applyChanges(model.getString(), position);
                }
                else
                {
                    dialog.dialogLicenseRequired();
                }
            }

            // The list dialog closes whatever the outcome, including when applyChanges refused the
            // choice and opened its own message.
            mDialog.dismiss();
        });
    }

    private void getListBackups()
    {
        List<ModelImageText> list = getListMenu(DATABASE_PERIOD);
        int backup_period = sp.getInt("backup_period", PERIOD_DAILY);
        // As with the send-to list, the stored period doubles as the index to check, so only
        // values 0..3 are valid.
        list.get(backup_period).setChecked(true);

        Dialog mDialog = dialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = dialog.setListViewDialog(R.id.listView);

        // Unlike the send-to list, this adapter gets true as its last argument. The connection
        // list passes the same.
        AdapterImageText adapter = new AdapterImageText(context, func.isTablet(), list, true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            ModelImageText model = list.get(position);
            spinnerBackup.setText(model.getString());
            // Storing the position works because the list order follows
            // PERIOD_NEVER..PERIOD_MONTHLY.
            sp.edit().putInt("backup_period", position).apply();
            resetBackupDate();
            // Changing the period to or from never changes which rows are visible, so the screen
            // is redrawn.
            updateScreen();
            mDialog.dismiss();
        });
    }

    private void getListConnection()
    {
        List<ModelImageText> list = getListMenu(DATABASE_CONNECTION);
        int connection = sp.getInt("backup_connection", CONNECTION_ONLY_WIFI);
        list.get(connection).setChecked(true);

        Dialog mDialog = dialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = dialog.setListViewDialog(R.id.listView);

        AdapterImageText adapter = new AdapterImageText(context, func.isTablet(), list, true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            ModelImageText model = list.get(position);
            spinnerConnection.setText(model.getString());
            sp.edit().putInt("backup_connection", position).apply();
            // No updateScreen call here: the connection setting does not affect which rows are
            // shown.
            resetBackupDate();
            mDialog.dismiss();
        });
    }

    /**
     * Saves a new destination only if it is ready. The server and Drive need a signed-in Google
     * account. Dropbox needs a non-zero "dropbox" preference. Otherwise the matching message is
     * shown and the old value stays.
     */
    private void applyChanges(int text, int option)
    {
        boolean allowed = true;

        // The same sign-in check serves both the server and Drive. Only the title and icon of the
        // message differ.
        if (option == BackupManager.BACKUP_SERVER && GoogleSignIn.getLastSignedInAccount(activity) == null)
        {
            showMessageError("server");
            allowed = false;
        }

        if (option == BackupManager.BACKUP_DRIVE && GoogleSignIn.getLastSignedInAccount(activity) == null)
        {
            showMessageError("drive");
            allowed = false;
        }

        if (option == BackupManager.BACKUP_DROPBOX && sp.getInt("dropbox", 0) == 0)
        {
            showMessageError("dropbox");
            allowed = false;
        }

        if (allowed)
        {
            // The label, the stored value, the cleared dates and the row visibility change
            // together, only once every check has passed.
            spinnerSendTo.setText(text);
            sp.edit().putInt("backup_send_to", option).apply();
            resetBackupDate();
            updateScreen();
        }
    }

    // Show message error
    private void showMessageError(String option)
    {
        // Defaults shown if the option string matches none of the three known names.
        int title = R.string.dialog_attention;
        int icon = R.drawable.icon_attention;

        if (option.equals("server")) {
            title = R.string.database_server;
            icon = R.drawable.server;
        }

        if (option.equals("drive")) {
            title = R.string.database_drive;
            icon = R.drawable.drive;
        }

        if (option.equals("dropbox")) {
            title = R.string.database_dropbox;
            icon = R.drawable.dropbox;
        }

        // The body lines always ask for a manual backup. Only the title and icon depend on the
        // destination.
        Dialog mDialog = dialog.buildDialog(R.layout.dialog_attention, false);
        TextView textTitle = dialog.setTitleDialog(R.id.titleDialog);
        ImageView imageView = mDialog.findViewById(R.id.imageView);
        TextView text1 = dialog.setTextDialog(R.id.textLine1);
        TextView text2 = dialog.setTextDialog(R.id.textLine2);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);

        textTitle.setText(title);
        imageView.setImageResource(icon);
        text1.setText(R.string.manual_backup_required_01);
        text2.setText(R.string.manual_backup_required_02);

        buttonOk.setOnClickListener(v -> mDialog.dismiss());
    }

    /**
     * Blanks the stored daily, weekly and monthly backup markers after any settings change. The
     * weekly one is an int and the others are strings; each key must keep that type, because
     * reading a SharedPreferences key as another type throws ClassCastException.
     */
    private void resetBackupDate()
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("automatic_backup_daily", "");
        editor.putInt("automatic_backup_weekly", 0);
        editor.putString("automatic_backup_monthly", "");
        editor.apply();
    }

    /**
     * Shows the option list for a create or a search. Tapping closes the dialog first and then
     * runs the action, so any dialog or activity the action opens is not stacked under this list.
     */
    private void dialogBackup(int type)
    {
        Dialog mDialog = dialog.buildDialog(R.layout.dialog_backup, true);
        ListView listView = mDialog.findViewById(R.id.listBackups);
        TextView title = mDialog.findViewById(R.id.titleDialog);
        Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);

        List<ModelImageText> list = getListOptions(type);
        // Only the title and the extra Gmail row tell the create and search dialogs apart.
        title.setText(type == BACKUP_CREATE ? R.string.database_backup : R.string.database_search);

        AdapterBackupOption adapter = new AdapterBackupOption(context, list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            mDialog.dismiss();
            execute(type, position);
        });

        buttonClose.setOnClickListener(v -> mDialog.dismiss());
    }

    private void dialogResetDatabase()
    {
        Dialog mDialog = dialog.buildDialog(R.layout.dialog_reset, true);
        dialog.setTextDialog(R.id.textBody);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setOnClickListener(v ->
        {
            // The reset starts as soon as OK is tapped. No further confirmation is asked here.
            new ResetDatabase(context).execute();
            mDialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> mDialog.dismiss());
    }

    /**
     * Fills a table with the row and column counts of six tables, plus the database version. Each
     * count is a separate getCount query.
     */
    private void dialogDatabaseDetails()
    {
        Dialog mDialog = dialog.buildDialog(R.layout.dialog_database_details, true);
        LinearLayout layoutTable = mDialog.findViewById(R.id.layoutTable);
        layoutTable.setBackgroundColor(theme.getBackgroundColor());

        dialog.setHeaderDialog(R.id.database_header_1);
        dialog.setHeaderDialog(R.id.database_header_2);
        dialog.setHeaderDialog(R.id.database_header_3);

        dialog.setCellDialog(R.id.database_name_1);
        dialog.setCellDialog(R.id.database_name_2);
        dialog.setCellDialog(R.id.database_name_3);
        dialog.setCellDialog(R.id.database_name_4);
        dialog.setCellDialog(R.id.database_name_5);
        dialog.setCellDialog(R.id.database_name_6);

        TextView row1 = dialog.setCellDialog(R.id.database_row_1);
        TextView row2 = dialog.setCellDialog(R.id.database_row_2);
        TextView row3 = dialog.setCellDialog(R.id.database_row_3);
        TextView row4 = dialog.setCellDialog(R.id.database_row_4);
        TextView row5 = dialog.setCellDialog(R.id.database_row_5);
        TextView row6 = dialog.setCellDialog(R.id.database_row_6);

        TextView col1 = dialog.setCellDialog(R.id.database_col_1);
        TextView col2 = dialog.setCellDialog(R.id.database_col_2);
        TextView col3 = dialog.setCellDialog(R.id.database_col_3);
        TextView col4 = dialog.setCellDialog(R.id.database_col_4);
        TextView col5 = dialog.setCellDialog(R.id.database_col_5);
        TextView col6 = dialog.setCellDialog(R.id.database_col_6);

        row1.setText(getCount("table_movements", "rows"));
        row2.setText(getCount("table_categories", "rows"));
        row3.setText(getCount("table_automatics", "rows"));
        row4.setText(getCount("table_cardviews", "rows"));
        row5.setText(getCount("table_accounts", "rows"));
        row6.setText(getCount("table_budgets", "rows"));

        col1.setText(getCount("table_movements", "cols"));
        col2.setText(getCount("table_categories", "cols"));
        col3.setText(getCount("table_automatics", "cols"));
        col4.setText(getCount("table_cardviews", "cols"));
        col5.setText(getCount("table_accounts", "cols"));
        col6.setText(getCount("table_budgets", "cols"));

        TextView version = dialog.setTextDialog(R.id.textVersion);
        version.setText(func.getstr(R.string.database_version) + " " + database.getVersion());
        // Repeated taps on the version line are what unlock test mode, through activateTest.
        version.setOnClickListener(v -> activateTest(mDialog));

        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> mDialog.dismiss());
    }

    /**
     * Runs the chosen backup or search. The option is the list position and is compared with
     * BackupManager's codes, so for example position 2 runs drive(DriveV3.UPLOAD_FILE) when type
     * is BACKUP_CREATE.
     */
    private void execute(int type, int option)
    {
        // After taking a remote action, the buttons are disabled for 3 seconds
        if (option != 0)
        {
            // The buttons are disabled before the license check, so a non-PRO tap on a remote
            // option also locks them for the 3 seconds.
            updateButtons(false);
            // Handler() binds to the current thread's looper, the main thread here, so the
            // re-enable runs on the UI thread after 3000 ms.
            new Handler().postDelayed(() -> updateButtons(true), 3000);
        }

        // Device backups and searches are free. Every other option needs PRO and returns early
        // without running anything.
        if (option != 0 && !func.isPRO())
        {
            dialog.dialogLicenseRequired();
            return;
        }

        // BACKUP CREATE
        if (type == BACKUP_CREATE)
        {
            if (option == BackupManager.BACKUP_DEVICE) saveBackupOnDevice();
            if (option == BackupManager.BACKUP_SERVER) server(ServerApi.UPLOAD_FILE);
            if (option == BackupManager.BACKUP_DRIVE) drive(DriveV3.UPLOAD_FILE);
            if (option == BackupManager.BACKUP_DROPBOX) dropbox(DropboxV2.UPLOAD_FILE);
            if (option == BackupManager.BACKUP_GMAIL) attachToGmail();
        }

        // BACKUP SEARCH
        if (type == BACKUP_SEARCH)
        {
            // Search has no Gmail branch, since that entry only exists in the create list.
            if (option == BackupManager.BACKUP_DEVICE) new SearchBackupsOnDevice(context).execute();
            if (option == BackupManager.BACKUP_SERVER) server(ServerApi.GET_FILE_LIST);
            if (option == BackupManager.BACKUP_DRIVE) drive(DriveV3.GET_FILE_LIST);
            if (option == BackupManager.BACKUP_DROPBOX) dropbox(DropboxV2.GET_FILE_LIST);
        }
    }

    /**
     * Toggles all four action buttons together. It is used both for the permission result and for
     * the 3-second lock after a remote action.
     */
    private void updateButtons(boolean active)
    {
        buttonCreate.setEnabled(active);
        buttonSearch.setEnabled(active);
        buttonReset.setEnabled(active);
        buttonDetails.setEnabled(active);
    }

    private String getCount(String table, String type)
    {
        // The type argument is "rows" or "cols", and Database turns it into the count shown in the
        // details table.
        int count = database.getCount(table, type);
        return String.valueOf(count);
    }

    /**
     * Writes a temporary copy and hands it to the Gmail screen through SharedPreferences, not
     * through intent extras. apply() updates the in-memory values before startActivity, so a
     * reader in the same process sees them.
     */
    private void attachToGmail()
    {
        Log.i(TAG, "save backup on Gmail...");
        File file = backupManager.createBackupTemp(backupName);

        if (file != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("mail_subject", func.getstr(R.string.app_folder) + " -> " + backupName);
            editor.putString("mail_body", "");
            editor.putString("mail_attachment", file.getAbsolutePath());
            editor.apply();
            context.startActivity(new Intent(activity, GmailApi.class));
        }
        else
        {
            // A null file means the temporary copy could not be made, so an attention dialog
            // naming the backup file is shown and no activity starts.
            dialog.createDialog(R.string.message_attention_21, backupName, R.layout.dialog_attention);
        }
    }

    private void saveBackupOnDevice()
    {
        // The result array is read by position: index 0 holds the status, compared with "success",
        // and index 2 holds the text shown to the user in either case.
        String[] result = backupManager.createBackupOnDevice(backupName);
        if (result[0].equals("success"))
        {
            dialog.createDialog(R.string.message_information_04, result[2], R.layout.dialog_information);
        }
        else
        {
            dialog.createDialog(R.string.message_attention_21, result[2], R.layout.dialog_attention);
        }
    }

    // Save permission on SharedPreferences
    private void savePermission(boolean allowed)
    {
        // The stored flag and the button state always change together, so the buttons stay
        // disabled while permission is refused.
        sp.edit().putBoolean("permission_to_create_files", allowed).apply();
        updateButtons(allowed);

        if (allowed)
        {
            // The app folders are created only once writing is allowed.
            new FileManager(context).createFolders();
            Log.i(TAG, "The application has been authorized to create files");
        }
        else
        {
            Log.e(TAG, "The application HAS NOT BEEN AUTHORIZED to create files");
        }
    }

    /**
     * Runtime permissions exist only from API 23 (M). Below that the permission comes with
     * installation, so it is recorded as granted at once.
     */
    private void reviewWritePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // The fragment's own requestPermissions is used, so the answer comes back to this
                // fragment's onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
            }
            else
            {
                savePermission(true);
            }
        }
        else
        {
            savePermission(true);
        }
    }

    // Offers test mode after repeated taps on the version text, only with an empty movements table
    private void activateTest(Dialog dialogDatabase)
    {
        // Trace: counterTest is 1, then 2 on the first tap and 3 on the second. The third tap
        // reaches the else branch, and every later tap does too.
        if (counterTest < 3)
        {
            counterTest++;
        }
        else
        {
            // Test data goes only into an empty movements table. If it holds rows, an attention
            // dialog appears and the details dialog stays open.
            boolean empty = new Database(context).isEmpty("table_movements");

            if (!empty)
            {
                dialog.createDialog(R.string.message_attention_20, "", R.layout.dialog_attention);
            }
            else
            {
                // The details dialog is closed before the confirmation is built, so only the
                // confirmation is shown.
                dialogDatabase.dismiss();
                Dialog mDialog = dialog.buildDialog(R.layout.dialog_confirm, true);
                TextView text = dialog.setTextDialog(R.id.textBody);
                Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
                Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);
                text.setText("Activate test mode?");
                buttonOk.setOnClickListener(v ->
                {
                    mDialog.dismiss();
                    new TestData(context).execute();
                });
                buttonCancel.setOnClickListener(v -> mDialog.dismiss());
            }
        }
    }

    /**
     * The server work happens in the ServerApi activity. Only the action code passes as the
     * "server_action" extra.
     */
    private void server(int action)
    {
        Intent intent = new Intent(activity, ServerApi.class);
        intent.putExtra("server_action", action);
        context.startActivity(intent);
    }

    private void drive(int action)
    {
        Intent intent = new Intent(activity, DriveV3.class);
        intent.putExtra("drive_action", action);

        // An upload passes the live database file's path plus the target name. A file-list request
        // passes only the action.
        if (action == DriveV3.UPLOAD_FILE)
        {
            File backup = backupManager.getFileDatabase();
            intent.putExtra("file_drive", backupName);
            intent.putExtra("file_path", backup.getAbsolutePath());
            Log.i(TAG, "Save backup on Google Drive...");
        }
        else
        {
            Log.i(TAG, "Get file list from Google Drive...");
        }

        context.startActivity(intent);
    }

    private void dropbox(int action)
    {
        if (action == DropboxV2.UPLOAD_FILE)
        {
            Log.i(TAG, "Save backup on Dropbox...");
            File backup = backupManager.getFileDatabase();
            // Dropbox is driven by constructing DropboxV2 directly rather than starting an
            // activity. The upload passes the live database file and backupName.
            new DropboxV2(context, DropboxV2.UPLOAD_FILE, backup, backupName);
        }
        else
        {
            Log.i(TAG, "Get file list from Dropbox...");
            // A file-list request has no file to send, so the file and name arguments are null.
            new DropboxV2(context, DropboxV2.GET_FILE_LIST, null, null);
        }
    }
}
