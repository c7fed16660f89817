/*
 * Restores a JSON backup into the app's SQLite database on a background thread while a progress
 * dialog shows how far it has got. onPreExecute counts the records so the bar has a maximum.
 * doInBackground clears existing data, then builds id-to-name lookup lists for accounts,
 * categories and extras from the backup. It then fills each table in its own transaction, turning
 * backup ids into names through those lists and skipping any row whose key columns already match a
 * stored row. Every record walked advances the shared currentLine counter. Any error clears the
 * shared success flag and keeps its text, which onPostExecute uses to choose a success or an error
 * dialog.
 */
package mic.app.gastosdiarios_clasico.server;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress values are the running currentLine count, and the Boolean result is the success flag
 * gathered during the restore.
 */
public class RestoreBackupJSON extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "SERVER_RESPONSE";
    /**
     * ID_TRANSFER, ID_ACCOUNT_ALL and ID_CATEGORY_ALL are ids the backup may hold in place of a
     * real account or category. The name lookups check them first, before the id lists.
     */
    private static final int ID_TRANSFER = 10000;
    private static final int ID_ACCOUNT_ALL = 10001;
    private static final int ID_CATEGORY_ALL = 10002;
    /**
     * These lists are sorted by id once filled and are read by the name lookups during the restore
     * steps, so they must be built before any restore runs.
     */
    private List<Value> listAccounts = new ArrayList<>();
    private List<Value> listCategories = new ArrayList<>();
    private List<Value> listExtras = new ArrayList<>();
    private Function func;
    private CustomDialog dialog;
    private Database database;
    private JSONObject jsonResponse;
    private SQLiteDatabase db;
    private Dialog dlg;
    private ProgressBar progressBar;
    private TextView textProgress;
    private int currentLine;
    private int maxLines;
    private String message;
    /**
     * Smallest extra id after sorting. Ids at or above it resolve through the extras list. It
     * stays 0 when the backup has no extras, and 0 turns that shortcut off.
     */
    private int idExtra;
    private Dialog dlgParent;
    /**
     * Starts true and only logMessage clears it, so one error anywhere makes the whole restore
     * report failure even though later tables still run.
     */
    private boolean success = true;

    RestoreBackupJSON(Context context, JSONObject jsonResponse) {
        this.message = "";
        this.jsonResponse = jsonResponse;
        func = new Function(context);
        dialog = new CustomDialog(context);
        database = new Database(context);
        // A single writable connection is shared by every restore step and by notFound, so the
        // duplicate checks see rows inserted earlier in the same run.
        db = database.getWritableDatabase();
        // The progress dialog cannot be cancelled. Only its bar and percent label are kept for use
        // in onProgressUpdate.
        dlg = dialog.buildDialog(R.layout.dialog_progress_line, true);
        dlg.setCancelable(false);
        progressBar = dialog.setProgress(R.id.progressBar, R.drawable.progressbar_blue);
        textProgress = dialog.setTextDialog(R.id.textProgress);
        dialog.setTextDialog(R.id.textMessage1);
        dialog.setTextDialog(R.id.textMessage2);
    }

    /**
     * On a JSONException the loop stops partway, entries already added stay in the list, and the
     * sort is skipped. A missing table gives an empty array and no error.
     */
    private void createAccountList() {
        try {
            JSONArray records = getRecords("backup_accounts");
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill list of accounts
                listAccounts.add(new Value(jsonObject.getInt("id_account"), jsonObject.getString("name")));
                publishProgress(++currentLine);
            }
            // Sorting keeps the list ordered by ascending id, and createExtraList relies on the
            // same order to read the smallest id.
            listAccounts = sortList(listAccounts);
        } catch (JSONException e) {
            logMessage("Error getting account list: " + e.getMessage());
        }
    }

    /**
     * Same pattern as createAccountList. Each record walked here is one of the two category passes
     * counted in getTotalLines.
     */
    private void createCategoryList() {
        try {
            JSONArray records = getRecords("backup_categories");
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill list of categories
                listCategories.add(new Value(jsonObject.getInt("id_category"), jsonObject.getString("name")));
                publishProgress(++currentLine);
            }
            listCategories = sortList(listCategories);
        } catch (JSONException e) {
            logMessage("Error getting category list: " + e.getMessage());
        }
    }

    /**
     * Extras map one id to both a category name and an account name, so each id resolves in
     * getExtraCategory and getExtraAccount alike.
     */
    private void createExtraList() {
        try {
            JSONArray records = getRecords("backup_extras");
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill list of extras
                listExtras.add(new Value(jsonObject.getInt("id_extra"), jsonObject.getString("category"), jsonObject.getString("account")));
                publishProgress(++currentLine);
            }
            listExtras = sortList(listExtras);

            // After sorting, element 0 holds the smallest id. For example, extras with ids 507,
            // 503 and 510 give idExtra = 503.
            if (listExtras.size() > 0) {
                idExtra = listExtras.get(0).getId();
            }

        } catch (JSONException e) {
            logMessage("Error getting extra list: " + e.getMessage());
        }
    }

    private void dialogMessage() {
        // Builds the success dialog. Only the first text line is used, and the OK button just
        // dismisses it.
        Dialog dlg = dialog.buildDialog(R.layout.dialog_information, false);
        dlg.setCancelable(false);

        TextView textMessage1 = dialog.setTextDialog(R.id.textLine1);
        TextView textMessage2 = dialog.setTextDialog(R.id.textLine2);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);

        textMessage1.setText(R.string.message_information_02);
        textMessage2.setVisibility(View.GONE);

        buttonOk.setText(R.string.button_ok);
        buttonOk.setOnClickListener(v -> {
            dlg.dismiss();
        });
    }

    /**
     * Resolution order is the "all accounts" id, then the extras range, then the account list, and
     * finally the extras list again. Names not found anywhere come back as an empty string. For
     * example, with idExtra = 503, id 505 goes straight to getExtraAccount, while id 12 is looked
     * up in listAccounts first.
     */
    private String getAccountName(int id) {
        // Checked before the extras range, so 10001 maps to the "all accounts" text even when
        // extra ids are lower than it.
        if (id == ID_ACCOUNT_ALL) {
            return func.getstr(R.string.account_all);
        }
        if ((id >= idExtra) && (idExtra != 0)) return getExtraAccount(id);

        for (Value value : listAccounts) {
            if (value.getId() == id) {
                return value.getName();
            }
        }
        return getExtraAccount(id);
    }

    /**
     * Same resolution order as getAccountName, with two reserved ids checked first: the transfer
     * id and the "all categories" id.
     */
    private String getCategoryName(int id) {
        if (id == ID_TRANSFER) {
            return func.getstr(R.string.transfer);
        }
        if (id == ID_CATEGORY_ALL) {
            return func.getstr(R.string.category_all);
        }
        if ((id >= idExtra) && (idExtra != 0)) return getExtraCategory(id);

        for (Value value : listCategories) {
            if (value.getId() == id) {
                return value.getName();
            }
        }
        return getExtraCategory(id);
    }

    /**
     * Reads fixed positions from a "YYYY-MM-DD..." string and returns "DD/MM/YYYY". Characters 4
     * and 7 are skipped as separators. An input shorter than 10 characters falls back to
     * func.getDate(), and a year of "0000" yields an empty string.
     */
    private String getDate(String date) {
        if (date.isEmpty() || date.length() < 10) {
            return func.getDate();
        }

        String y = date.substring(0, 4);
        String m = date.substring(5, 7);
        String d = date.substring(8, 10);

        return (y.equals("0000")) ? "" : d + "/" + m + "/" + y;
    }

    /**
     * Returns an empty string when the id is not an extra. That value is then stored as the
     * account name.
     */
    private String getExtraAccount(int id) {
        for (Value value : listExtras) {
            if (value.getId() == id) {
                return value.getNameAccount();
            }
        }
        return "";
    }

    private String getExtraCategory(int id) {
        for (Value value : listExtras) {
            if (value.getId() == id) {
                return value.getName();
            }
        }
        return "";
    }

    /**
     * Takes iso_code from the first currencies record. It returns "USD" when there are no records
     * or when a JSONException occurs, and the exception also marks the restore as failed.
     */
    private String getIsoCode() {
        try {
            JSONArray records = getRecords("backup_currencies");
            if (records.length() > 0) {
                return records.getJSONObject(0).getString("iso_code");
            }
        } catch (JSONException e) {
            logMessage("Error getting records from table accounts: " + e.getMessage());
        }
        return "USD";
    }

    private String getNumeric(String value) {
        return func.getFormattedValue(value);
    }

    /**
     * Scans the "content" array for the entry whose "table" equals tableName and returns its
     * "records". Every call rescans, so getTotalLines alone scans eight times. A missing table
     * gives an empty array without marking failure, while malformed JSON marks failure and also
     * gives an empty array.
     */
    private JSONArray getRecords(String tableName) {
        JSONArray records;
        try {
            records = jsonResponse.getJSONArray("content");
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                if (jsonObject.getString("table").equals(tableName)) {
                    return jsonObject.getJSONArray("records");
                }
            }
        } catch (JSONException e) {
            logMessage("Error getting records: " + e.getMessage());
        }
        return new JSONArray();
    }

    /**
     * Reads hours from characters 0–1 and minutes from 3–4 of an "hh:mm..." string. Inputs shorter
     * than 6 characters fall back to func.getTime().
     */
    private String getTime(String time) {
        if (time.isEmpty() || time.length() < 6) {
            return func.getTime();
        }

        int h = func.strToInt(time.substring(0, 2));
        int m = func.strToInt(time.substring(3, 5));

        return func.getTime(h, m);
    }

    /**
     * Must match the number of publishProgress calls: accounts and categories are walked twice
     * (list plus restore), extras once (list only), the rest once. Currencies give only the iso
     * code and publish no progress, so they are not counted.
     */
    private int getTotalLines() {
        // If this total is lower than the number of publishProgress calls, the bar passes its
        // maximum. If it is higher, the bar never reaches it.
        return getRecords("backup_accounts").length() * 2 +
                getRecords("backup_automatics").length() +
                getRecords("backup_budgets").length() +
                getRecords("backup_cardviews").length() +
                getRecords("backup_categories").length() * 2 +
                getRecords("backup_movements").length() +
                getRecords("backup_preferences").length() +
                getRecords("backup_extras").length();
    }

    /**
     * Builds INSERT INTO table (c1,c2,...) VALUES (?,?,...) and runs it only when notFound finds
     * no row matching where/whereArgs. Table and column names are joined into the SQL text, while
     * values are bound as arguments. When the column and value lists differ in size, nothing is
     * inserted and nothing is logged.
     */
    private void insertInto(String table_name, String where, String[] whereArgs, List<String> columns, List<String> values) {
        StringBuilder sql = new StringBuilder("INSERT INTO " + table_name + " (");
        if (columns.size() == values.size()) {
            for (int i = 0; i < columns.size(); i++) {
                sql.append(columns.get(i));
                sql.append(",");
            }
            // Cuts the trailing comma left by the column loop, so "a,b," becomes "a,b) VALUES (".
            sql = new StringBuilder(sql.substring(0, sql.length() - 1) + ") VALUES (");
            // Values are bound as parameters instead of being written into the statement
            List<String> args = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                if (!columns.get(i).equals("_id")) {
                    sql.append("?,");
                    args.add(values.get(i));
                }
            }
            if (notFound(table_name, where, whereArgs)) {
                // The same trim removes the final "?," comma before closing the statement.
                sql = new StringBuilder(sql.substring(0, sql.length() - 1) + ");");
                try {
                    db.execSQL(sql.toString(), args.toArray());
                } catch (SQLiteException e) {
                    // A failed insert marks the restore as failed but does not throw, so the rest
                    // of the transaction continues and is still committed.
                    logMessage(e.getMessage());
                }
            }
        }
    }

    /**
     * Only the most recent message is kept, so the error dialog shows the last failure, not the
     * first.
     */
    private void logMessage(String msg) {
        success = false;
        this.message = msg;
        Log.e(TAG, msg);
    }

    /**
     * True when the WHERE clause matches no row. This check is the only duplicate protection, and
     * it compares against rows inserted earlier in the same transaction as well.
     */
    private boolean notFound(String tablename, String where, String[] whereArgs) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + tablename + " WHERE " + where, whereArgs);
        boolean notfound = !cursor.moveToFirst();
        cursor.close();
        return notfound;
    }

    /**
     * Each restore method follows one pattern: open a transaction, insert each record, then
     * commit. A JSONException skips setTransactionSuccessful, so endTransaction in finally rolls
     * back every row of that table while the other tables are unaffected.
     */
    private void restoreAccounts() {
        try {
            JSONArray records = getRecords("backup_accounts");
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill table Accounts
                List<String> fieldName = new ArrayList<>(Arrays.asList("account", "detail", "initial_balance", "sign",
                        "iso_code", "rate", "icon", "income", "expense", "balance", "negative_max",
                        "positive_max", "value_type", "include_total", "selected"));
                // Accounts are deduplicated by name alone, so a backup account whose name already
                // exists is skipped whole.
                String account = jsonObject.getString("name");
                // Monetary fields go through getNumeric, and the backup's "final_balance" is
                // stored in the "balance" column.
                List<String> fieldValue = new ArrayList<>(Arrays.asList(account, jsonObject.getString("detail"),
                        getNumeric(jsonObject.getString("initial_balance")), jsonObject.getString("sign"),
                        jsonObject.getString("iso_code"), jsonObject.getString("rate"), jsonObject.getString("icon_name"),
                        getNumeric(jsonObject.getString("income")), getNumeric(jsonObject.getString("expense")),
                        getNumeric(jsonObject.getString("final_balance")), getNumeric(jsonObject.getString("negative_max")),
                        getNumeric(jsonObject.getString("positive_max")), jsonObject.getString("value_type"),
                        jsonObject.getString("include_total"), jsonObject.getString("selected")));
                insertInto("table_accounts", "account=?", new String[]{account}, fieldName, fieldValue);
                publishProgress(++currentLine);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            logMessage("Error getting records from table accounts: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void restoreAutomatics() {
        try {
            JSONArray records = getRecords("backup_automatics");
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill table Automatics
                List<String> fieldName = new ArrayList<>(Arrays.asList("title", "period", "repeat", "each", "enabled",
                        "account", "category", "amount", "sign", "detail", "code",
                        "initial_date", "next_date", "counter", "selected"));
                String period = jsonObject.getString("period");
                // Account and category ids become names here, which is why the lookup lists must
                // already be filled.
                String account = getAccountName(jsonObject.getInt("id_account"));
                String category = getCategoryName(jsonObject.getInt("id_category"));
                String amount = getNumeric(jsonObject.getString("amount"));
                String initial_date = getDate(jsonObject.getString("initial_date"));
                int id_operation = jsonObject.getInt("id_operation");

                List<String> fieldValue = new ArrayList<>(Arrays.asList(
                        func.getstr(R.string.operations_title) + " " + id_operation,
                        period,
                        jsonObject.getString("repeat_number"),
                        jsonObject.getString("each_number"),
                        jsonObject.getString("enabled"),
                        account,
                        category,
                        amount,
                        jsonObject.getString("sign"),
                        jsonObject.getString("detail"),
                        jsonObject.getString("operation_code"),
                        initial_date,
                        getDate(jsonObject.getString("next_date")),
                        jsonObject.getString("counter"), "0"));
                String where =
                        "period=? AND account=? AND category=?" +
                                " AND initial_date=? AND amount=?";
                // The where-arguments use the converted values (resolved names, formatted amount,
                // reformatted date), so they compare in the same form the rows are stored.
                insertInto("table_automatics", where, new String[]{period, account, category, initial_date, amount},
                        fieldName, fieldValue);
                publishProgress(++currentLine);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            logMessage("Error getting records from table automatics: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void restoreBudgets() {
        try {
            JSONArray records = getRecords("backup_budgets");
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill table Budgets
                List<String> fieldName = new ArrayList<>(Arrays.asList("account", "category", "period", "amount", "budget",
                        "initial_date", "final_date", "show", "number", "selected"));
                String period = jsonObject.getString("period");
                String account = getAccountName(jsonObject.getInt("id_account"));
                String category = getCategoryName(jsonObject.getInt("id_category"));
                String amount = getNumeric(jsonObject.getString("amount"));
                String budget = getNumeric(jsonObject.getString("budget"));
                // show is fixed to "1", and number and selected to "0". Dates are converted
                // through getDate.
                List<String> fieldValue = new ArrayList<>(Arrays.asList(account, category, period,
                        amount, budget,
                        getDate(jsonObject.getString("initial_date")),
                        getDate(jsonObject.getString("final_date")), "1", "0", "0"));
                // Two budgets count as the same when period, account, category, amount and budget
                // all match. Dates do not take part in the check.
                String where = "period=? AND account=? AND category=?"
                        + " AND amount=? AND budget=?";
                insertInto("table_budgets", where, new String[]{period, account, category, amount, budget},
                        fieldName, fieldValue);
                publishProgress(++currentLine);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            logMessage("Error getting records from table budgets: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void restoreCardviews() {
        try {
            JSONArray records = getRecords("backup_cardviews");
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill table Cardviews
                List<String> fieldName = new ArrayList<>(Arrays.asList("id_card", "name", "period", "sign", "show", "number"));
                String id_card = jsonObject.getString("id_card");
                List<String> fieldValue = new ArrayList<>(Arrays.asList(
                        id_card,
                        jsonObject.getString("name"),
                        jsonObject.getString("period"),
                        jsonObject.getString("sign"),
                        jsonObject.getString("show_card"),
                        jsonObject.getString("number")));
                // Cardviews are keyed by id_card alone. The backup's "show_card" value goes into
                // the "show" column.
                String where = "id_card=?";
                insertInto("table_cardviews", where, new String[]{id_card}, fieldName, fieldValue);
                publishProgress(++currentLine);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            logMessage("Error getting records from table cardviews: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void restoreCategories() {
        try {
            JSONArray records = getRecords("backup_categories");
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill table Categories
                List<String> fieldName = new ArrayList<>(Arrays.asList("account", "category", "icon", "sign", "number", "selected"));
                // Categories belong to an account, so the same category name may be restored once
                // per account and sign.
                String account = getAccountName(jsonObject.getInt("id_account"));
                String category = jsonObject.getString("name");
                String sign = jsonObject.getString("sign");
                List<String> fieldValue = new ArrayList<>(Arrays.asList(
                        account,
                        category,
                        jsonObject.getString("icon_name"),
                        sign, "0", "0"));
                String where = "account=? AND category=? AND sign=?";
                insertInto("table_categories", where, new String[]{account, category, sign}, fieldName, fieldValue);
                publishProgress(++currentLine);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            logMessage("Error getting records from table categories: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void restoreMovements() {
        try {
            JSONArray records = getRecords("backup_movements");
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill table Movements
                List<String> fieldName = new ArrayList<>(Arrays.asList("account", "category", "amount", "sign", "detail",
                        "date", "time", "picture", "code", "confirmed",
                        "transfer", "iso_code", "date_idx", "day", "week",
                        "fortnight", "month", "year", "selected"));
                String account = getAccountName(jsonObject.getInt("id_account"));
                // Movements are deduplicated by account and date_idx. Two backup movements sharing
                // both values keep only the first.
                String date_idx = jsonObject.getString("date_idx");
                List<String> fieldValue = new ArrayList<>(Arrays.asList(
                        account,
                        getCategoryName(jsonObject.getInt("id_category")),
                        getNumeric(jsonObject.getString("amount")),
                        jsonObject.getString("sign"),
                        jsonObject.getString("detail"),
                        getDate(jsonObject.getString("date_record")),
                        getTime(jsonObject.getString("time_record")),
                        jsonObject.getString("picture"),
                        jsonObject.getString("operation_code"),
                        jsonObject.getString("confirmed"),
                        jsonObject.getString("transfer"),
                        jsonObject.getString("iso_code"),
                        date_idx,
                        jsonObject.getString("day"),
                        jsonObject.getString("week"),
                        jsonObject.getString("fortnight"),
                        jsonObject.getString("month"),
                        jsonObject.getString("year"), "0"));
                String where = "account=? AND date_idx=?";
                insertInto("table_movements", where, new String[]{account, date_idx}, fieldName, fieldValue);
                publishProgress(++currentLine);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            logMessage("Error getting records from table movements: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * table_preferences is emptied at the start of doInBackground, so the key check here only
     * drops repeated keys inside the backup itself.
     */
    private void restorePreferences() {
        try {
            JSONArray records = getRecords("backup_preferences");
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                // Fill table Preferences
                List<String> fieldName = new ArrayList<>(Arrays.asList("key", "value"));
                String key = jsonObject.getString("key_name");
                List<String> fieldValue = new ArrayList<>(Arrays.asList(key, jsonObject.getString("value")));
                String where = "key=?";
                insertInto("table_preferences", where, new String[]{key}, fieldName, fieldValue);
                publishProgress(++currentLine);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            logMessage("Error getting records from table preferences: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sorts in place by ascending id and returns the same list object.
     */
    private List<Value> sortList(List<Value> list) {
        Collections.sort(list, (value1, value2) -> Integer.compare(value1.getId(), value2.getId()));
        return list;
    }

    @Override
    protected Boolean doInBackground(String... attr) {
        // Restarts the shared counter so published progress lines up with the maxLines computed in
        // onPreExecute.
        currentLine = 0;

        database.reset(false);                      // Reset existing database
        database.resetTable("table_preferences");   // Reset table_preferences
        database.unSelectAllCurrencies();       // Unselect all currencies
        database.setISOCode(getIsoCode());      // Take iso_code from backup_currencies

        // The lists must be built before any restore step, because every id-to-name lookup and the
        // idExtra cutoff depend on them.
        createAccountList();        // Create list of accounts
        createCategoryList();       // Create list of categories
        createExtraList();          // Create list of extras

        // Accounts are restored first and categories fifth. Both use the already-built lists
        // rather than rows written in earlier steps, so this order is not needed for name lookup.
        restoreAccounts();          // Fill table Accounts
        restoreAutomatics();        // Fill table Automatics
        restoreBudgets();           // Fill table Budgets
        restoreCardviews();         // Fill table Cardviews
        restoreCategories();        // Fill table Categories
        restoreMovements();         // Fill table Movements
        restorePreferences();       // Fill table Preferences

        return success;
    }

    /**
     * Optional dialog that is closed together with the progress dialog when the task finishes.
     */
    void setParentDialog(Dialog dlg) {
        dlgParent = dlg;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A cancelled task leaves every dialog as it is.
        if (!isCancelled()) {
            dlg.dismiss();
            if (dlgParent != null) {
                dlgParent.dismiss();
            }
            // This parameter shadows the field but holds the same value, because doInBackground
            // returns the field.
            if (success) {
                dialogMessage();
            } else {
                dialog.createDialog(R.string.message_attention_04, message, R.layout.dialog_attention);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The percentage uses integer arithmetic before it becomes a double. For example, 7 * 100
        // / 30 = 23, which shows as 23 %. maxLines is never 0 here, because each published line
        // was counted in getTotalLines.
        double value = progress[0] * 100 / maxLines;
        textProgress.setText(func.roundDouble(value) + " %");
        progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        // Runs before doInBackground. maxLines must be set here because every progress update
        // divides by it.
        maxLines = getTotalLines();
        progressBar.setMax(maxLines);
        textProgress.setText("0%");
    }

}
