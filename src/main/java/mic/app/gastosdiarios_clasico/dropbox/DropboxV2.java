package mic.app.gastosdiarios_clasico.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;

import mic.app.gastosdiarios_clasico.utils.Function;

/**
 * Call this class from an Activity to upload or download files with Dropbox.
 * If the app isn't linked yet, the login activity is opened first.
 */
public class DropboxV2 {

    /**
     * Stored as "dropbox_action". ActivityLogin itself handles only 0 and 1, and shows just a
     * success message for the others.
     */
    public static final int     UPLOAD_FILE             = 0;
    public static final int     DOWNLOAD_FILE           = 1;
    public static final int     GET_FILE_LIST           = 2;
    public static final int     UPLOAD_AUTOMATIC_BACKUP = 3;

    /**
     * Static and set by the constructor. getClient() and isConnected() read it.
     */
    private static SharedPreferences preferences;

    private static final String ACCESS_TOKEN            = "ACCESS_KEY";
    private static final String TAG                     = "BACKUP_MANAGER";

    /**
     * All work runs in the constructor. Without a token the context must be an Activity, or the
     * cast throws ClassCastException.
     */
    public DropboxV2(Context context, int modeBackup, File file, String fileName) {

        Function func = new Function(context);
        preferences = func.getSharedPreferences();

        String accessToken = preferences.getString(ACCESS_TOKEN, null);

        if (accessToken == null) {

            Log.i(TAG, "The app isn't linked, open the login activity");
            Activity activity = (Activity) context;
            saveFileData(modeBackup, file, fileName);
            activity.startActivity(new Intent(activity, ActivityLogin.class));

        } else {

            Log.i(TAG, "The app is linked, now upload or download a file");
            DbxClientV2 dbxClient = getClient();

            // An unknown mode starts nothing.
            switch (modeBackup) {

                case UPLOAD_FILE:
                    Log.i(TAG, "DropboxV2: Uploading file: " + fileName);
                    new UploadFile(context, dbxClient,file, fileName).execute();
                    break;

                case DOWNLOAD_FILE:
                    Log.i(TAG, "DropboxV2: Downloading file: " + fileName);
                    new DownloadBackup(context, dbxClient,file, fileName).execute();
                    break;

                case GET_FILE_LIST:
                    Log.i(TAG, "DropboxV2: Getting list of files");
                    new GetFileListFromDropbox(context, dbxClient).execute();
                    break;

                case UPLOAD_AUTOMATIC_BACKUP:
                    Log.i(TAG, "DropboxV2: Uploading automatic backup");
                    new UploadBackup(context, dbxClient,file, fileName).execute();
                    break;
            }
        }
    }

    /**
     * Return a new instance of DbxClientV2
     *
     * @return DbxClientV2
     */
    private static DbxClientV2 getClient() {

        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox");
        String host = preferences.getString("url_dropbox", null);

        return new DbxClientV2(requestConfig, accessToken, host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host));
    }

    /**
     * Save all data need it to send it to Activity Dropbox
     *
     * @param modeBackup int
     * @param file File
     * @param fileName String
     */
    private void saveFileData(int modeBackup, File file, String fileName) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("dropbox_action", modeBackup);
        // fileName is stored under both keys, so ActivityLogin can use it for either direction.
        editor.putString("file_upload", fileName);
        editor.putString("file_download", fileName); //Need it for restore backup

        // ActivityLogin uploads the file at "file_path"; a download goes to "file_output", a name
        // it puts under the app folder. With a null file the previous values stay.
        if (file != null) {

            editor.putString("file_output", file.getName());
            editor.putString("file_path", file.getPath());
        }

        editor.apply();
    }

    /**
     * Return true if it has a sign in to your account
     *
     * @return boolean
     */
    public boolean isConnected() {

        String accessToken = preferences.getString(ACCESS_TOKEN, null);

        return (accessToken != null);
    }
}
