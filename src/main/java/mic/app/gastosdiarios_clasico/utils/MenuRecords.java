/*
 * Shows an options dialog for one movement record in a list and carries out the chosen action:
 * edit it, copy it, delete it after a confirmation, or view its attached photos. Call setValues,
 * and setTotal if a total label should refresh, before show, because the actions read the stored
 * id and sign filter. A delete removes the rows, animates the row view passed to show, and then
 * re-queries the table with the filter and order saved in preferences. The new cursor is swapped
 * into the adapter and replaces the cursor field, so later actions read from it.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityEditRecords;
import mic.app.gastosdiarios_clasico.activities.ActivityShowPhotos;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelImageText;

public class MenuRecords {

    /**
     * Row positions in the options dialog. The switch in show maps a clicked position to an action
     * through these, so they must follow the order in which the dialog list is built.
     */
    private static final int RECORD_EDIT = 0;
    private static final int RECORD_DELETE = 1;
    private static final int RECORD_DUPLICATE = 2;
    private static final int RECORD_SHOW_IMAGES = 3;

    private Database database;
    private Currency currency;
    private CustomDialog dialog;
    private AdapterList adapterList;
    /**
     * Taken from the adapter at construction and replaced by the re-query after a delete. delete
     * and showPhotos read the row this cursor currently points at, not a row looked up by id.
     */
    private Cursor cursor;
    private Function func;
    private SharedPreferences preferences;
    private Activity activity;
    private TextView textTotal;
    private String signFilter;
    private View parentView;
    private long id;
    private Context context;

    public MenuRecords(Context context, AdapterList adapter) {
        // The context must be an Activity, or this cast throws ClassCastException. The activity is
        // needed to start the edit and photo screens with a transition.
        activity = (Activity) context;
        cursor = adapter.getCursor();
        adapterList = adapter;
        this.context = context;

        currency = new Currency(context);
        database = new Database(context);
        dialog = new CustomDialog(context);
        func = new Function(context);
        preferences = func.getSharedPreferences();
    }

    public void setTotal(TextView total) {
        textTotal = total;
    }

    /**
     * A sign of "*" makes the refreshed total income minus expenses. Any other value sums only
     * that sign.
     */
    public void setValues(long id, String sign) {
        this.id = (int) id;
        signFilter = sign;
    }

    public void show(View view) {

        // Kept so the delete animation plays on the row that opened this menu.
        parentView = view;
        Dialog dialogOption = dialog.buildDialog(R.layout.dialog_listview, true);

        // The copy and show-images rows are appended after the shared action rows, so their
        // positions depend on how many rows getListActions returns.
        List<ModelImageText> list = func.getListActions(false);
        list.add(new ModelImageText(R.drawable.option_copy, R.string.copy));
        list.add(new ModelImageText(R.drawable.option_gallery, R.string.show_images));

        ListView listView = dialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, func.isTablet(), list, true));

        listView.setOnItemClickListener((adapterView, view1, position, idr) -> {
            switch (position) {
                case RECORD_EDIT:
                    editRecord(false);
                    break;
                case RECORD_DELETE:
                    deleteRecord();
                    break;
                case RECORD_DUPLICATE:
                    editRecord(true);
                    break;
                case RECORD_SHOW_IMAGES:
                    showPhotos();
                    break;
            }
            // Runs after every click, including positions no case handles, so the dialog always
            // closes.
            dialogOption.dismiss();
        });
    }

    /**
     * When create is true the editor opens a copy of the record instead of editing it. Transfers
     * cannot be copied, so an attention message is shown instead. For example, id 42 with create
     * false sends id=42 and copy_record=false.
     */
    private void editRecord(boolean create) {

        if (create && isTransfer())
            dialog.createDialog(R.string.message_transfer_03, "", R.layout.dialog_attention);

        else {
            Bundle bundle = new Bundle();
            bundle.putLong("id", id);
            bundle.putBoolean("copy_record", create);

            Intent intent = new Intent(context, ActivityEditRecords.class);
            intent.putExtras(bundle);

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }

    }

    private void deleteRecord() {

        // Nothing is deleted unless Yes is pressed; No only closes the dialog.
        Dialog dialogConfirm = dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView body = dialog.setTextDialog(R.id.textBody);
        Button buttonYes = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonNo = dialog.setButtonDialog(R.id.buttonCancel);

        body.setText(R.string.message_question_01);
        buttonYes.setText(R.string.button_yes);
        buttonNo.setText(R.string.button_no);

        buttonYes.setOnClickListener(view -> {
            dialogConfirm.dismiss();
            delete();
        });

        buttonNo.setOnClickListener(view -> dialogConfirm.dismiss());
    }

    private boolean isTransfer() {

        // A missing row leaves transfer false, so an unknown id is treated as a normal record.
        String query = "SELECT * FROM table_movements WHERE _id = '" + id + "'";
        boolean transfer = false;
        Cursor cursor = database.getCursor(query);

        if (cursor.moveToFirst())
            transfer = database.getBoolean(cursor, "transfer");

        cursor.close();

        return transfer;
    }

    private void delete() {

        // A closed cursor cannot be read. The method shows an error and returns without deleting
        // anything.
        if (cursor.isClosed()) {
            dialog.createDialog(R.string.message_error_try_again, "", R.layout.dialog_attention);
            return;
        }

        // Both values come from the cursor's current row, so that row must be the record being
        // deleted.
        boolean transfer = database.getBoolean(cursor, "transfer");
        String date = database.getString(cursor, "date_idx");

        // A transfer is stored as two records sharing the same date index
        if (transfer) {
            database.delete("table_movements",
                    "transfer='1' AND date_idx='" + date + "'");
        } else {
            database.delete("table_movements",
                    "_id='" + id + "'");
        }

        func.toast(R.string.message_toast_02);
        deleteAnimation();
    }

    private void deleteAnimation() {
        Animation delete = AnimationUtils.loadAnimation(context, R.anim.delete);
        parentView.startAnimation(delete);
        Handler handler = new Handler();
        // The list refresh waits for the animation delay, so the row finishes its animation before
        // the adapter's data changes under it.
        handler.postDelayed(this::updateAdapter, func.getAnimationDelay());
    }

    private void updateAdapter() {

        // The total is refreshed only when setTotal supplied a label.
        if (textTotal != null)
            textTotal.setText(getTotal());

        // The list's current filter and order are read from preferences, so the re-queried list
        // keeps the same filter and sort as before the delete.
        String where = preferences.getString("cursor_where", "");
        String order = preferences.getString("cursor_order", "");

        cursor = database.getCursorWhere("table_movements", "*", where, order);
        adapterList.swapCursor(cursor);
    }

    private String getTotal() {

        String where = preferences.getString("sum_where", "");
        double total;

        // For example, income of 150 and expenses of 40 give a total of 110, which is then
        // formatted by currency.
        if (signFilter.equals("*"))
            total = getSum("+", where) - getSum("-", where);

        else
            total = getSum(signFilter, where);

        return currency.format(total);
    }

    /**
     * Both branches call the same sum and differ only in the label string passed with it, which is
     * built from the class name.
     */
    private double getSum(String sign, String where) {
        String className = MenuRecords.class.getSimpleName();

        if (sign.isEmpty())
            return database.getSumMultiCurrency("", where, className + " (393)");

        return database.getSumMultiCurrency(sign, where, className + " (395)");
    }

    private void showPhotos() {

        // An empty picture column means the record has no photos, and an information dialog is
        // shown instead.
        String photos = database.getString(cursor, "picture");

        if (!photos.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("photos", photos);

            Intent intent = new Intent(context, ActivityShowPhotos.class);
            intent.putExtras(bundle);

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else {
            dialog.createDialog(R.string.message_information_17, "", R.layout.dialog_information);
        }
    }

}
