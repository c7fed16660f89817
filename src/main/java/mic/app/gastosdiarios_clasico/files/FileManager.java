/*
 * Keeps the app's backup and temp folders on external storage: creates them, empties temp, trims
 * the backup folder to its newest entries, and copies files after asking for storage permissions.
 * Both folder paths are fixed in the constructor from the external storage root and the folder
 * name in resources. copyFile calls requestWriteStoragePermission outside its try block, so a
 * context that is not an Activity makes copying throw ClassCastException.
 */
package mic.app.gastosdiarios_clasico.files;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Function;

public class FileManager {

    private static final String TAG = "FILE_MANAGER";

    private Context context;
    private Function func;
    private File folderApp;
    private File folderTemp;

    public FileManager(Context context) {
        this.context = context;
        this.func = new Function(context);

        // get the root path
        File root = Environment.getExternalStorageDirectory();
        this.folderApp = new File(root, getFolderApp());
        this.folderTemp = new File(root, getFolderApp() + "/temp");
    }

    private String getFolderApp() {
        return "/" + func.getstr(R.string.app_folder);
    }

    /**
     * The requests are asynchronous, so the copy that follows does not wait for the user's answer.
     * The context must be an Activity.
     */
    private void requestWriteStoragePermission() {
        Log.i(TAG, "requestWriteStoragePermission()");
        Activity activity = (Activity)context;
        boolean readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        Log.i(TAG, "readPermission: " + readPermission);
        Log.i(TAG, "writePermission: " + writePermission);

        // Each missing permission is requested in its own call with its own request code.
        if (!readPermission) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 2001);
        }
        if (!writePermission) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2002);
        }
    }

    /**
     * Newest first by lastModified; a null or empty array comes back unchanged.
     */
    private File[] sortFilesByDate(File[] files) {
        Log.i(TAG, "sortFilesByDate()");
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

    /**
     * Keeps the first eight entries after sorting, indices 0 to 7, and deletes the rest; with ten
     * entries the two oldest go. Subfolders such as temp count among the eight, and File.delete
     * leaves any that are not empty.
     */
    public void cleanFolderBackup() {
        Log.i(TAG, "cleanFolderBackup()");
        File[] listFiles;
        if (folderApp.exists()) {
            listFiles = sortFilesByDate(folderApp.listFiles());
            if (listFiles != null && listFiles.length > 0) {
                for (int i=0; i<listFiles.length; i++) {
                    if ( i > 7 ) {
                        listFiles[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Creates the app folder before temp because mkdir makes one level only, then deletes plain
     * files in temp and keeps subfolders; a null listFiles result throws inside the try and is
     * only logged.
     */
    public void cleanFolderTemp() {
        Log.i(TAG, "cleanFolderTemp()");

        // Si no existe el directorio de la app crearlo
        if (!folderApp.exists()) {
            folderApp.mkdir();
        }

        // Si no existe el directorio temp crearlo
        if (!folderTemp.exists()) {
            folderTemp.mkdir();
        }

        // Borrar todos los archivos de temp
        try {
            if (folderTemp.exists()) {
                for (File file : folderTemp.listFiles()) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Any exception, such as a missing source or a write that is not permitted, is logged and
     * gives false; an existing dst is truncated and overwritten.
     */
    public boolean copyFile(File src, File dst) {
        Log.i(TAG, "copyFile()");

        // Solicitar permisos para archivos
        requestWriteStoragePermission();

        // Leer archivo origen y crear archivo de respaldo
        try {
            if (!dst.exists()) {
                dst.createNewFile();
            }

            try (FileChannel in = new FileInputStream(src).getChannel();
                 FileChannel out = new FileOutputStream(dst).getChannel()) {
                out.transferFrom(in, 0, in.size());
            }
            return true;
        } catch (Exception e) {
            Log.i(TAG, "copyFile(): " + e.getMessage());
            return false;
        }
    }

    /**
     * The app folder is made first since temp lives inside it and mkdir creates no parents; a
     * failure to create temp is not logged.
     */
    public void createFolders() {
        Log.i(TAG, "createFolders()");

        // Si no existe el directorio de la app crearlo
        if (!folderApp.exists()) {
            boolean created = folderApp.mkdir();
            if (created) {
                Log.i(TAG, "folder was created: " + folderApp.getAbsolutePath());
            } else {
                Log.i(TAG, "can not create folder: " + folderApp.getAbsolutePath());
            }
        }

        // Si no existe el directorio temp crearlo
        if (!folderTemp.exists()) {
            folderTemp.mkdir();
        }
    }

}
