/*
 * End-to-end Robolectric tests of the accounts screen driven through ActivityMain: creating,
 * editing, showing details, resetting, deleting and changing the icon of accounts, per-currency
 * totals and a transfer. setUp makes AsyncTasks run inline, opens the home screen, clicks through
 * the certificate dialog and writes two Cash movements dated today, so Cash starts at 100 - 12.5 =
 * 87.50. The static helpers at the end find rows by the texts their views show, tap them through
 * the adapter, and read or dismiss dialogs. Other job tests in the package reuse them.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Function;

import static mic.app.gastosdiarios_clasico.AppDriver.click;
import static mic.app.gastosdiarios_clasico.AppDriver.context;
import static mic.app.gastosdiarios_clasico.AppDriver.holdLicence;
import static mic.app.gastosdiarios_clasico.AppDriver.idle;
import static mic.app.gastosdiarios_clasico.AppDriver.latestDialog;
import static mic.app.gastosdiarios_clasico.AppDriver.openHome;
import static mic.app.gastosdiarios_clasico.AppDriver.str;
import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Accounts and a transfer within one currency; the helpers here serve the budgets and frequent records too. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AccountsJobsTest {

    /**
     * Positions of the entries in the menu that tapping an account row opens.
     */
    private static final int EDIT = 0, DELETE = 1, DETAILS = 2, RESET = 3, ICON = 4;

    private Database database;
    /**
     * Today's date keeps the movements inside the period the screen totals.
     */
    private String today;
    private ActivityMain home;
    private ListView accounts;

    @Before
    public void setUp() {
        // Must run before openHome so tasks started while the screen opens run inline.
        inlineTasks();
        holdLicence();
        database = new Database(context());
        today = new Function(context()).getDate();
        home = openHome();
        screenPro(home);
        // Cash balance: 100 income minus 12.5 expense gives 87.50, the figure most assertions
        // start from.
        database.writeMovement(0, "Cash", "Food", "12.5", "-", "bread", today, "10:00:00", "", "", true, false);
        database.writeMovement(0, "Cash", "Salary", "100", "+", "pay", today, "11:00:00", "", "", true, false);
    }

    private void open() {
        click(home, R.id.buttonAccountBalances);
        // Looked up after the click, since the list is reached through that button.
        accounts = home.findViewById(R.id.listAccounts);
    }

    @Test
    public void anAccountIsCreatedWithAllItsFieldsAndEditedUnderANewName() {
        open();
        click(home, R.id.buttonNewAccount);
        Dialog edit = latestDialog();
        // Save stays disabled until a name is typed.
        assertFalse(edit.findViewById(R.id.buttonSave).isEnabled());
        type(edit, R.id.editAccountName, "Cash");
        // Cash already exists, so saving stops with the existing-account message and the dialog
        // stays open.
        click(edit, R.id.buttonSave);
        assertEquals(str(R.string.message_exist_account), message());
        // A name with an apostrophe is refused with its own message.
        type(edit, R.id.editAccountName, "Bob's");
        click(edit, R.id.buttonSave);
        assertEquals(str(R.string.message_attention_27), message());

        type(edit, R.id.editAccountName, "Visa");
        type(edit, R.id.editDescription, "bank card");
        click(edit, R.id.spinnerType);
        tap(list(latestDialog()), "Expense");
        // Choosing Expense reveals the negative-limit fields.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutNegative).getVisibility());
        type(edit, R.id.editInitialBalance, "200");
        type(edit, R.id.editLimitNegative, "1500");
        click(edit, R.id.imageInitialBalance);
        click(edit, R.id.imageIncludeTotal);
        click(edit, R.id.imageAccount);
        RecyclerView icons = latestDialog().findViewById(R.id.recyclerView);
        // The third icon in the picker is stored as acc_cards, as the check on the saved row
        // shows.
        icons.getChildAt(2).performClick();
        idle();
        click(edit, R.id.buttonSave);

        assertFalse(edit.isShowing());
        // An expense account shows its initial 200 as -200.00.
        assertEquals(Arrays.asList("Visa", "bank card", "-200.00"), row(accounts, "Visa"));
        Cursor visa = database.getCursorWhere("table_accounts", "*", "account='Visa'", "");
        visa.moveToFirst();
        // The saved row has sign '-', USD, balance 200, limit 1500 and icon acc_cards; value_type
        // and include_total are 0 after the two toggles.
        assertEquals("-|USD|200.0|1500.0|acc_cards|0|0", database.getString(visa, "sign") + "|" + database.getString(visa, "iso_code")
                + "|" + database.getDouble(visa, "initial_balance") + "|" + database.getDouble(visa, "negative_max")
                + "|" + database.getString(visa, "icon") + "|" + database.getString(visa, "value_type") + "|" + database.getString(visa, "include_total"));
        visa.close();
        // Fuera del total: solo suma Cash
        assertEquals("87.50", text(home, R.id.textTotal1));

        // A 50 expense on Visa, so after the rename the balance is -200 - 50 = -250.00 and the
        // movement follows the new name.
        database.writeMovement(0, "Visa", "Food", "50", "-", "dinner", today, "20:00:00", "", "", true, false);
        tap(accounts, "Visa");
        tap(list(latestDialog()), EDIT);
        edit = latestDialog();
        // The edit dialog reloads every field of the account, including the spinner's type label.
        assertEquals("Visa|Expense|200|1500", text(edit, R.id.editAccountName) + "|" + text(edit, R.id.spinnerType)
                + "|" + text(edit, R.id.editInitialBalance) + "|" + text(edit, R.id.editLimitNegative));
        type(edit, R.id.editAccountName, "Visa Gold");
        click(edit, R.id.buttonSave);

        assertEquals(Arrays.asList("Visa Gold", "bank card", "-250.00"), row(accounts, "Visa Gold"));
        assertEquals(1, count("table_movements", "account='Visa Gold'"));
        assertEquals(0, count("table_accounts", "account='Visa'"));
    }

    @Test
    public void anAccountShowsItsDetailsIsResetAndDeletedWithItsMovements() {
        open();
        // 87.50 from the movements written in setUp.
        assertEquals(Arrays.asList("Cash", "87.50"), row(accounts, "Cash"));
        tap(accounts, "Cash");
        tap(list(latestDialog()), DETAILS);
        Dialog details = latestDialog();
        // Title, income 100, expense 12.50 and balance 87.50, then the expense and current balance
        // figures again.
        assertEquals("Cash|100.00|12.50|87.50|12.50|87.50", text(details, R.id.titleDialog) + "|" + text(details, R.id.textIncome01)
                + "|" + text(details, R.id.textExpense01) + "|" + text(details, R.id.textBalance01)
                + "|" + text(details, R.id.textExpense04) + "|" + text(details, R.id.textCurrentBalance));
        // Cuenta de ingresos: sin credito disponible
        assertEquals(View.GONE, details.findViewById(R.id.layoutAvailableBalance).getVisibility());
        click(details, R.id.buttonClose);

        tap(accounts, "Cash");
        // After confirming, the reset deletes Cash's movements, and the row now shows 0.00.
        tap(list(latestDialog()), RESET);
        click(latestDialog(), R.id.buttonOk);
        assertEquals(0, count("table_movements", "account='Cash'"));
        assertEquals(Arrays.asList("Cash", "0.00"), row(accounts, "Cash"));

        database.writeMovement(0, "Cash", "Food", "7", "-", "tea", today, "12:00:00", "", "", true, false);
        tap(accounts, "Cash");
        tap(list(latestDialog()), DELETE);
        Dialog delete = latestDialog();
        // An account that has movements gets message_attention_25 and the delete-movements check
        // box.
        assertEquals(str(R.string.message_attention_25), text(delete, R.id.textMessage1));
        ((CheckBox) delete.findViewById(R.id.checkDelete)).setChecked(true);
        click(delete, R.id.buttonOk);
        // Two idle passes let the delete and the refresh it posts both finish.
        idle(2);

        // Only Credit card and Savings remain, and Credit card becomes the selected account.
        assertEquals(Arrays.asList(Arrays.asList("Credit card", "0.00"), Arrays.asList("Savings", "0.00")), rows(accounts));
        assertEquals(0, count("table_movements", "account='Cash'"));
        assertEquals(0, count("table_categories", "account='Cash'"));
        assertEquals(1, count("table_accounts", "account='Credit card' AND selected=1"));
    }

    @Test
    public void theTotalsAreOnePerCurrency() {
        open();
        click(home, R.id.buttonNewAccount);
        Dialog edit = latestDialog();
        type(edit, R.id.editAccountName, "Euros");
        type(edit, R.id.editInitialBalance, "80");
        click(edit, R.id.spinnerCurrency);
        // Picking EUR from the currency list gives the account its own currency, shown on the
        // second total line.
        tap(list(latestDialog()), "EUR");
        click(edit, R.id.buttonSave);
        idle(2);

        assertEquals("EUR", database.getISOCodeFromAccount("Euros"));
        // One total per currency: 87.50 in USD and 80.00 in EUR, with the second total visible
        // while layoutTotalLine2 stays hidden.
        assertEquals(Arrays.asList("87.50", "80.00"), Arrays.asList(text(home, R.id.textTotal1), text(home, R.id.textTotal2)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.textTotal2).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layoutTotalLine2).getVisibility());
    }

    @Test
    public void theRowMenuActsOnTheTappedAccountAfterTheListIsDrawn() {
        // A movement on Savings, the last row, so a cursor left there would have a balance of its
        // own to act on.
        database.writeMovement(0, "Savings", "Food", "3", "-", "gum", today, "12:00:00", "", "", true, false);
        open();
        // Tras dibujar la lista, el cursor compartido queda en la última fila (Savings)
        tap(accounts, "Cash");
        // Renders every row again between the tap and the menu choice, leaving the adapter's
        // cursor on the last row; each action must still use Cash.
        rows(accounts);
        tap(list(latestDialog()), DETAILS);
        assertEquals("Cash|87.50", text(latestDialog(), R.id.titleDialog) + "|" + text(latestDialog(), R.id.textCurrentBalance));
        click(latestDialog(), R.id.buttonClose);
        tap(accounts, "Cash");
        rows(accounts);
        tap(list(latestDialog()), EDIT);
        assertEquals("Cash", text(latestDialog(), R.id.editAccountName));
        click(latestDialog(), R.id.buttonCancel);
        tap(accounts, "Cash");
        rows(accounts);
        tap(list(latestDialog()), RESET);
        click(latestDialog(), R.id.buttonOk);
        assertEquals(0, count("table_movements", "account='Cash'"));
        // Resetting Cash keeps the Savings movement.
        assertEquals(1, count("table_movements", "account='Savings'"));
    }

    @Test
    public void anExpenseAccountShowsTheCreditLeft() {
        // Visa is an expense account with a starting balance of 100; the expected 800.00 available
        // is the 1000 limit minus the 200 owed.
        database.writeAccount(0, "Visa", "", 100, "-", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        database.writeMovement(0, "Visa", "Food", "150", "-", "shoes", today, "10:00:00", "", "", true, false);
        database.writeMovement(0, "Visa", "Food", "50", "+", "refund", today, "11:00:00", "", "", true, false);
        open();
        tap(accounts, "Visa");
        tap(list(latestDialog()), DETAILS);
        Dialog details = latestDialog();
        // Limite 1000 con saldo -100 - 150 + 50
        assertEquals("-200.00|800.00", text(details, R.id.textCurrentBalance) + "|" + text(details, R.id.textAvailableBalance));
    }

    @Test
    public void deletingAnAccountWithoutTickingKeepsItsMovements() {
        open();
        tap(accounts, "Cash");
        tap(list(latestDialog()), DELETE);
        // Confirming without ticking the box removes the account and leaves both of its movements.
        click(latestDialog(), R.id.buttonOk);
        idle(2);
        assertEquals(0, count("table_accounts", "account='Cash'"));
        assertEquals(2, count("table_movements", "account='Cash'"));

        // Sin movimientos la casilla no se ofrece
        tap(accounts, "Savings");
        tap(list(latestDialog()), DELETE);
        Dialog delete = latestDialog();
        // An account with no movements gets message_attention_24 and no check box.
        assertEquals(str(R.string.message_attention_24), text(delete, R.id.textMessage1));
        assertEquals(View.GONE, delete.findViewById(R.id.checkDelete).getVisibility());
        click(delete, R.id.buttonOk);
        idle(2);
        // Only Credit card is left after Cash and Savings are gone.
        assertEquals(Arrays.asList(Arrays.asList("Credit card", "0.00")), rows(accounts));
    }

    @Test
    public void theIconIsChangedFromTheRowMenu() {
        open();
        tap(accounts, "Savings");
        tap(list(latestDialog()), ICON);
        RecyclerView icons = latestDialog().findViewById(R.id.recyclerView);
        // The picker's third child stores acc_cards and its second stores the default cash.
        icons.getChildAt(2).performClick();
        idle();
        assertEquals(1, count("table_accounts", "account='Savings' AND icon='acc_cards'"));
        // Y de vuelta al icono por defecto
        tap(accounts, "Savings");
        tap(list(latestDialog()), ICON);
        ((RecyclerView) latestDialog().findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        idle();
        assertEquals(1, count("table_accounts", "account='Savings' AND icon='cash'"));
    }

    @Test
    public void aTransferMovesMoneyBetweenTwoAccountsOfOneCurrency() {
        open();
        click(home, R.id.buttonTransfer);
        Dialog transfer = latestDialog();
        type(transfer, R.id.editAmount, "60");
        // With no source chosen, OK shows message_attention_16.
        click(transfer, R.id.buttonOk);
        assertEquals(str(R.string.message_attention_16), message());
        click(transfer, R.id.spinnerSource);
        tap(list(latestDialog()), "Cash");
        click(transfer, R.id.spinnerTarget);
        tap(list(latestDialog()), "Cash");
        // Same source and target shows message_attention_18.
        click(transfer, R.id.buttonOk);
        assertEquals(str(R.string.message_attention_18), message());
        click(transfer, R.id.spinnerTarget);
        tap(list(latestDialog()), "Savings");
        type(transfer, R.id.editDetail, "rent");
        click(transfer, R.id.buttonOk);

        assertFalse(transfer.isShowing());
        // 60 moves from Cash to Savings: 87.50 - 60 = 27.50 and 0 + 60 = 60.00. The total stays
        // 87.50 because both accounts count in it.
        assertEquals(Arrays.asList("Cash", "27.50"), row(accounts, "Cash"));
        assertEquals(Arrays.asList("Savings", "60.00"), row(accounts, "Savings"));
        String detail = "rent (Transfer from Cash -> to Savings)";
        // Each side is a transfer row in category Transfer with the typed detail extended by
        // source and target, one '-' and one '+'.
        assertEquals(1, count("table_movements", "account='Cash' AND sign='-' AND amount=60 AND transfer=1 AND category='Transfer' AND detail='" + detail + "'"));
        assertEquals(1, count("table_movements", "account='Savings' AND sign='+' AND amount=60 AND transfer=1 AND category='Transfer' AND detail='" + detail + "'"));
        assertEquals("87.50", text(home, R.id.textTotal1));
    }

    private int count(String table, String where) {
        // Queries through Database and closes the cursor before returning.
        Cursor cursor = database.getCursorWhere(table, "*", where, "");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // ---- Ayudas comunes a los trabajos de cuentas, presupuestos y registros frecuentes

    /** AsyncTasks run at once on the calling thread and post their result to the main looper. */
    static void inlineTasks() {
        // Tasks then run on the calling thread, so their results are on the main looper by the
        // next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void screenPro(ActivityMain home) {
        // Clicks the certificate image and confirms its dialog, as setUp does before every test.
        click(home, R.id.imageCertificate);
        click(latestDialog(), R.id.buttonOk);
    }

    static ListView list(Dialog dialog) {
        return dialog.findViewById(R.id.listView);
    }

    /** Taps a row as a finger does: the list asks its adapter for the row id, which moves a cursor to the row. */
    static void tap(ListView list, int position) {
        // getView with a null convertView builds a fresh row, so the row need not be on screen;
        // the id asked of the adapter is what moves its cursor.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    static void tap(ListView list, String label) {
        // Taps the first row whose visible texts contain the label, or fails the test if none
        // does.
        for (int i = 0; i < list.getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(label)) {
                tap(list, i);
                return;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    /** The texts each row shows, top to bottom. */
    static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds every row through the adapter; for cursor adapters this moves their cursor to
            // the last row.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static List<String> row(ListView list, String label) {
        for (List<String> row : rows(list)) {
            if (row.contains(label)) return row;
        }
        throw new AssertionError(label + " is not listed");
    }

    /** The non-empty texts of the visible views, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Invisible and gone views are skipped with their whole subtree; edit fields count too,
        // since they are TextViews.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The text of the latest message dialog, which is then closed. */
    static String message() {
        Dialog dialog = latestDialog();
        // Reads the message first, then presses OK so the next latestDialog is not this dialog.
        String text = text(dialog, R.id.textLine1);
        click(dialog, R.id.buttonOk);
        return text;
    }

    /**
     * setText fires text watchers like typing does, which is what enables Save once a name is
     * present.
     */
    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }
}
