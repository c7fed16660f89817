/*
 * Resets the app database on a background thread. A non-cancelable progress dialog appears as soon
 * as the task is constructed; when the reset ends, the dialog is dismissed and a toast confirms
 * success.
 */
package mic.app.gastosdiarios_clasico.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Function;

public class ResetDatabase extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "RESET_DATABASE";
    private Context context;
    private Function func;
    private ProgressDialog dlg;

    public ResetDatabase(Context context) {
        this.context = context;

        func = new Function(context);
        dlg = ProgressDialog.show(context, func.getstr(R.string.dialog_progress), this.func.getstr(R.string.message_progress_05));
        dlg.setCancelable(false);
    }

    /**
     * Calls reset(true) on a new Database. A RuntimeException is logged and reported as false, in
     * which case the dialog closes with no toast.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Database database = new Database(context);
            database.reset(true);
        } catch (RuntimeException ex) {
            Log.i(TAG, "Error: " + ex.getMessage());
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (!isCancelled()) {
            dlg.dismiss();

            if (aBoolean) {
                func.toast(R.string.message_toast_04);
            }
        }
    }

}
