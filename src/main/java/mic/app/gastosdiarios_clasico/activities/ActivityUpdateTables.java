/*
 * Opens a progress dialog, rewrites the week column of each table_movements row from its date on a
 * background AsyncTask, then dismisses the dialog, may open ActivityMain, and finishes. The
 * Function instance and the dialog are fields because the task's background step and its
 * completion callback both use them.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Function;

/**
 * Recomputes the week number of every movement (the "week_start_day" setting may have changed),
 * then opens ActivityMain unless the extra, or else the preference, "start_activity_main" is false.
 */
public class ActivityUpdateTables extends Activity {

    private Function func;
    private ProgressDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Hide the title of Activity.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        func = new Function(this);
        // Made non-cancelable so the screen cannot be left while the rows are rewritten.
        dlg = ProgressDialog.show(this, func.getstr(R.string.dialog_progress), func.getstr(R.string.message_progress_05));
        dlg.setCancelable(false);

        new UpdateWeeks().execute();
    }

    private class UpdateWeeks extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            SQLiteDatabase db = new Database(ActivityUpdateTables.this).getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT _id, date FROM table_movements", null);
            // All per-row UPDATEs run inside one transaction, so they commit together at
            // endTransaction rather than as one write per row.
            db.beginTransaction();
            while (cursor.moveToNext()) {
                // Column 0 is _id and column 1 is date, following the SELECT order; the week comes
                // from Function.getWeekNumber applied to the stored date string.
                db.execSQL("UPDATE table_movements SET week=? WHERE _id=?",
                        new Object[]{func.getWeekNumber(cursor.getString(1)), cursor.getInt(0)});
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            cursor.close();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dlg.dismiss();
            boolean startMain = func.getSharedPreferences().getBoolean("start_activity_main", true);
            // The extra wins when present, and the preference is only its default: an extra of
            // false finishes without opening the main screen even if the preference is true, and
            // with neither set the default true opens it.
            if (getIntent().getBooleanExtra("start_activity_main", startMain)) {
                startActivity(new Intent(ActivityUpdateTables.this, ActivityMain.class));
            }
            finish();
        }
    }
}
