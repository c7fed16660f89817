/*
 * Checks Home's balance panel and the account choice that feeds it and the movement list.
 * Movements are written straight into the database with record(), then Home is opened and the
 * panel is read with panel(), which turns each formatted amount back into a plain number through
 * amount(). The panel's settings dialog opens from its title, and its choices must survive a new
 * openHome(). Account tests need holdLicence() and screenPro() before the account spinner works.
 * Unlicensed, the spinner shows the benefits dialog instead.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.fragments.FragmentHome;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Function;

import static mic.app.gastosdiarios_clasico.AppDriver.click;
import static mic.app.gastosdiarios_clasico.AppDriver.context;
import static mic.app.gastosdiarios_clasico.AppDriver.holdLicence;
import static mic.app.gastosdiarios_clasico.AppDriver.idle;
import static mic.app.gastosdiarios_clasico.AppDriver.latestDialog;
import static mic.app.gastosdiarios_clasico.AppDriver.openHome;
import static mic.app.gastosdiarios_clasico.AppDriver.str;
import static mic.app.gastosdiarios_clasico.jobs.RecordsJobsTest.list;
import static mic.app.gastosdiarios_clasico.jobs.RecordsJobsTest.pick;
import static mic.app.gastosdiarios_clasico.jobs.RecordsJobsTest.screenPro;
import static mic.app.gastosdiarios_clasico.jobs.RecordsJobsTest.total;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Home balance panel and the accounts that Home and the reports use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class HomeJobsTest {

    private Database database;
    private Function func;
    private Currency currency;
    /**
     * Today's date from Function, used as the date of "current" movements.
     */
    private String today;

    @Before
    public void setUp() {
        database = new Database(context());
        func = new Function(context());
        currency = new Currency(context());
        today = func.getDate();
    }

    @Test
    public void balancePanelInEachModeAndPosition() {
        // Cash: +100 and −30 today, −20 last month, +50 two years ago. The +999 in Savings must
        // never count, because the default selection is Cash alone.
        record("Cash", "+", "100", today);
        record("Cash", "-", "30", today);
        record("Cash", "-", "20", shift(Calendar.MONTH, -1));
        record("Cash", "+", "50", shift(Calendar.YEAR, -2));
        record("Savings", "+", "999", today);
        String month = func.getMonthName(today);

        ActivityMain home = openHome();
        ViewGroup top = home.findViewById(R.id.frameBalanceTop);
        ViewGroup bottom = home.findViewById(R.id.frameBalanceBottom);

        // Por defecto abajo: el mes actual más lo que quedó de antes
        assertEquals(View.GONE, top.getVisibility());
        // The default panel is the month plus what remains from before: income 100, remaining 30
        // (+50 − 20), expense 30, balance 100 + 30 − 30 = 100.
        assertEquals(month + " + " + str(R.string.remainings) + "|100|30|30|100", panel(bottom));

        bottom.findViewById(R.id.textTitle).performClick();
        idle();
        Dialog dialog = latestDialog();
        click(dialog, R.id.radioPosition1);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(month + " + " + str(R.string.remainings) + "|100|30|30|100", panel(top));
        click(dialog, R.id.radioBalance1);
        // The month-only mode hides the remaining figure: 100 − 30 = 70.
        assertEquals(month + "|100|-|30|70", panel(top));
        click(dialog, R.id.radioPosition2);
        assertEquals(View.GONE, top.getVisibility());
        // The bottom frame holds exactly one panel after moving back from the top.
        assertEquals(1, bottom.getChildCount());
        assertEquals(month + "|100|-|30|70", panel(bottom));
        click(dialog, R.id.radioBalance3);
        // All-time mode: income 100 + 50 = 150, expense 30 + 20 = 50, balance 100.
        assertEquals(str(R.string.balance_text_3) + "|150|-|50|100", panel(bottom));
        click(dialog, R.id.buttonClose);

        // Se recuerda al volver a abrir la app
        ViewGroup again = openHome().findViewById(R.id.frameBalanceBottom);
        assertEquals(str(R.string.balance_text_3) + "|150|-|50|100", panel(again));
    }

    @Test
    public void chooseOneSeveralOrAllAccounts() {
        record("Cash", "-", "30", today);
        record("Savings", "+", "200", today);
        record("Credit card", "-", "50", today);
        holdLicence();
        ActivityMain home = openHome();
        screenPro(home);
        ViewGroup bottom = home.findViewById(R.id.frameBalanceBottom);

        // Una cuenta
        click(home, R.id.spinnerSelectedAccount);
        // Choosing one account stores it as the selection, and the panel shows only its figures:
        // 200 in, nothing out.
        pick(list(latestDialog()), "Savings");
        assertEquals("Savings", text(home.findViewById(R.id.spinnerSelectedAccount)));
        assertEquals("Savings|1", selection());
        assertEquals("200|0", totals(bottom));

        // Varias: sin ninguna se avisa; luego Cash y Savings
        click(home, R.id.spinnerSelectedAccount);
        ListView accounts = list(latestDialog());
        // The entry second from the end of the account list opens the multi-choice dialog. The
        // last entry, used below, selects every account.
        pick(accounts, accounts.getCount() - 2);
        Dialog several = latestDialog();
        ListView rows = list(several);
        // Savings starts ticked from the previous choice, so this tap unticks it. OK with nothing
        // ticked brings up the warning.
        pick(rows, "Savings");
        click(several, R.id.buttonOk);
        assertEquals(str(R.string.message_attention_37), text(latestDialog().findViewById(R.id.textLine1)));
        pick(rows, "Cash");
        pick(rows, "Savings");
        click(several, R.id.buttonOk);
        // The spinner cuts the joined names short. Totals are 200 in and 30 out, Cash only adding
        // its expense.
        assertEquals("Cash, Savi...", text(home.findViewById(R.id.spinnerSelectedAccount)));
        assertEquals("Cash, Savings|2", selection());
        assertEquals("200|30", totals(bottom));

        // Todas
        click(home, R.id.spinnerSelectedAccount);
        accounts = list(latestDialog());
        pick(accounts, accounts.getCount() - 1);
        assertEquals("Cash, Credit card, Savings|3", selection());
        // With every account: 200 in, 30 + 50 = 80 out.
        assertEquals("200|80", totals(bottom));

        // La lista de movimientos usa la misma elección
        click(home, R.id.buttonMovementList);
        assertEquals("Cash, Credit card, Savings", text(home.findViewById(R.id.textAccountName)));
        // The movement list uses the same choice, so its total is 200 − 80 = 120.
        assertEquals(currency.format(120), total(home));
    }

    @Test
    public void withoutLicenceTheAccountChoiceAsksForIt() {
        ActivityMain home = openHome();
        screenPro(home);
        click(home, R.id.spinnerSelectedAccount);
        // Without a licence the tap opens the benefits dialog, and the selection stays at its
        // default.
        assertNotNull(latestDialog().findViewById(R.id.textBenefits));
        assertEquals("Cash|1", selection());
    }

    @Test
    public void negativeBalanceIsRed() {
        record("Cash", "-", "30", today);
        ViewGroup bottom = openHome().findViewById(R.id.frameBalanceBottom);
        TextView balance = bottom.findViewById(R.id.textBalance);
        assertEquals(currency.format(-30), balance.getText().toString());
        // A negative balance, −30 here, is painted in the app's red colour.
        assertEquals(context().getResources().getColor(R.color.red), balance.getCurrentTextColor());
    }

    @Test
    public void toolbarIconGoesBackToHome() {
        ActivityMain home = openHome();
        click(home, R.id.buttonMovementList);
        click(home, R.id.imageApp);
        List<Fragment> shown = home.getSupportFragmentManager().getFragments();
        // Going back from the movement list leaves Home as the only fragment.
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof FragmentHome);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h700dp-land")
    public void toolbarIconOnTabletLandscapeKeepsHome() {
        ActivityMain home = openHome();
        click(home, R.id.imageApp);
        // On a wide landscape screen Home sits in frameMenu and is still there after the icon tap.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frameMenu) instanceof FragmentHome);
    }

    /** Title|income|remaining ("-" when hidden)|expense|balance, amounts as plain numbers. */
    private String panel(ViewGroup frame) {
        boolean remaining = frame.findViewById(R.id.layoutRemaining).getVisibility() == View.VISIBLE;
        return text(frame.findViewById(R.id.textTitle)) + "|" + amount(frame, R.id.textIncome) + "|"
                + (remaining ? amount(frame, R.id.textRemaining) : "-") + "|"
                + amount(frame, R.id.textExpense) + "|" + amount(frame, R.id.textBalance);
    }

    private String totals(ViewGroup frame) {
        return amount(frame, R.id.textIncome) + "|" + amount(frame, R.id.textExpense);
    }

    /**
     * Maps the shown text back to a number by trying each expected value through Currency.format.
     * Text matching none of them, such as 999, is returned as shown, so a failed assertion prints
     * the formatted string.
     */
    private String amount(View frame, int id) {
        String shown = text(frame.findViewById(id));
        for (int value : new int[]{0, 20, 30, 50, 70, 80, 100, 150, 200}) {
            if (shown.equals(currency.format(value))) return String.valueOf(value);
        }
        return shown;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Joins the selected account names with the stored account_selection value, which defaults to
     * 1 when unset.
     */
    private String selection() {
        return func.getSelectedAccounts(database) + "|"
                + func.getSharedPreferences().getInt("account_selection", 1);
    }

    /**
     * A date shifted from now by one Calendar field, in dd/MM/yyyy. Locale.US keeps the digits
     * ASCII.
     */
    private String shift(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(calendar.getTime());
    }

    /**
     * Incomes are filed under Sales and expenses under Food, all at 10:00:00.
     */
    private void record(String account, String sign, String amount, String date) {
        database.writeMovement(0, account, sign.equals("+") ? "Sales" : "Food", amount, sign, "", date, "10:00:00",
                "", "", true, false);
    }
}
