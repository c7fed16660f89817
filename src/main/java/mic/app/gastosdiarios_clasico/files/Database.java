package mic.app.gastosdiarios_clasico.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.IconFactory;

/**
 * The app's SQLite file "database". Backups copy the file as it is, so it is kept out of WAL mode.
 * Flags are stored as 1/0, dates as dd/MM/yyyy, and accounts and categories are linked by name.
 */
public class Database extends SQLiteOpenHelper {

    private static final String TAG = "DATABASE";
    private static final int VERSION = 1;

    /**
     * Each table with its columns after _id, in the order of the restore and the STRING backup. A
     * column without DEFAULT gets '' (TEXT) or 0, also when verifyColumns adds it to an old file.
     */
    private static final String[][] TABLES = {
            {"table_movements", "account TEXT", "category TEXT", "amount REAL", "sign TEXT", "detail TEXT",
                    "date TEXT", "time TEXT", "picture TEXT", "code TEXT", "confirmed INTEGER", "transfer INTEGER",
                    "iso_code TEXT", "date_idx TEXT", "day INTEGER", "week INTEGER", "fortnight INTEGER",
                    "month INTEGER", "year INTEGER", "selected INTEGER"},
            {"table_accounts", "account TEXT", "detail TEXT", "initial_balance REAL", "sign TEXT", "iso_code TEXT",
                    "rate REAL DEFAULT 1", "icon TEXT", "income REAL", "expense REAL", "balance REAL",
                    "negative_max REAL", "positive_max REAL", "value_type INTEGER DEFAULT 1",
                    "include_total INTEGER DEFAULT 1", "selected INTEGER"},
            {"table_categories", "account TEXT", "category TEXT", "icon TEXT", "sign TEXT", "number INTEGER",
                    "selected INTEGER"},
            {"table_budgets", "account TEXT", "category TEXT", "period INTEGER", "amount REAL", "budget REAL",
                    "initial_date TEXT", "final_date TEXT", "show INTEGER DEFAULT 1", "number INTEGER",
                    "selected INTEGER"},
            {"table_automatics", "title TEXT", "period INTEGER", "repeat INTEGER", "each INTEGER",
                    "enabled INTEGER", "account TEXT", "category TEXT", "amount REAL", "sign TEXT", "detail TEXT",
                    "code TEXT", "initial_date TEXT", "next_date TEXT", "counter INTEGER", "selected INTEGER"},
            {"table_cardviews", "id_card INTEGER", "name TEXT", "period INTEGER", "sign TEXT",
                    "show INTEGER DEFAULT 1", "number INTEGER"},
            {"table_currencies", "iso_code TEXT", "symbol TEXT", "name TEXT", "selected INTEGER"},
            {"table_preferences", "key TEXT", "value TEXT"},
            {"table_records", "account TEXT", "category TEXT"}
    };

    private static final String[][] CURRENCIES = {
            {"USD", "$"}, {"EUR", "€"}, {"GBP", "£"}, {"MXN", "$"}, {"ARS", "$"}, {"BOB", "Bs"},
            {"BRL", "R$"}, {"CLP", "$"}, {"COP", "$"}, {"CRC", "₡"}, {"DOP", "RD$"}, {"GTQ", "Q"},
            {"HNL", "L"}, {"PEN", "S/"}, {"PYG", "₲"}, {"UYU", "$U"}, {"VES", "Bs."}, {"CAD", "$"},
            {"CHF", "Fr"}, {"CNY", "¥"}, {"INR", "₹"}, {"JPY", "¥"}, {"RUB", "₽"}
    };

    /**
     * The given account, or any account when it is the "all accounts" text. Arguments: account,
     * account, getstr(R.string.account_all).
     */
    private static final String WHERE_ACCOUNT = "(account=? OR ?=?)";

    private Context context;
    private Function func;
    private IconFactory iconFactory;

    public Database(Context context) {
        super(context, "database", null, VERSION);
        this.context = context;
        func = new Function(context);
        iconFactory = new IconFactory(context);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Sin WAL: todo queda en el archivo que copian las copias de seguridad
        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS: un archivo restaurado sin número de versión ya trae tablas
        for (String[] table : TABLES) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table[0]
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (int i = 1; i < table.length; i++) {
                sql.append(", ").append(getColumn(table[i]));
            }
            db.execSQL(sql + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Restored backups may carry another version number; verifyColumns brings them to this
     * schema, so nothing is done here.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String getColumn(String definition) {
        if (definition.contains(" DEFAULT ")) return definition;
        return definition + (definition.endsWith("TEXT") ? " DEFAULT ''" : " DEFAULT 0");
    }

    //--------------------------------------
    // Archivo y tablas
    //--------------------------------------

    public void closeDatabase() {
        close();
    }

    public int getVersion() {
        return VERSION;
    }

    /**
     * type "rows" gives the number of rows, "cols" the number of columns.
     */
    public int getCount(String table, String type) {
        if (type.equals("cols")) {
            Cursor cursor = getCursor("SELECT * FROM " + table + " LIMIT 0");
            int count = cursor.getColumnCount();
            cursor.close();
            return count;
        }
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), table);
    }

    public boolean isEmpty(String table) {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), table) == 0;
    }

    public int getLastId(String table) {
        return (int) DatabaseUtils.longForQuery(getWritableDatabase(), "SELECT MAX(_id) FROM " + table, null);
    }

    /**
     * Adds the tables and columns an older file lacks.
     */
    public void verifyColumns() {
        SQLiteDatabase db = getWritableDatabase();
        onCreate(db);
        for (String[] table : TABLES) {
            Cursor cursor = db.rawQuery("SELECT * FROM " + table[0] + " LIMIT 0", null);
            List<String> columns = Arrays.asList(cursor.getColumnNames());
            cursor.close();
            for (int i = 1; i < table.length; i++) {
                if (!columns.contains(table[i].split(" ")[0])) {
                    db.execSQL("ALTER TABLE " + table[0] + " ADD COLUMN " + getColumn(table[i]));
                }
            }
        }
    }

    /**
     * Drops every table that is not one of the nine of this schema.
     */
    public void verifyDeleteOldTables() {
        List<String> tables = new ArrayList<>();
        for (String[] table : TABLES) {
            tables.add(table[0]);
        }
        for (String table : getList("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT LIKE 'sqlite%' AND name<>'android_metadata'")) {
            if (!tables.contains(table.toLowerCase())) {
                getWritableDatabase().execSQL("DROP TABLE \"" + table + "\"");
            }
        }
    }

    /**
     * Deleting an account leaves its budgets behind: they are removed here.
     */
    public void verifyBudgets() {
        getWritableDatabase().delete("table_budgets",
                "account<>? AND account NOT IN (SELECT account FROM table_accounts)",
                new String[]{context.getString(R.string.account_all)});
    }

    /**
     * Empties the user's data; preferences and currencies stay. With createDefaults the default
     * accounts, categories and budgets of a first start are created again (a restore passes
     * false and fills the tables itself).
     */
    public void reset(boolean createDefaults) {
        for (String table : new String[]{"table_movements", "table_accounts", "table_categories", "table_budgets",
                "table_automatics", "table_cardviews", "table_records"}) {
            resetTable(table);
        }
        if (createDefaults) {
            createCategories(context.getString(R.string.cash));
            createAccounts(true);
            createBudgets();
        }
    }

    public void resetTable(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    //--------------------------------------
    // SQL genérico
    //--------------------------------------

    public Cursor getCursor(String sql) {
        return getWritableDatabase().rawQuery(sql, null);
    }

    public Cursor getCursorOrder(String table, String columns, String orderBy) {
        return getCursorWhere(table, columns, "", orderBy);
    }

    /**
     * where has no WHERE keyword; an empty where or orderBy is left out.
     */
    public Cursor getCursorWhere(String table, String columns, String where, String orderBy) {
        String sql = "SELECT " + columns + " FROM " + table;
        if (!where.trim().isEmpty()) sql += " WHERE " + where;
        if (!orderBy.isEmpty()) sql += " ORDER BY " + orderBy;
        return getCursor(sql);
    }

    /**
     * An empty where updates every row.
     */
    public void update(String table, String column, String value, String where) {
        setValue(table, column, value, where.isEmpty() ? null : where);
    }

    public void delete(String table, String where) {
        getWritableDatabase().delete(table, where, null);
    }

    private Cursor query(String sql, String... args) {
        return getWritableDatabase().rawQuery(sql, args);
    }

    /**
     * First column of the first row, or "" when there is none.
     */
    private String getValue(String sql, String... args) {
        Cursor cursor = query(sql, args);
        String value = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    private ArrayList<String> getList(String sql, String... args) {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = query(sql, args);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    private boolean exists(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), table, where, args) > 0;
    }

    /**
     * id 0 inserts a row, any other id updates that row.
     */
    private void write(String table, int id, ContentValues values) {
        if (id == 0) {
            getWritableDatabase().insert(table, null, values);
        } else {
            getWritableDatabase().update(table, values, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * The value is given as text; the column type turns it into a number where needed.
     */
    private void setValue(String table, String column, String value, String where, String... args) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(table, values, where, args);
    }

    //--------------------------------------
    // Lectura de cursores
    //--------------------------------------

    /**
     * NULL is read as "".
     */
    public String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    public double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    public int getInteger(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Accepts 1 and also "true", the form a backup may carry.
     */
    public boolean getBoolean(Cursor cursor, String column) {
        String value = getString(cursor, column);
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    //--------------------------------------
    // Cuentas
    //--------------------------------------

    /**
     * Cash, and with allDefaults also the card and savings accounts. Only cash starts selected;
     * existing names are skipped.
     */
    public void createAccounts(boolean allDefaults) {
        String cash = context.getString(R.string.cash);
        List<String> accounts = new ArrayList<>(Arrays.asList(cash));
        if (allDefaults) {
            accounts.add(context.getString(R.string.account_name_01));
            accounts.add(context.getString(R.string.account_name_02));
        }
        for (String account : accounts) {
            if (!existAccount(account)) {
                writeAccount(0, account, "", 0, "+", getISOCode(), 1, "cash", 0, 0, 0, 1000, 1000,
                        true, true, account.equals(cash));
            }
        }
    }

    public void writeAccount(int id, String account, String detail, double initialBalance, String sign, String isoCode,
                             double rate, String icon, double income, double expense, double balance,
                             double negativeMax, double positiveMax, boolean valueType, boolean includeTotal,
                             boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("detail", detail);
        values.put("initial_balance", initialBalance);
        values.put("sign", sign);
        values.put("iso_code", isoCode);
        values.put("rate", rate);
        values.put("icon", icon);
        values.put("income", income);
        values.put("expense", expense);
        values.put("balance", balance);
        values.put("negative_max", negativeMax);
        values.put("positive_max", positiveMax);
        values.put("value_type", valueType);
        values.put("include_total", includeTotal);
        values.put("selected", selected);
        write("table_accounts", id, values);
    }

    public void writeAccount(String account, double income, double expense, double balance) {
        ContentValues values = new ContentValues();
        values.put("income", income);
        values.put("expense", expense);
        values.put("balance", balance);
        getWritableDatabase().update("table_accounts", values, "account=?", new String[]{account});
    }

    public boolean existAccount(String account) {
        return existAccount(account, 0);
    }

    public boolean existAccount(String account, int excludeId) {
        return exists("table_accounts", "account=? AND _id<>?", account, String.valueOf(excludeId));
    }

    public void selectAccount(String account) {
        setValue("table_accounts", "selected", "1", "account=?", account);
    }

    public void unSelectAccount(String account) {
        setValue("table_accounts", "selected", "0", "account=?", account);
    }

    public void selectAllAccounts() {
        setValue("table_accounts", "selected", "1", null);
    }

    public void unSelectAllAccounts() {
        setValue("table_accounts", "selected", "0", null);
    }

    /**
     * Always a real account: the first selected one by name, else the first account, else the
     * "cash" text.
     */
    public String getFirstSelectedAccount() {
        String account = getValue("SELECT account FROM table_accounts ORDER BY selected DESC, account LIMIT 1");
        return account.isEmpty() ? context.getString(R.string.cash) : account;
    }

    public List<String> getListAccounts() {
        return getList("SELECT account FROM table_accounts ORDER BY account");
    }

    public List<String> getListSelectedAccounts() {
        return getList("SELECT account FROM table_accounts WHERE selected=1 ORDER BY account");
    }

    /**
     * Every account, the one named currentAccount marked.
     */
    public List<ModelAccounts> getListRowAccounts(String currentAccount) {
        return readRowAccounts("", currentAccount);
    }

    /**
     * Accounts marked as selected in the table, optionally only those included in the total
     * and/or only the selected ones.
     */
    public List<ModelAccounts> getListRowAccounts(boolean onlyIncluded, boolean onlySelected) {
        return readRowAccounts(" WHERE 1" + (onlyIncluded ? " AND include_total=1" : "")
                + (onlySelected ? " AND selected=1" : ""), null);
    }

    /**
     * With currentAccount null the mark comes from the selected column.
     */
    private List<ModelAccounts> readRowAccounts(String where, String currentAccount) {
        List<ModelAccounts> list = new ArrayList<>();
        Cursor cursor = query("SELECT account, icon, selected FROM table_accounts" + where + " ORDER BY account");
        while (cursor.moveToNext()) {
            String account = cursor.getString(0);
            boolean selected = currentAccount == null ? cursor.getInt(2) == 1 : account.equals(currentAccount);
            list.add(new ModelAccounts(account, iconFactory.getAccountResource(getString(cursor, "icon")), selected));
        }
        cursor.close();
        return list;
    }

    /**
     * An unknown account (e.g. the text of several accounts) gets IconFactory's default icon.
     */
    public int getAccountIcon(String account) {
        return iconFactory.getAccountResource(getValue("SELECT icon FROM table_accounts WHERE account=?", account));
    }

    public String getISOCodeFromAccount(String account) {
        return getValue("SELECT iso_code FROM table_accounts WHERE account=?", account);
    }

    public double getRateFromAccount(String account) {
        Cursor cursor = query("SELECT rate FROM table_accounts WHERE account=?", account);
        double rate = cursor.moveToFirst() ? cursor.getDouble(0) : 1;
        cursor.close();
        return rate;
    }

    public String getSymbolFromAccount(String account) {
        return getValue("SELECT symbol FROM table_currencies WHERE iso_code="
                + "(SELECT iso_code FROM table_accounts WHERE account=?)", account);
    }

    /**
     * Condition for the movements of the selected accounts, e.g. "account IN ('Cash','Savings')";
     * with none selected it matches nothing.
     */
    public String getSqlAccounts() {
        List<String> accounts = getListSelectedAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            accounts.set(i, DatabaseUtils.sqlEscapeString(accounts.get(i)));
        }
        return "account IN (" + TextUtils.join(",", accounts) + ")";
    }

    /**
     * Initial balances of the selected accounts ("-" accounts negative), converted like
     * getSumMultiCurrency.
     */
    public double getInitialBalance() {
        String isoCode = getISOCode();
        double total = 0;
        Cursor cursor = query("SELECT initial_balance, sign, iso_code, rate FROM table_accounts WHERE selected=1");
        boolean convert = cursor.getCount() > 1;
        while (cursor.moveToNext()) {
            double balance = "-".equals(cursor.getString(1)) ? -cursor.getDouble(0) : cursor.getDouble(0);
            total += convert ? exchange(balance, cursor.getString(2), cursor.getDouble(3), isoCode) : balance;
        }
        cursor.close();
        return total;
    }

    public void updateCurrencyAccounts(String isoCode) {
        setValue("table_accounts", "iso_code", isoCode, null);
    }

    public void updateEmptyCurrencyAccounts(String isoCode) {
        setValue("table_accounts", "iso_code", isoCode, "iso_code IS NULL OR iso_code=''");
    }

    /**
     * An amount of an account in another currency is multiplied by the account's rate (when the
     * account has a currency and a positive rate).
     */
    private static double exchange(double amount, String accountIsoCode, double rate, String isoCode) {
        boolean foreign = accountIsoCode != null && !accountIsoCode.isEmpty() && !accountIsoCode.equals(isoCode);
        return foreign && rate > 0 ? amount * rate : amount;
    }

    //--------------------------------------
    // Categorías
    //--------------------------------------

    /**
     * The income category "sales" and the expense categories of R.array.categories_expense, with no
     * icon. Existing ones are skipped.
     */
    public void createCategories(String account) {
        String sales = context.getString(R.string.sales);
        if (!existCategory(sales, account, "+")) {
            writeCategory(0, account, sales, "empty_image", "+", false);
        }
        for (String category : context.getResources().getStringArray(R.array.categories_expense)) {
            if (!existCategory(category, account, "-")) {
                writeCategory(0, account, category, "empty_image", "-", false);
            }
        }
    }

    public void writeCategory(int id, String account, String category, String icon, String sign, boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("icon", icon);
        values.put("sign", sign);
        values.put("selected", selected);
        write("table_categories", id, values);
    }

    public boolean existCategory(String category, String account, String sign) {
        return existCategory(category, account, sign, 0);
    }

    /**
     * With the "all accounts" text, a category of any account counts.
     */
    public boolean existCategory(String category, String account, String sign, int excludeId) {
        return exists("table_categories", "category=? AND sign=? AND _id<>? AND " + WHERE_ACCOUNT,
                category, sign, String.valueOf(excludeId), account, account, context.getString(R.string.account_all));
    }

    public void selectCategory(int id) {
        setValue("table_categories", "selected", "1", "_id=?", String.valueOf(id));
    }

    public void unSelectCategory(int id) {
        setValue("table_categories", "selected", "0", "_id=?", String.valueOf(id));
    }

    /**
     * Renames the category in every account and gives it the icon.
     */
    public void updateCategories(String oldName, String newName, String icon) {
        ContentValues values = new ContentValues();
        values.put("category", newName);
        values.put("icon", icon);
        getWritableDatabase().update("table_categories", values, "category=?", new String[]{oldName});
    }

    public List<String> getCategories(String account, String sign) {
        return getList("SELECT category FROM table_categories WHERE account=? AND sign=? ORDER BY category",
                account, sign);
    }

    /**
     * Categories of the account (any account for "all accounts") and sign, each name once, the
     * current one marked. With selectedAccounts the account is ignored and the categories of the
     * selected accounts are listed.
     */
    public List<ModelCategories> getListRowCategories(String current, String sign, String account,
                                                      boolean selectedAccounts) {
        List<ModelCategories> list = new ArrayList<>();
        String sql = "SELECT category, icon FROM table_categories WHERE sign=? AND "
                + (selectedAccounts ? "account IN (SELECT account FROM table_accounts WHERE selected=1)" : WHERE_ACCOUNT)
                + " GROUP BY category ORDER BY category";
        Cursor cursor = selectedAccounts ? query(sql, sign)
                : query(sql, sign, account, account, context.getString(R.string.account_all));
        while (cursor.moveToNext()) {
            String category = cursor.getString(0);
            list.add(new ModelCategories(category, sign, account,
                    iconFactory.getCategoryResource(getString(cursor, "icon")), category.equals(current)));
        }
        cursor.close();
        return list;
    }

    /**
     * Transfers have no category row and get the accounts icon.
     */
    public int getCategoryIcon(String category, String sign, String account, boolean isTransfer) {
        if (isTransfer) return R.drawable.acc_cards;
        return iconFactory.getCategoryResource(getValue("SELECT icon FROM table_categories"
                + " WHERE category=? AND sign=? AND " + WHERE_ACCOUNT,
                category, sign, account, account, context.getString(R.string.account_all)));
    }

    //--------------------------------------
    // Monedas
    //--------------------------------------

    public void createCurrencies() {
        for (String[] currency : CURRENCIES) {
            if (!existISOCode(currency[0])) {
                writeCurrency(0, currency[0], currency[1], "");
            }
        }
    }

    /**
     * name is the currency's name; callers pass "".
     */
    public void writeCurrency(int id, String isoCode, String symbol, String name) {
        ContentValues values = new ContentValues();
        values.put("iso_code", isoCode);
        values.put("symbol", symbol);
        values.put("name", name);
        write("table_currencies", id, values);
    }

    public boolean existISOCode(String isoCode) {
        return existISOCode(isoCode, 0);
    }

    public boolean existISOCode(String isoCode, int excludeId) {
        return exists("table_currencies", "iso_code=? AND _id<>?", isoCode, String.valueOf(excludeId));
    }

    public void unSelectAllCurrencies() {
        setValue("table_currencies", "selected", "0", null);
    }

    /**
     * Selects the app currency; callers unselect the others first.
     */
    public void setISOCode(String isoCode) {
        setValue("table_currencies", "selected", "1", "iso_code=?", isoCode);
    }

    /**
     * "" when no currency is selected.
     */
    public String getISOCode() {
        return getValue("SELECT iso_code FROM table_currencies WHERE selected=1");
    }

    public String getSymbol() {
        return getValue("SELECT symbol FROM table_currencies WHERE selected=1");
    }

    public String getSymbolFromIsoCode(String isoCode) {
        return getValue("SELECT symbol FROM table_currencies WHERE iso_code=?", isoCode);
    }

    public List<ModelCurrency> getListRowCurrencies(String currentIsoCode) {
        List<ModelCurrency> list = new ArrayList<>();
        Cursor cursor = query("SELECT iso_code, symbol FROM table_currencies ORDER BY iso_code");
        while (cursor.moveToNext()) {
            String isoCode = cursor.getString(0);
            list.add(new ModelCurrency(isoCode, cursor.getString(1), isoCode.equals(currentIsoCode)));
        }
        cursor.close();
        return list;
    }

    //--------------------------------------
    // Movimientos
    //--------------------------------------

    /**
     * iso_code comes from the account; date_idx, day, week, fortnight, month and year from date and
     * time.
     */
    public void writeMovement(int id, String account, String category, String amount, String sign, String detail,
                              String date, String time, String picture, String code, boolean confirmed,
                              boolean transfer) {
        ContentValues values = getDateValues(date, time);
        values.put("account", account);
        values.put("category", category);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("picture", picture);
        values.put("code", code);
        values.put("confirmed", confirmed);
        values.put("transfer", transfer);
        values.put("iso_code", getISOCodeFromAccount(account));
        write("table_movements", id, values);
    }

    /**
     * Edits both rows of the transfer dateIdx. The amount changes only in the rows of currency
     * isoCode, so the other side of a converted transfer keeps its amount.
     */
    public void updateTransfer(String amount, String detail, String date, String time, String dateIdx, String isoCode) {
        setValue("table_movements", "amount", amount, "transfer=1 AND date_idx=? AND iso_code=?", dateIdx, isoCode);
        ContentValues values = getDateValues(date, time);
        values.put("detail", detail);
        getWritableDatabase().update("table_movements", values, "transfer=1 AND date_idx=?", new String[]{dateIdx});
    }

    private ContentValues getDateValues(String date, String time) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("time", time);
        values.put("date_idx", func.getDateIdx(date, time));
        values.put("day", func.getDayNumber(date));
        values.put("week", func.getWeekNumber(date));
        values.put("fortnight", func.getBiweekNumber(date));
        values.put("month", func.getMonthNumber(date));
        values.put("year", func.getYearNumber(date));
        return values;
    }

    /**
     * Sum of the amounts of sign that match where (which names the accounts itself).
     */
    public double getSum(String sign, String where) {
        return sumAmounts("sign=? AND (" + where + ")", sign);
    }

    /**
     * tag names the caller in the log.
     */
    public double getSum(String sign, String where, String tag) {
        double sum = getSum(sign, where);
        Log.i(TAG, tag + " getSum(" + sign + "): " + sum);
        return sum;
    }

    private double sumAmounts(String where, String... args) {
        Cursor cursor = query("SELECT SUM(amount) FROM table_movements WHERE " + where, args);
        double sum = cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        cursor.close();
        return sum;
    }

    /**
     * Sum over the selected accounts of the amounts of sign that match where (may be ""). With
     * several accounts selected, each one is converted to the app currency with its rate; one
     * account keeps its own currency, as in the reports. Any sign other than "+" or "-" gives
     * income minus expenses. tag names the caller in the log.
     */
    public double getSumMultiCurrency(String sign, String where, String tag) {
        if (!sign.equals("+") && !sign.equals("-")) {
            return getSumMultiCurrency("+", where, tag) - getSumMultiCurrency("-", where, tag);
        }
        String isoCode = getISOCode();
        String condition = "sign=? AND account=?" + (where.trim().isEmpty() ? "" : " AND (" + where + ")");
        double total = 0;
        Cursor cursor = query("SELECT account, iso_code, rate FROM table_accounts WHERE selected=1");
        boolean convert = cursor.getCount() > 1;
        while (cursor.moveToNext()) {
            double sum = sumAmounts(condition, sign, cursor.getString(0));
            total += convert ? exchange(sum, cursor.getString(1), cursor.getDouble(2), isoCode) : sum;
        }
        cursor.close();
        Log.i(TAG, tag + " getSumMultiCurrency(" + sign + "): " + total);
        return total;
    }

    /**
     * Years with movements, order "ASC" or "DESC".
     */
    public ArrayList<String> getYears(String order) {
        return getList("SELECT DISTINCT year FROM table_movements ORDER BY year " + order);
    }

    public List<Integer> getMonths(int year) {
        List<Integer> months = new ArrayList<>();
        Cursor cursor = query("SELECT DISTINCT month FROM table_movements WHERE year=? ORDER BY month",
                String.valueOf(year));
        while (cursor.moveToNext()) {
            months.add(cursor.getInt(0));
        }
        cursor.close();
        return months;
    }

    //--------------------------------------
    // Presupuestos
    //--------------------------------------

    /**
     * Budgets need an amount from the user, so none is created. While there are no budgets the
     * preference "budget_reduce_period" is written, so FragmentBudgets.updatePeriods does not shift
     * the periods of budgets created from now on.
     */
    public void createBudgets() {
        if (isEmpty("table_budgets") && !exists("table_preferences", "key=?", "budget_reduce_period")) {
            writePreference(0, "budget_reduce_period", "true");
        }
    }

    public void writeBudget(int id, String account, String category, int period, double amount, double budget,
                            String initialDate, String finalDate, boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("period", period);
        values.put("amount", amount);
        values.put("budget", budget);
        values.put("initial_date", initialDate);
        values.put("final_date", finalDate);
        values.put("selected", selected);
        write("table_budgets", id, values);
    }

    public void setTotalSpent(int id, double amount) {
        setValue("table_budgets", "amount", String.valueOf(amount), "_id=?", String.valueOf(id));
    }

    //--------------------------------------
    // Operaciones automáticas
    //--------------------------------------

    /**
     * One sample operation for the test data: a monthly expense on cash from today.
     */
    public void createAutomatics() {
        String date = func.getDate();
        String title = context.getString(R.string.operations_title) + " " + (getLastId("table_automatics") + 1);
        String category = context.getResources().getStringArray(R.array.categories_expense)[5];
        writeAutomatic(0, title, 3, 0, func.getDayNumber(date), true, context.getString(R.string.cash), category,
                500, "-", "", func.createCode(), date, date);
    }

    public void writeAutomatic(int id, String title, int period, int repeat, int each, boolean enabled, String account,
                               String category, double amount, String sign, String detail, String code,
                               String initialDate, String nextDate) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("period", period);
        values.put("repeat", repeat);
        values.put("each", each);
        values.put("enabled", enabled);
        values.put("account", account);
        values.put("category", category);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("code", code);
        values.put("initial_date", initialDate);
        values.put("next_date", nextDate);
        write("table_automatics", id, values);
    }

    /**
     * Enables the operation again from its initial date, with no records counted.
     */
    public void operationActivate(int id, String initialDate) {
        ContentValues values = new ContentValues();
        values.put("enabled", true);
        values.put("next_date", initialDate);
        values.put("counter", 0);
        write("table_automatics", id, values);
    }

    public void operationDeactivate(int id) {
        setValue("table_automatics", "enabled", "0", "_id=?", String.valueOf(id));
    }

    //--------------------------------------
    // Tarjetas y preferencias
    //--------------------------------------

    /**
     * Two sample cards for the test data: income and expenses of the month.
     */
    public void createCardviews() {
        String[] signs = {"+", "-"};
        int[] names = {R.string.income, R.string.expense};
        for (int i = 0; i < signs.length; i++) {
            ContentValues values = new ContentValues();
            values.put("id_card", i + 1);
            values.put("name", context.getString(names[i]));
            values.put("period", 3);
            values.put("sign", signs[i]);
            values.put("number", i + 1);
            getWritableDatabase().insert("table_cardviews", null, values);
        }
    }

    public void writePreference(int id, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        write("table_preferences", id, values);
    }
}
