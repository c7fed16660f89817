/*
 * Robolectric tests of Database that call it with the same where fragments the screens build,
 * checking sums, default rows, renames, resets and the upgrade of an older file. Each test gets a
 * fresh Database on the application context with currencies created and USD set. The account and
 * movement helpers fill in the many fixed arguments of writeAccount and writeMovement. rows counts
 * matching rows directly through SQLite, so checks do not depend on Database's own readers.
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Database rules the screens rely on, with the where texts they build (FragmentAccounts,
 * FragmentReportByDate, BalanceView, WidgetHandler, ActivityEditCategories, ResetDatabase,
 * RestoreBackupJSON, ActivityMain.openDatabase).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Sums come back as doubles; the tolerance absorbs rounding in totals such as 100 + 50.5.
     */
    private static final double DELTA = 0.001;

    private Context context;
    private Database db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new Database(context);
        db.createCurrencies();
        db.setISOCode("USD");
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Only the name, ISO code, rate and selected flag vary; the other arguments keep the same
     * values in every test.
     */
    private void account(String name, String isoCode, double rate, boolean selected) {
        db.writeAccount(0, name, "", 0, "+", isoCode, rate, "cash", 0, 0, 0, 1000, 1000, true, true, selected);
    }

    /**
     * Only a dd/MM/yyyy date is passed; the month, year and fortnight filters below find these
     * rows, so writeMovement fills those columns from the date.
     */
    private void movement(String account, String category, String amount, String sign, String date, boolean transfer) {
        db.writeMovement(0, account, category, amount, sign, "", date, "10:00:00", "", "", true, transfer);
    }

    /**
     * Sorted because the tests expect getListAccounts in name order.
     */
    private List<String> defaultAccounts() {
        List<String> accounts = Arrays.asList(context.getString(R.string.cash),
                context.getString(R.string.account_name_01), context.getString(R.string.account_name_02));
        Collections.sort(accounts);
        return accounts;
    }

    private long rows(String table, String where) {
        // A null where counts every row of the table.
        return DatabaseUtils.queryNumEntries(db.getWritableDatabase(), table, where);
    }

    // Sumas: un signo, un periodo (columnas numéricas comparadas como texto) y las cuentas

    @Test
    public void getSumAddsOneSignOfTheAccountInThePeriod() {
        account("Cash", "USD", 1, true);
        movement("Cash", "Food", "100", "+", "05/03/2024", false);
        movement("Cash", "Food", "50.5", "+", "20/03/2024", false);
        movement("Cash", "Food", "30", "-", "05/03/2024", false);
        movement("Cash", "Food", "7", "+", "05/04/2024", false);
        // The Bank row must never enter a sum filtered on account='Cash'.
        movement("Bank", "Food", "1000", "+", "05/03/2024", false);

        // FragmentAccounts: "account='a' " + filter que empieza con AND
        assertEquals(150.5, db.getSum("+", "account='Cash' AND month='3' AND year='2024'", "test"), DELTA);
        // Only the movement of 05/03 has fortnight '5', so the sum is 100.
        assertEquals(100, db.getSum("+", "account='Cash' AND fortnight='5' AND year='2024'", "test"), DELTA);
        // The trailing space is what a screen leaves when its extra filter is empty; only the
        // single expense of 30 matches.
        assertEquals(30, db.getSum("-", "account='Cash' ", "test"), DELTA);
        // FragmentBudgets: sin movimientos la suma es 0
        assertEquals(0, db.getSum("-", "account ='Bank' AND year='2024'"), DELTA);
    }

    @Test
    public void getSumMultiCurrencyTakesSelectedAccountsAndConvertsForeignOnesByRate() {
        account("Cash", "USD", 1, true);
        // EUR at rate 2 shows conversion, and the unselected Other account shows the account
        // filter.
        account("Euros", "EUR", 2, true);
        account("Other", "USD", 1, false);
        movement("Cash", "Food", "100", "+", "05/03/2024", false);
        movement("Cash", "Food", "40", "-", "06/03/2024", false);
        movement("Euros", "Food", "10", "+", "07/03/2024", false);
        movement("Other", "Food", "1000", "+", "05/03/2024", false);
        movement("Cash", "Transfer", "5", "+", "08/03/2024", true);
        movement("Cash", "Food", "3", "+", "08/03/2023", false);

        // FragmentReportByDate / BalanceView: periodo + filtro de transferencias, sin cuentas
        assertEquals(120, db.getSumMultiCurrency("+", "year='2024' AND month='3' AND transfer<>'1'", "test"), DELTA);
        // Without the transfer filter, the transfer of 5 is added: 120 + 5 = 125.
        assertEquals(125, db.getSumMultiCurrency("+", "year='2024' AND month='3' ", "test"), DELTA);
        // The period columns compare as text; only the 2023 movement of 3 is before '2024'.
        assertEquals(3, db.getSumMultiCurrency("+", "year<'2024'", "test"), DELTA);
        // FragmentMovementList: where vacío
        assertEquals(40, db.getSumMultiCurrency("-", "", "test"), DELTA);
        // WidgetHandler: las cuentas ya vienen en el where
        assertEquals(125, db.getSumMultiCurrency("+", db.getSqlAccounts() + " AND year='2024' AND month='3'", "test"),
                DELTA);

        // Una sola cuenta seleccionada queda en su propia moneda (FragmentReportByDate.updateBalance)
        db.unSelectAccount("Cash");
        // Euros is now the only selected account, so its 10 is returned as is, not converted to
        // 20.
        assertEquals(10, db.getSumMultiCurrency("+", "year='2024'", "test"), DELTA);
    }

    // Valores predeterminados: se crean una sola vez

    @Test
    public void defaultsAreCreatedOnce() {
        String cash = context.getString(R.string.cash);
        // Runs every creator twice; the assertions prove the second pass adds no duplicate rows.
        for (int i = 0; i < 2; i++) {
            db.createCategories(cash);
            db.createAccounts(true);
            db.createCurrencies();
        }

        assertEquals(defaultAccounts(), db.getListAccounts());
        // Of the three default accounts, only cash starts selected; cash gets one income category
        // and one expense category per entry in categories_expense.
        assertEquals(Collections.singletonList(cash), db.getListSelectedAccounts());
        assertEquals(Collections.singletonList(context.getString(R.string.sales)), db.getCategories(cash, "+"));
        assertEquals(context.getResources().getStringArray(R.array.categories_expense).length,
                db.getCategories(cash, "-").size());
        assertEquals(1, rows("table_currencies", "iso_code='USD'"));
        assertEquals("$", db.getSymbolFromIsoCode("USD"));
        assertEquals("USD", db.getISOCodeFromAccount(cash));
    }

    // Renombrar: el cambio llega a movimientos, presupuestos y operaciones automáticas

    @Test
    public void renamingACategoryInAllAccountsReachesMovementsBudgetsAndAutomatics() {
        db.writeCategory(0, "Cash", "Food", "empty_image", "-", false);
        db.writeCategory(0, "Bank", "Food", "empty_image", "-", false);
        movement("Cash", "Food", "10", "-", "05/03/2024", false);
        movement("Bank", "Food", "20", "-", "05/03/2024", false);
        db.writeBudget(0, "Cash", "Food", 3, 0, 100, "", "", false);
        db.writeAutomatic(0, "Op 1", 3, 0, 5, true, "Bank", "Food", 20, "-", "", "c1", "05/03/2024", "05/04/2024");

        // ActivityEditCategories.editCategory + updateRecords con "todas las cuentas"
        db.updateCategories("Food", "Meals", "food");
        // table_records has no matching rows here; updating zero rows is expected to pass without
        // error.
        for (String table : new String[]{"table_movements", "table_budgets", "table_automatics", "table_records"}) {
            db.update(table, "category", "Meals", "category='Food'");
        }

        assertEquals(Collections.singletonList("Meals"), db.getCategories("Cash", "-"));
        assertEquals(Collections.singletonList("Meals"), db.getCategories("Bank", "-"));
        assertEquals(2, rows("table_categories", "icon='food'"));
        assertEquals(2, rows("table_movements", "category='Meals'"));
        assertEquals(1, rows("table_budgets", "category='Meals'"));
        assertEquals(1, rows("table_automatics", "category='Meals'"));
        assertEquals(0, rows("table_movements", "category='Food'"));
    }

    @Test
    public void renamingAnAccountReachesCategoriesMovementsBudgetsAndAutomatics() {
        account("Cash", "USD", 1, true);
        account("Bank", "USD", 1, false);
        db.writeCategory(0, "Cash", "Food", "empty_image", "-", false);
        movement("Cash", "Food", "10", "-", "05/03/2024", false);
        movement("Bank", "Food", "20", "-", "05/03/2024", false);
        db.writeBudget(0, "Cash", "Food", 3, 0, 100, "", "", false);
        db.writeAutomatic(0, "Op 1", 3, 0, 5, true, "Cash", "Food", 10, "-", "", "c1", "05/03/2024", "05/04/2024");

        // FragmentAccounts.asyncSave: escribe la cuenta y renombra en cada tabla
        int id = (int) DatabaseUtils.longForQuery(db.getWritableDatabase(),
                "SELECT _id FROM table_accounts WHERE account='Cash'", null);
        db.writeAccount(id, "Wallet", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, true);
        // Each table holding an account name is updated in turn; skipping one would leave rows
        // under the old name, which the counts below would catch.
        for (String table : new String[]{"table_categories", "table_movements", "table_automatics", "table_records",
                "table_budgets"}) {
            db.update(table, "account", "Wallet", "account='Cash'");
        }

        assertFalse(db.existAccount("Cash"));
        // Wallet keeps the selected flag it was written with, and Bank's expense of 20 is
        // untouched by the rename.
        assertEquals(Collections.singletonList("Wallet"), db.getListSelectedAccounts());
        assertEquals(Collections.singletonList("Food"), db.getCategories("Wallet", "-"));
        assertEquals(10, db.getSum("-", "account='Wallet' ", "test"), DELTA);
        assertEquals(20, db.getSum("-", "account='Bank' ", "test"), DELTA);
        assertEquals(1, rows("table_budgets", "account='Wallet'"));
        assertEquals(1, rows("table_automatics", "account='Wallet'"));
    }

    // Reiniciar: datos del usuario vacíos; preferencias y monedas se quedan

    private void fillUserData() {
        // Puts at least one row in every table the reset checks inspect, plus a preference that
        // must survive.
        account("Bank", "USD", 1, true);
        db.writeCategory(0, "Bank", "Food", "empty_image", "-", false);
        movement("Bank", "Food", "10", "-", "05/03/2024", false);
        db.writeBudget(0, "Bank", "Food", 3, 0, 100, "", "", false);
        db.writeAutomatic(0, "Op 1", 3, 0, 5, true, "Bank", "Food", 10, "-", "", "c1", "05/03/2024", "05/04/2024");
        db.createCardviews();
        db.writePreference(0, "key", "value");
    }

    @Test
    public void resetWithDefaultsLeavesTheRowsOfAFirstStart() {
        fillUserData();
        // With defaults the reset leaves what a first start creates: the default accounts with
        // only cash selected and categories only for cash.
        db.reset(true);

        String cash = context.getString(R.string.cash);
        for (String table : new String[]{"table_movements", "table_budgets", "table_automatics", "table_cardviews"}) {
            assertTrue(table, db.isEmpty(table));
        }
        assertEquals(defaultAccounts(), db.getListAccounts());
        assertEquals(Collections.singletonList(cash), db.getListSelectedAccounts());
        assertEquals(0, rows("table_categories", "account<>'" + cash + "'"));
        assertFalse(db.getCategories(cash, "-").isEmpty());
        // The ISO code and the test preference survive the reset.
        assertEquals("USD", db.getISOCode());
        assertEquals(1, rows("table_preferences", "key='key'"));
    }

    @Test
    public void resetWithoutDefaultsEmptiesTheTablesARestoreFills() {
        fillUserData();
        // Without defaults even accounts and categories are left empty, ready for a restore to
        // fill.
        db.reset(false);

        for (String table : new String[]{"table_movements", "table_accounts", "table_categories", "table_budgets",
                "table_automatics", "table_cardviews", "table_records"}) {
            assertTrue(table, db.isEmpty(table));
        }
        // RestoreBackupJSON vacía las preferencias y elige la moneda por su cuenta
        assertFalse(db.isEmpty("table_preferences"));
        assertEquals("USD", db.getISOCode());
    }

    // Un archivo antiguo (copia restaurada) queda con el esquema actual

    @Test
    public void anOlderFileIsBroughtUpToTheSchema() {
        // The file is closed and deleted so it can be rebuilt by raw SQLite in an older shape,
        // before any Database opens it.
        db.close();
        context.deleteDatabase("database");
        // The "all accounts" name from resources is written as a budget account; verifyBudgets is
        // expected to keep it.
        String all = context.getString(R.string.account_all);
        File file = context.getDatabasePath("database");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This older movements table lacks columns such as picture and transfer; verifyColumns
        // must add them.
        old.execSQL("CREATE TABLE table_movements (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT,"
                + " category TEXT, amount REAL, sign TEXT, detail TEXT, date TEXT, time TEXT, month INTEGER,"
                + " year INTEGER)");
        old.execSQL("INSERT INTO table_movements (account, category, amount, sign, detail, date, time, month, year)"
                + " VALUES ('Cash', 'Food', 25, '-', '', '05/03/2024', '10:00:00', 3, 2024)");
        old.execSQL("CREATE TABLE table_accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, selected INTEGER)");
        old.execSQL("INSERT INTO table_accounts (account, selected) VALUES ('Cash', 1)");
        old.execSQL("CREATE TABLE table_budgets (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, category TEXT,"
                + " period INTEGER, budget REAL)");
        // Three budgets: Cash exists, 'Gone' has no account row and the third uses the "all
        // accounts" name; only 'Gone' should be removed, leaving 2.
        old.execSQL("INSERT INTO table_budgets (account, category, period, budget) VALUES ('Cash', 'Food', 3, 100),"
                + " ('Gone', 'Food', 3, 100), (?, 'Food', 3, 100)", new Object[]{all});
        // A records table with no _id column; its row must survive the upgrade.
        old.execSQL("CREATE TABLE table_records (account TEXT, category TEXT)");
        old.execSQL("INSERT INTO table_records VALUES ('Cash', 'Food')");
        // An obsolete table that verifyDeleteOldTables should drop.
        old.execSQL("CREATE TABLE table_balance (_id INTEGER PRIMARY KEY, total REAL)");
        old.setVersion(3);
        old.close();

        // ActivityMain.openDatabase
        db = new Database(context);
        db.verifyColumns();
        db.verifyDeleteOldTables();
        db.verifyBudgets();
        // Las pantallas leen con su propia instancia (la sentencia SELECT * de verifyColumns queda en caché)
        db.close();
        db = new Database(context);

        // After the upgrade, movements have 20 columns and accounts 16.
        assertEquals(20, db.getCount("table_movements", "cols"));
        assertEquals(16, db.getCount("table_accounts", "cols"));
        Cursor cursor = db.getCursor("SELECT * FROM table_movements");
        assertTrue(cursor.moveToFirst());
        // The old row reads an empty picture and a false transfer from the added columns.
        assertEquals("", db.getString(cursor, "picture"));
        assertFalse(db.getBoolean(cursor, "transfer"));
        cursor.close();
        movement("Cash", "Food", "5", "-", "06/03/2024", false);
        // 25 from the old row plus 5 new gives 30. This works only if the added transfer column
        // got a non-null value, since NULL <> '1' is not true in SQL.
        assertEquals(30, db.getSumMultiCurrency("-", "year='2024' AND month='3' AND transfer<>'1'", "test"), DELTA);

        // The upgrade does not create default categories or currencies.
        assertTrue(db.isEmpty("table_categories"));
        assertTrue(db.isEmpty("table_currencies"));
        assertEquals(0, rows("sqlite_master", "name='table_balance'"));
        assertFalse(db.isEmpty("table_records"));
        assertEquals(2, rows("table_budgets", null));
        assertEquals(0, rows("table_budgets", "account='Gone'"));
    }
}
