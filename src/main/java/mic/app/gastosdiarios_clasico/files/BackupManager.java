/*
 * Creates, lists, restores and deletes copies of the app's SQLite database file in a folder on
 * external storage, and decides when automatic backups run. createAutomaticBackup compares today's
 * date, week or month with markers stored in SharedPreferences, then sendBackupTo picks the
 * device, server, Drive or Dropbox path from the saved target and connection type. Each path
 * starts from a database copy made with copyFile, except the server path, which hands the upload
 * to the ServerApi screen through an Intent; Drive goes through an Intent and Dropbox through a
 * DropboxV2 instance. saveBackupDate writes the shared markers, and that write is what stops
 * further automatic runs within the same day, week or month.
 */
package mic.app.gastosdiarios_clasico.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.google.DriveV3;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.Function;

public class BackupManager {

    /**
     * Place codes stored under "backup_send_to" and passed to saveBackupDate; BACKUP_GMAIL has no
     * branch in sendBackupTo or saveBackupDate, so it triggers nothing there and is labeled as the
     * device.
     */
    public static final int BACKUP_DEVICE = 0;
    public static final int BACKUP_SERVER = 1;
    public static final int BACKUP_DRIVE = 2;
    public static final int BACKUP_DROPBOX = 3;
    public static final int BACKUP_GMAIL = 4;
    /**
     * Values of "backup_period"; createAutomaticBackup uses PERIOD_DAILY when the key is absent.
     */
    private static final int PERIOD_NEVER = 0;
    private static final int PERIOD_DAILY = 1;
    private static final int PERIOD_WEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;
    /**
     * Values of "backup_connection": with CONNECTION_ONLY_WIFI a remote backup is skipped when
     * Wi-Fi is down, even if cellular data is up.
     */
    private static final int CONNECTION_ONLY_WIFI = 0;
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;
    private static final String TAG = "BACKUP_MANAGER";

    private Activity activity;
    private Context context;
    private Function func;
    /**
     * Live database file that backups are copied from and that restores are copied onto.
     */
    private File fileDatabase;
    private File folderApp;
    private File folderTemp;
    private SharedPreferences preferences;
    /**
     * External storage root; copyFile refuses to copy unless it is writable.
     */
    private File root;

    public BackupManager(Context context) {
        // The cast throws ClassCastException unless the caller passes an Activity; the activity is
        // the source of the Intents that start ServerApi and DriveV3.
        this.activity = (Activity)context;
        this.context = context;
        this.func = new Function(context);
        this.preferences = func.getSharedPreferences();

        // get root path
        root = Environment.getExternalStorageDirectory();
        fileDatabase = new File(context.getDatabasePath("database").toString());
        // getFolderApp starts with a slash, but File(parent, child) still resolves it as a child
        // of root.
        folderApp = new File(root, getFolderApp());
        folderTemp = new File(root, getFolderApp() + "/temp");
    }

    /**
     * Creates only the temp folder itself, since File.mkdir makes no parent directories; a false
     * result here makes createBackupTemp return null.
     */
    private boolean existFolderTemp() {
        if (!folderTemp.exists()) {
            // Intentar crear el directorio temp
            if (!folderTemp.mkdir()) {
                Log.i(TAG, func.getstr(R.string.message_attention_05));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns today's dated backup file, or null when table_movements is empty or the copy fails.
     */
    private File generateBackup() {
        Log.i(TAG, "generateBackup()");
        Database myDatabase = new Database(context);
        String date = func.getDate();
        String nameFile = "database";
        // The date is read as day at characters 0-1, month at 3-4 and year at 6-9, giving
        // "database-yyyy-mm-dd.sqlite"; any other length keeps the bare name "database" with no
        // extension, which createListBackups does not list.
        if (date.length() == 10) {
            String day = date.substring(0, 2);
            String month = date.substring(3, 5);
            String year = date.substring(6, 10);
            nameFile = "database-" + year + "-" + month + "-" + day + ".sqlite";
        }
        File fileBackup = null;
        if (!myDatabase.isEmpty("table_movements")) {
            fileBackup = new File(root, getFolderApp() + "/" + nameFile);
            // One file per day: if today's file already exists it is returned as is, without
            // copying again and without calling saveBackupDate.
            if (!fileBackup.exists()) {
                // Crear el backup de la base de datos
                if (!copyFile(fileDatabase, fileBackup)) {
                    return null;
                }
                // Guardar informacion sobre el ultimo backup en preferences
                saveBackupDate(BACKUP_DEVICE);
            }
        }
        return fileBackup;
    }

    /**
     * SharedPreferences.getInt throws ClassCastException when the key holds another type; the key
     * is then reset to 0 and 0 is returned, as when the key is absent.
     */
    private int getPreference(String name) {
        int value = 0;
        try {
            value = preferences.getInt(name, 0);
        } catch (Exception e) {
            preferences.edit().putInt(name, 0).apply();
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return value;
    }

    /**
     * True when any active network is connected, Wi-Fi or cellular.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Checks the Wi-Fi network alone, whether or not it is the active one.
     */
    private boolean isWiFiAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Reads the target and connection type on each call; server, Drive and Dropbox need
     * func.isPRO() and a network matching the connection setting, else the call does nothing and
     * no date is saved. A target with no case, such as BACKUP_GMAIL, also does nothing.
     */
    private void sendBackupTo() {
        int place = preferences.getInt("backup_send_to", BACKUP_DEVICE);
        int connection = preferences.getInt("backup_connection", CONNECTION_ONLY_WIFI);
        Log.i(TAG, "sendBackupTo(): " + place);
        switch (place) {
            case BACKUP_SERVER:
                if (func.isPRO()) {
                    Log.i(TAG, "Backup on server...");
                    if (connection == CONNECTION_ONLY_WIFI && isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        sendBackupToServer();
                    } else if (connection == CONNECTION_WIFI_OR_CELLULAR && isNetworkAvailable()) {
                        Log.i(TAG, "network is available...");
                        sendBackupToServer();
                    }
                }
                break;
            case BACKUP_DEVICE:
                Log.i(TAG, "Backup on device...");
                generateBackup();
                break;
            case BACKUP_DRIVE:
                if (func.isPRO()) {
                    Log.i(TAG, "Backup on drive...");
                    if (connection == CONNECTION_ONLY_WIFI && isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        // The file comes from generateBackup, so a null from it skips the upload
                        // inside uploadToDrive or uploadToDropbox, and the saveBackupDate call
                        // made in generateBackup records the device as the place.
                        uploadToDrive(generateBackup());
                    } else if (connection == CONNECTION_WIFI_OR_CELLULAR && isNetworkAvailable()) {
                        Log.i(TAG, "network is available...");
                        uploadToDrive(generateBackup());
                    }
                }
                break;
            case BACKUP_DROPBOX:
                if (func.isPRO()) {
                    Log.i(TAG, "Backup on dropbox...");
                    if (connection == CONNECTION_ONLY_WIFI && isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        uploadToDropbox(generateBackup());
                    } else if (connection == CONNECTION_WIFI_OR_CELLULAR && isNetworkAvailable()) {
                        Log.i(TAG, "network is available...");
                        uploadToDropbox(generateBackup());
                    }
                }
                break;
        }
    }

    /**
     * The upload runs in the ServerApi activity; the backup date is saved right after starting it,
     * not after the upload ends.
     */
    private void sendBackupToServer() {
        Intent intentBackup = new Intent(activity, ServerApi.class);
        intentBackup.putExtra("server_action", ServerApi.UPLOAD_AUTOMATIC_BACKUP);
        context.startActivity(intentBackup);

        // Guardar informacion sobre el ultimo backup en preferences
        saveBackupDate(BACKUP_SERVER);
    }

    /**
     * Newest first: the comparator returns -1 when file1 is newer, so lastModified 200 against 100
     * puts the 200 file first; a null or empty array is returned unchanged.
     */
    private File[] sortFilesByDate(File[] files) {
        if (files != null && files.length > 0) {
            // Mas recientes primero
            Arrays.sort(files, (file1, file2) -> {
                long modified2 = file2.lastModified();
                long modified1 = file1.lastModified();
                return (modified2 < modified1)? -1 : ((modified2 == modified1)? 0 : 1);
            });
        }
        return files;
    }

    private void uploadToDrive(File fileBackup) {
        if (fileBackup != null) {
            Intent intentBackup = new Intent(activity, DriveV3.class);
            intentBackup.putExtra("file_drive", fileBackup.getName());
            intentBackup.putExtra("file_path", fileBackup.getAbsolutePath());
            intentBackup.putExtra("drive_action", DriveV3.UPLOAD_AUTOMATIC_BACKUP);
            context.startActivity(intentBackup);
        }
    }

    private void uploadToDropbox(File fileBackup) {
        if (fileBackup != null) {
            new DropboxV2(context, DropboxV2.UPLOAD_AUTOMATIC_BACKUP, fileBackup, fileBackup.getName());
        }
    }

    /**
     * Returns false without copying when the storage root is not writable, and logs and returns
     * false on any exception; FileOutputStream truncates an existing dst, so its old content is
     * replaced by the source's bytes.
     */
    public boolean copyFile(File src, File dst) {
        // Leer archivo origen y crear archivo de respaldo
        try {
            if (root.canWrite()) {
                if (!dst.exists()) {
                    dst.createNewFile();
                }

                try (FileChannel in = new FileInputStream(src).getChannel();
                     FileChannel out = new FileOutputStream(dst).getChannel()) {
                    out.transferFrom(in, 0, in.size());
                }
                return true;
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Each call that finds the stored marker different from today's value runs sendBackupTo;
     * markers change only in saveBackupDate, so when a path skips (no PRO, no network) the next
     * call tries again. A missing daily marker reads as "" and never equals today's date, so the
     * first run backs up.
     */
    public void createAutomaticBackup() {
        int period = preferences.getInt("backup_period", PERIOD_DAILY);
        String date = func.getDate();
        Log.i(TAG, "createAutomaticBackups(): " + period);
        switch (period) {
            case PERIOD_NEVER:
                Log.i(TAG, "PERIOD_NEVER:");
                break;
            case PERIOD_DAILY:
                String dateDaily = preferences.getString("automatic_backup_daily", "");
                if (!dateDaily.equals(date)) {
                    Log.i(TAG, "PERIOD_DAILY: " + dateDaily + " != " + date);
                    sendBackupTo();
                } else {
                    Log.i(TAG, "PERIOD_DAILY: today is not necessary...");
                }
                break;
            case PERIOD_WEEKLY:
                int weekBackup = getPreference("automatic_backup_weekly");
                int thisWeek = func.getWeekNumber(date);
                if (weekBackup != thisWeek) {
                    Log.i(TAG, "PERIOD_WEEKLY: " + weekBackup + " != " + thisWeek);
                    sendBackupTo();
                } else {
                    Log.i(TAG, "PERIOD_WEEKLY: this week is not necessary...");
                }
                break;
            case PERIOD_MONTHLY:
                int monthBackup = getPreference("automatic_backup_monthly");
                int thisMonth = func.getMonthNumber(date);
                if (monthBackup != thisMonth) {
                    Log.i(TAG, "PERIOD_MONTHLY: " + monthBackup + " != " + thisMonth);
                    sendBackupTo();
                } else {
                    Log.i(TAG, "PERIOD_MONTHLY: this month is not necessary...");
                }
                break;
        }
    }

    /**
     * Copies the live database to the given name in the backup folder, replacing a file of that
     * name, and returns {status, message, path} with status "success" or "error"; this path does
     * not call saveBackupDate.
     */
    public String[] createBackupOnDevice(String name) {
        // Ruta donde se almacenará el backup
        File dstFile = new File(root, getFolderApp() + "/" + name);

        // Crear el backup de la base de datos
        if (copyFile(fileDatabase, dstFile)) {
            return new String[]{"success", func.getstr(R.string.message_information_04), dstFile.toString()};
        } else {
            return new String[]{"error", func.getstr(R.string.message_attention_21), dstFile.toString()};
        }
    }

    /**
     * Returns null when the temp folder cannot be made, else the File of the temp copy.
     */
    public File createBackupTemp(String name) {
        // Verificar existencia de la carpera temp
        if (!existFolderTemp()) {
            return null;
        }

        // Se crea un archivo temporal
        File fileTemp = new File(root, getFolderApp() + "/temp/" + name);
        copyFile(fileDatabase, fileTemp);
        return fileTemp;
    }

    /**
     * Newest first. "database.sqlite" is labeled as a user backup, any other ".sqlite" file as
     * automatic, and "database.string" is listed only when includeStringBackup is true. A missing
     * folder gives an empty list.
     */
    public List<ModelFileBackup> createListBackups(boolean includeStringBackup) {
        File directory = new File(root, getFolderApp());
        File[] listFiles = sortFilesByDate(directory.listFiles());

        // Lista de backups
        List<ModelFileBackup> listBackups = new ArrayList<>();

        // Generar lista de backups
        String ext, text;
        if (listFiles != null && directory.exists() && listFiles.length > 0) {
            for (File file : listFiles) {
                if (file.isFile()) {
                    String name = file.getName();
                    String path = file.getAbsolutePath();
                    // With no dot, lastIndexOf gives -1, so index is 0 and ext is the whole path,
                    // which never equals "sqlite".
                    int index = path.lastIndexOf(".") + 1;
                    ext = path.substring(index);
                    // Tested before the extension so "database.sqlite" gets the user label instead
                    // of the automatic one; names such as "x.db" match no branch and are left out.
                    if (name.equals("database.sqlite")) {
                        text = func.getstr(R.string.user) + " sqlite";
                        listBackups.add(new ModelFileBackup(file, text));
                    } else if (ext.equals("sqlite")) {
                        listBackups.add(new ModelFileBackup(file, func.getstr(R.string.automatic)));
                    } else if (name.equals("database.string") && includeStringBackup) {
                        text = func.getstr(R.string.user) + " string";
                        listBackups.add(new ModelFileBackup(file, text));
                    }
                }
            }
        }
        return listBackups;
    }

    /**
     * Deletes every entry in the app folder; File.delete removes a directory only when it is
     * empty, so a temp folder that still holds files stays.
     */
    public void deleteAllBackups() {
        // Borrar todos los backups
        if (folderApp.exists()) {
            File[] listFiles = folderApp.listFiles();
            if (listFiles != null && folderApp.exists() && listFiles.length > 0) {
                for (File file : listFiles) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Gives the last date, time and place written by saveBackupDate on three lines, or the
     * no-backup text when no date was ever saved.
     */
    public String getBackupDate() {
        String date = preferences.getString("last_backup_date", "");
        String time = preferences.getString("last_backup_time", "");
        String place = preferences.getString("last_backup_place", "");
        String message = func.getstr(R.string.database_backup_last) + "\n";
        message += func.getDateToDisplay(date) + ", " + time + "\n (" + place + ")";
        return date.isEmpty()? func.getstr(R.string.database_no_backup) : message;
    }

    /**
     * createNewFile returns false without error when the file exists, so an existing file is
     * reused; an IOException, such as when the temp folder is missing, is shown as a toast and the
     * File is still returned.
     */
    public File getFileContainer(String nameFile) {
        // Container
        File fileContainer = new File(root, getFolderApp() + "/temp/" + nameFile);
        try {
            fileContainer.createNewFile();
        } catch (IOException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return fileContainer;
    }

    public File getFileDatabase() {
        return fileDatabase;
    }

    /**
     * Every path in this class is built on this folder name under root.
     */
    public String getFolderApp() {
        return "/" + func.getstr(R.string.app_folder);
    }

    /**
     * The name only has to contain ".sqlite" or ".db" somewhere, so "database-x.sqlite" is copied
     * over the live database while "database.string" returns false untouched.
     */
    public boolean restoreBackup(String fileName) {
        if (fileName.contains(".sqlite") || fileName.contains(".db")) {
            File fileBackup = new File(root, getFolderApp() + "/" + fileName);
            return copyFile(fileBackup, fileDatabase);
        } else {
            return false;
        }
    }

    /**
     * Any place without its own case, including BACKUP_DEVICE and BACKUP_GMAIL, keeps the device
     * label.
     */
    public void saveBackupDate(int place) {
        Log.i(TAG, "saveBackupDate()");

        String text = func.getstr(R.string.database_device);
        switch (place) {
            case BACKUP_SERVER:
                text = func.getstr(R.string.database_server);
                break;
            case BACKUP_DRIVE:
                text = func.getstr(R.string.database_drive);
                break;
            case BACKUP_DROPBOX:
                text = func.getstr(R.string.database_dropbox);
                break;
        }
        String date = func.getDate();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_backup_date", date);
        editor.putString("last_backup_time", func.getTime());
        editor.putString("last_backup_place", text);
        // All three period markers are written together from today's date, so after any backup the
        // automatic check skips the current day, week and month whatever period is chosen later.
        editor.putString("automatic_backup_daily", date);
        editor.putInt("automatic_backup_weekly", func.getWeekNumber(date));
        editor.putInt("automatic_backup_monthly", func.getMonthNumber(date));
        editor.apply();
    }
}
