/*
 * Walks each backup table through createRecords, which reads rows in _id order and lets a
 * per-table RecordWriter lambda fill one JSON record per row. Account and category rows fill
 * mapAccounts and mapCategories as they are read. Later tables turn their account and category
 * names into ids through getIdAccount and getIdCategory, which fall back to getIdExtra and grow
 * the shared extras array. Every stored column is copied as a string, and dates are rewritten by
 * getDate.
 */
package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "content" of a server backup from the local database, in the form RestoreBackupJSON
 * reads back: one {"table", "id_backup", "records"} object per backup table. Movements, budgets,
 * frequent records and categories name their account and category by id (reserved ids for the
 * transfer category, all accounts and all categories); a name with no account or category row goes
 * to backup_extras, whose ids lie above every account and category id.
 */
public class CreateBackupJSON {

    /**
     * Written instead of a real id for the transfer category, the all-accounts choice and the
     * all-categories choice; getIdAccount and getIdCategory test for those labels before any map
     * lookup.
     */
    private static final int ID_TRANSFER = 10000;
    private static final int ID_ACCOUNT_ALL = 10001;
    private static final int ID_CATEGORY_ALL = 10002;

    /**
     * Pairs {backup key, column} copied as they are stored.
     */
    private static final String[][] KEYS_ACCOUNTS = {{"name", "account"}, {"detail", "detail"},
            {"initial_balance", "initial_balance"}, {"sign", "sign"}, {"iso_code", "iso_code"}, {"rate", "rate"},
            {"icon_name", "icon"}, {"income", "income"}, {"expense", "expense"}, {"final_balance", "balance"},
            {"negative_max", "negative_max"}, {"positive_max", "positive_max"}, {"value_type", "value_type"},
            {"include_total", "include_total"}, {"selected", "selected"}};
    /**
     * Only the name, icon and sign of a category are copied this way; its own id and its account
     * id are written by the categories writer in createBackup.
     */
    private static final String[][] KEYS_CATEGORIES = {{"name", "category"}, {"icon_name", "icon"}, {"sign", "sign"}};
    private static final String[][] KEYS_AUTOMATICS = {{"period", "period"}, {"amount", "amount"},
            {"repeat_number", "repeat"}, {"each_number", "each"}, {"enabled", "enabled"}, {"sign", "sign"},
            {"detail", "detail"}, {"operation_code", "code"}, {"counter", "counter"}};
    private static final String[][] KEYS_BUDGETS = {{"period", "period"}, {"amount", "amount"}, {"budget", "budget"}};
    private static final String[][] KEYS_CARDVIEWS = {{"id_card", "id_card"}, {"name", "name"}, {"period", "period"},
            {"sign", "sign"}, {"show_card", "show"}, {"number", "number"}};
    private static final String[][] KEYS_MOVEMENTS = {{"amount", "amount"}, {"sign", "sign"}, {"detail", "detail"},
            {"time_record", "time"}, {"picture", "picture"}, {"operation_code", "code"}, {"confirmed", "confirmed"},
            {"transfer", "transfer"}, {"iso_code", "iso_code"}, {"date_idx", "date_idx"}, {"day", "day"},
            {"week", "week"}, {"fortnight", "fortnight"}, {"month", "month"}, {"year", "year"}};
    private static final String[][] KEYS_PREFERENCES = {{"key_name", "key"}, {"value", "value"}};

    /**
     * Maps the current cursor row into an empty JSON record; createRecords calls it once per row
     * and appends the record afterwards.
     */
    private interface RecordWriter {
        void put(Cursor cursor, JSONObject record) throws JSONException;
    }

    private Function func;
    private Database database;
    private String idBackup;
    /**
     * Account and category names to their _id, filled while those tables are read; a repeated name
     * keeps the id of the row read last, since put overwrites.
     */
    private Map<String, Integer> mapAccounts = new HashMap<>();
    private Map<String, Integer> mapCategories = new HashMap<>();
    /**
     * Key "category\naccount" to its extras id, so a pair met again reuses the id it got on first
     * use.
     */
    private Map<String, Integer> mapExtras = new HashMap<>();
    private JSONArray extras = new JSONArray();
    /**
     * Next id to give a new extras pair; set at the start of createBackup and raised by one per
     * new pair.
     */
    private int idExtra;

    CreateBackupJSON(Context context, String idBackup) {
        this.idBackup = idBackup;
        func = new Function(context);
        database = new Database(context);
    }

    /**
     * The whole backup. Accounts and categories are read first, so the other tables can refer to
     * their ids.
     */
    JSONArray createBackup() throws JSONException {
        // Extras numbering starts one above the larger of the last account id and the last
        // category id.
        idExtra = Math.max(database.getLastId("table_accounts"), database.getLastId("table_categories")) + 1;

        // Must run before every other writer: getIdAccount and getIdCategory only find names
        // already put in mapAccounts and mapCategories, and a name not found there becomes an
        // extras entry.
        JSONArray accounts = createRecords("table_accounts", (cursor, record) -> {
            int id = getInt(cursor, "_id");
            mapAccounts.put(getString(cursor, "account"), id);
            record.put(ServerApi.KEY_ID_ACCOUNT, id);
            copy(cursor, record, KEYS_ACCOUNTS);
        });

        // A category resolves its own account through getIdAccount; a category whose account has
        // no row gets an extras id for its (category, account) pair.
        JSONArray categories = createRecords("table_categories", (c, record) -> {
            int id = getInt(c, "_id");
            mapCategories.put(getString(c, "category"), id);
            record.put(ServerApi.KEY_ID_CATEGORY, id);
            record.put(ServerApi.KEY_ID_ACCOUNT, getIdAccount(c));
            copy(c, record, KEYS_CATEGORIES);
        });

        // putIds adds both ids first; the row's own _id is sent as the operation id.
        JSONArray automatics = createRecords("table_automatics", (c, record) -> {
            putIds(c, record);
            record.put(ServerApi.KEY_ID_OPERATION, getInt(c, "_id"));
            record.put(ServerApi.KEY_DATE_INITIAL, getDate(c, "initial_date"));
            record.put(ServerApi.KEY_DATE_NEXT, getDate(c, "next_date"));
            copy(c, record, KEYS_AUTOMATICS);
        });

        JSONArray budgets = createRecords("table_budgets", (c, record) -> {
            putIds(c, record);
            record.put(ServerApi.KEY_DATE_INITIAL, getDate(c, "initial_date"));
            record.put(ServerApi.KEY_DATE_FINAL, getDate(c, "final_date"));
            copy(c, record, KEYS_BUDGETS);
        });

        JSONArray movements = createRecords("table_movements", (c, record) -> {
            putIds(c, record);
            record.put(ServerApi.KEY_DATE, getDate(c, "date"));
            copy(c, record, KEYS_MOVEMENTS);
        });

        // The currencies table carries a single record, holding the ISO code returned by the
        // database.
        JSONArray currencies = new JSONArray();
        currencies.put(new JSONObject().put("iso_code", database.getISOCode()));

        // Tables go into content in this fixed order; extras is already complete here because
        // every writer that can call getIdExtra ran above, and the preferences and cardviews
        // writers only copy columns.
        JSONArray content = new JSONArray();
        addTable(content, ServerApi.BACKUP_PREFERENCES, createRecords("table_preferences",
                (c, record) -> copy(c, record, KEYS_PREFERENCES)));
        addTable(content, ServerApi.BACKUP_ACCOUNTS, accounts);
        addTable(content, ServerApi.BACKUP_BUDGETS, budgets);
        addTable(content, ServerApi.BACKUP_CARDVIEWS, createRecords("table_cardviews",
                (c, record) -> copy(c, record, KEYS_CARDVIEWS)));
        addTable(content, ServerApi.BACKUP_CATEGORIES, categories);
        addTable(content, ServerApi.BACKUP_CURRENCIES, currencies);
        addTable(content, ServerApi.BACKUP_EXTRAS, extras);
        addTable(content, ServerApi.BACKUP_AUTOMATICS, automatics);
        addTable(content, ServerApi.BACKUP_MOVEMENTS, movements);
        return content;
    }

    private void addTable(JSONArray content, String tableName, JSONArray records) throws JSONException {
        JSONObject table = new JSONObject();
        table.put("table", tableName);
        table.put(ServerApi.KEY_ID_BACKUP, idBackup);
        table.put("records", records);
        content.put(table);
    }

    /**
     * Each column is read as a string, so numbers and flags also reach the record as strings.
     */
    private void copy(Cursor cursor, JSONObject record, String[][] keys) throws JSONException {
        for (String[] key : keys) {
            record.put(key[0], getString(cursor, key[1]));
        }
    }

    /**
     * Rows come from getCursorOrder sorted by _id; the cursor is closed once every row is written,
     * and an empty table gives an empty array.
     */
    private JSONArray createRecords(String table, RecordWriter writer) throws JSONException {
        JSONArray records = new JSONArray();
        Cursor cursor = database.getCursorOrder(table, "*", "_id");
        while (cursor.moveToNext()) {
            JSONObject record = new JSONObject();
            writer.put(cursor, record);
            records.put(record);
        }
        cursor.close();
        return records;
    }

    /**
     * "dd/MM/yyyy" becomes "yyyy-MM-dd"; an empty date becomes "0000-00-00", which the restore
     * turns back into "".
     */
    private String getDate(Cursor cursor, String column) {
        String date = getString(cursor, column);
        // Any value shorter than ten characters, the empty string included, counts as no date;
        // otherwise characters 6 to 9 give the year, 3 to 4 the month and 0 to 1 the day.
        if (date.length() < 10) return "0000-00-00";
        return date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2);
    }

    /**
     * Id of a (category, account) pair in backup_extras, added on first use.
     */
    private int getIdExtra(String category, String account) throws JSONException {
        // A newline joins the two names into one key. Example: if idExtra starts at 8, the first
        // unknown pair gets 8, the next distinct pair 9, and a repeat of the first pair gets 8
        // again.
        String key = category + "\n" + account;
        Integer id = mapExtras.get(key);
        if (id == null) {
            id = idExtra++;
            mapExtras.put(key, id);
            extras.put(new JSONObject().put(ServerApi.KEY_ID_EXTRA, id).put("category", category).put("account", account));
        }
        return id;
    }

    /**
     * The all-accounts label, in the current language, is checked before the map, so it yields
     * ID_ACCOUNT_ALL even if an account bears that name; an unknown name falls back to an extras
     * id keyed with the row's category.
     */
    private int getIdAccount(Cursor cursor) throws JSONException {
        String account = getString(cursor, "account");
        if (account.equals(func.getstr(R.string.account_all))) return ID_ACCOUNT_ALL;
        Integer id = mapAccounts.get(account);
        return id != null ? id : getIdExtra(getString(cursor, "category"), account);
    }

    /**
     * Transfer is checked before all-categories, and both before the map; an unknown category gets
     * an extras id keyed with the row's account.
     */
    private int getIdCategory(Cursor cursor) throws JSONException {
        String category = getString(cursor, "category");
        if (category.equals(func.getstr(R.string.transfer))) return ID_TRANSFER;
        if (category.equals(func.getstr(R.string.category_all))) return ID_CATEGORY_ALL;
        Integer id = mapCategories.get(category);
        return id != null ? id : getIdExtra(category, getString(cursor, "account"));
    }

    private int getInt(Cursor cursor, String column) {
        return database.getInteger(cursor, column);
    }

    private String getString(Cursor cursor, String column) {
        return database.getString(cursor, column);
    }

    /**
     * Account first, then category: when both names are unknown, both lookups build the same key,
     * so the row adds one extras entry, not two.
     */
    private void putIds(Cursor cursor, JSONObject record) throws JSONException {
        record.put(ServerApi.KEY_ID_ACCOUNT, getIdAccount(cursor));
        record.put(ServerApi.KEY_ID_CATEGORY, getIdCategory(cursor));
    }
}
