/*
 * Drives ActivityMain through AppDriver under Robolectric to check the date report, the category
 * report, their graph, the agenda and the transfer settings. Each test calls open, which opens
 * Home and writes the shared seed data into the database. The test then works the spinners through
 * choose, pickDate and tapRow and reads results back as text. reportRows and categoryRows flatten
 * list rows to strings, and totals reads the row of sums below a list. graphBars renders the graph
 * screen into a bitmap and measures its coloured bars, and assertBars compares them with expected
 * shares.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios_clasico.AppDriver;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.graphics.ViewGraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The report by date, the report by category, their graph and the agenda, run from Home
 * over movements of 2023 and 2024 in Cash (the selected account), with others in Savings (not
 * selected) and in a Euros account at rate 2.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {

    /**
     * Set by open and read by every view helper, so open must run before any of them.
     */
    private ActivityMain home;
    /**
     * Used to write the seed accounts and movements, and later to read back which accounts are
     * selected.
     */
    private Database db;

    /**
     * Must be in place before open, because reports start their tasks as soon as their screens
     * open; the helpers then call AppDriver.idle so the posted results reach the views before any
     * assertion.
     */
    @Before
    public void setUp() {
        // Los AsyncTask de los informes corren en el hilo principal; onPostExecute espera al looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Only the category, graph, agenda and transfer tests pass true. Home is opened first so the
     * database exists; the writes follow, and no report has been opened yet.
     */
    private void open(boolean pro) {
        if (pro) AppDriver.holdLicence();
        home = AppDriver.openHome();
        db = new Database(AppDriver.context());
        // The 2 after EUR is the rate the two-account category test sees, where 15 of Transport
        // shows as 30.00.
        db.writeAccount(0, "Euros", "", 0, "+", "EUR", 2, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        // The Cash movements of 2024 sum to income 100 and expense 10 + 5 + 7.5 = 22.50 in March,
        // and to 50 and 20 in April, which is what the monthly rows assert.
        movement("Cash", "Salary", "100", "+", "05/03/2024", false);
        movement("Cash", "Food", "10", "-", "05/03/2024", false);
        movement("Cash", "Coffee", "5", "-", "06/03/2024", false);
        movement("Cash", "Food", "7.5", "-", "20/03/2024", false);
        movement("Cash", "Sales", "50", "+", "02/04/2024", false);
        movement("Cash", "Transport", "20", "-", "02/04/2024", false);
        // The only 2023 movement, so it shows only in the yearly rows or under the year choice
        // All.
        movement("Cash", "Food", "40", "-", "15/01/2023", false);
        // Savings is not a selected account, so this 1000 must appear in no total; any total that
        // includes it shows the account filter has failed.
        movement("Savings", "Food", "1000", "-", "05/03/2024", false);
        movement("Euros", "Food", "10", "-", "05/03/2024", false);
        movement("Euros", "Transport", "15", "-", "07/03/2024", false);
    }

    private void movement(String account, String category, String amount, String sign, String date, boolean transfer) {
        // Every seed movement gets the same time and empty extra fields; only the last flag
        // differs, and it marks the pair added by the transfer test.
        db.writeMovement(0, account, category, amount, sign, "", date, "10:00:00", "", "", true, transfer);
    }

    // Vistas

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row with a null convertView, so it reflects the adapter's data at the
        // time of the call, for example after a deletion.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps the button that opens a list dialog, then the item at position. */
    private void choose(int spinnerId, int position) {
        AppDriver.click(home, spinnerId);
        // Every list dialog opened by these spinners shows its choices in R.id.listView.
        tapRow(AppDriver.latestDialog().findViewById(R.id.listView), position);
    }

    private static void tapRow(ListView list, int position) {
        // Passes the adapter's own item id so the click listener receives the same arguments as a
        // real tap; the idle lets posted report work finish.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        AppDriver.idle();
    }

    /** The period between two dates (the second choice of spinnerPeriod): 5 March to 2 April 2024. */
    private void choosePeriodMarch5ToApril2() {
        // Choice 1 switches spinnerRight to opening a dialog with two date fields, instead of a
        // list.
        choose(R.id.spinnerPeriod, 1);
        AppDriver.click(home, R.id.spinnerRight);
        Dialog period = AppDriver.latestDialog();
        AppDriver.click(period, R.id.spinnerDate1);
        pickDate(2024, 3, 5);
        AppDriver.click(period, R.id.spinnerDate2);
        pickDate(2024, 4, 2);
        AppDriver.click(period, R.id.buttonOk);
    }

    /** Picks a date in the calendar that the last tap opened. */
    private void pickDate(int year, int month, int day) {
        // The calendar is a fragment found by its tag, not a Dialog, so latestDialog cannot reach
        // it.
        DialogFragment calendar = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CALENDAR");
        ((DatePicker) calendar.requireView().findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
        calendar.requireView().findViewById(R.id.buttonYes).performClick();
        AppDriver.idle();
    }

    /** Rows of the report list as "title|income|expense" (double) or "concept|amount" (simple). */
    private List<String> reportRows() {
        ListView list = home.findViewById(R.id.listReport);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = row(list, i);
            TextView title = view.findViewById(R.id.textTitle);
            // Double rows have a textTitle view and simple rows do not, so a null title is what
            // selects the concept|amount form.
            rows.add(title != null
                    ? title.getText() + "|" + text(view, R.id.textIncome) + "|" + text(view, R.id.textExpense)
                    : text(view, R.id.textConcept) + "|" + text(view, R.id.textAmount));
        }
        return rows;
    }

    /** Income, expense and balance under the list (its rows reuse those ids). */
    private String totals(int listId) {
        View list = home.findViewById(listId);
        ViewGroup column = (ViewGroup) list.getParent();
        // The totals row is the sibling placed right after the list in the same parent, for
        // example "150.00 42.50 107.50" for 2024 in Cash.
        View row = column.getChildAt(column.indexOfChild(list) + 1);
        return text(row, R.id.textIncome) + " " + text(row, R.id.textExpense) + " " + text(row, R.id.textBalance);
    }

    private void openReportByDateOf2024() {
        AppDriver.click(home, R.id.buttonReportsByDate);
        // Se abre mensual, en el año en curso, sin movimientos: sin gráfico y en cero
        assertEquals(0, ((ListView) home.findViewById(R.id.listReport)).getAdapter().getCount());
        assertFalse(home.findViewById(R.id.buttonGraph).isEnabled());
        assertEquals("0.00 0.00 0.00", totals(R.id.listReport));
        // The first entry of the year list is 2024, as the next assertion confirms.
        choose(R.id.spinnerRight, 0);
        assertEquals("2024", text(R.id.spinnerRight));
    }

    // Informe por fecha

    @Test
    public void reportByDateTotalsTheMonthsAndItsDetailDeletesARecord() {
        open(false);
        openReportByDateOf2024();

        // Only Cash counts: March gives 100 income and 22.50 expense, while Savings' 1000 and the
        // Euros movements are left out.
        assertEquals(Arrays.asList("March|100.00|22.50", "April|50.00|20.00"), reportRows());
        assertEquals("150.00 42.50 107.50", totals(R.id.listReport));
        assertTrue(home.findViewById(R.id.buttonGraph).isEnabled());

        // Detalle de marzo: sus cuatro movimientos de Cash y su saldo
        tapRow(home.findViewById(R.id.listReport), 0);
        Dialog detail = AppDriver.latestDialog();
        ListView listDetail = detail.findViewById(R.id.listDetail);
        // The four are Salary, Food 10, Coffee 5 and Food 7.50, with balance 100 - 22.50 = 77.50.
        assertEquals(4, listDetail.getAdapter().getCount());
        assertEquals("77.50", text(detail, R.id.textTotal));

        // Menú del registro: borrar el café de 5
        tapRow(listDetail, 2);
        assertEquals("Coffee", text(row(listDetail, 2), R.id.textCategory));
        // The second entry of the record menu leads to a confirmation dialog whose buttonOk
        // completes the deletion before the list is read again.
        tapRow(AppDriver.latestDialog().findViewById(R.id.listView), 1);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);
        AppDriver.idle(2);
        // Removing the 5 of Coffee raises the balance to 77.50 + 5 = 82.50.
        assertEquals(3, listDetail.getAdapter().getCount());
        assertEquals("82.50", text(detail, R.id.textTotal));

        // Al cerrar, el informe se rehace sin él
        AppDriver.click(detail, R.id.buttonClose);
        // March expense drops from 22.50 to 17.50, and the balance rises from 107.50 to 112.50.
        assertEquals(Arrays.asList("March|100.00|17.50", "April|50.00|20.00"), reportRows());
        assertEquals("150.00 37.50 112.50", totals(R.id.listReport));
    }

    @Test
    public void reportByDateCountsEachPeriodAndType() {
        open(false);
        openReportByDateOf2024();

        // Choice 6 gives one row per year, so the 40 of 2023 appears: 82.50 expense and 150 -
        // 82.50 = 67.50.
        choose(R.id.spinnerPeriod, 6);
        assertEquals(Arrays.asList("2023|0.00|40.00", "2024|150.00|42.50"), reportRows());
        assertEquals("150.00 82.50 67.50", totals(R.id.listReport));

        choose(R.id.spinnerPeriod, 3);
        // Weeks start on Sunday, and only weeks with movements get a row; 5 and 6 March fall in
        // 03/03 - 09/03, giving 100 and 10 + 5 = 15.
        assertEquals(Arrays.asList("03/03 - 09/03|100.00|15.00", "17/03 - 23/03|0.00|7.50",
                "31/03 - 06/04|50.00|20.00"), reportRows());
        assertEquals("150.00 42.50 107.50", totals(R.id.listReport));

        choose(R.id.spinnerPeriod, 4);
        // Half-month rows: 5 and 6 March go to the first half, 20 March to the second, and 2 April
        // to the first half of April.
        assertEquals(Arrays.asList("March (1-15)|100.00|15.00", "March (16-31)|0.00|7.50",
                "April (1-15)|50.00|20.00"), reportRows());

        choose(R.id.spinnerPeriod, 2);
        // The left spinner's choice 2 is March, so each March day that has movements gets a row.
        choose(R.id.spinnerLeft, 2);
        assertEquals(Arrays.asList("Tuesday, March 5, 2024|100.00|10.00", "Wednesday, March 6, 2024|0.00|5.00",
                "Wednesday, March 20, 2024|0.00|7.50"), reportRows());
        assertEquals("100.00 22.50 77.50", totals(R.id.listReport));

        // Solo gastos: una fila por día con su suma
        choose(R.id.spinnerType, 2);
        // With type 2 only expenses count, and each row is simple: date and sum. The totals row
        // shows 0 income, so the balance is -22.50.
        assertEquals(Arrays.asList("05/03/2024|10.00", "06/03/2024|5.00", "20/03/2024|7.50"), reportRows());
        assertEquals("0.00 22.50 -22.50", totals(R.id.listReport));
        // Borrar el gasto del día 20 desde su detalle deja ese total, de gastos, en cero
        tapRow(home.findViewById(R.id.listReport), 2);
        Dialog detail = AppDriver.latestDialog();
        assertEquals("7.50", text(detail, R.id.textTotal));
        tapRow(detail.findViewById(R.id.listDetail), 0);
        tapRow(AppDriver.latestDialog().findViewById(R.id.listView), 1);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);
        AppDriver.idle(2);
        // 20 March had only the 7.50 expense, so its detail total falls to zero.
        assertEquals("0.00", text(detail, R.id.textTotal));
        AppDriver.click(detail, R.id.buttonClose);
        // Once that day has no movements left, its row disappears rather than showing zero.
        assertEquals(Arrays.asList("05/03/2024|10.00", "06/03/2024|5.00"), reportRows());

        // Solo ingresos, del 5 de marzo al 2 de abril
        choose(R.id.spinnerType, 1);
        choosePeriodMarch5ToApril2();
        // After the range is confirmed, the right spinner shows both dates.
        assertEquals("05/03/2024 to 02/04/2024", text(R.id.spinnerRight));
        assertEquals(Arrays.asList("05/03/2024|100.00", "02/04/2024|50.00"), reportRows());
        assertEquals("150.00 0.00 150.00", totals(R.id.listReport));

        // Por día: cada movimiento es una fila, sin detalle ni gráfico
        choose(R.id.spinnerType, 0);
        // Choice 0 is a single day; its spinnerRight opens the calendar directly, with no list
        // dialog in between.
        choose(R.id.spinnerPeriod, 0);
        AppDriver.click(home, R.id.spinnerRight);
        pickDate(2024, 3, 5);
        // On a single day each movement is its own row, listed as its category and amount.
        assertEquals(Arrays.asList("Salary|100.00", "Food|10.00"), reportRows());
        assertEquals("100.00 10.00 90.00", totals(R.id.listReport));
        assertFalse(home.findViewById(R.id.buttonGraph).isEnabled());
        Dialog before = AppDriver.latestDialog();
        tapRow(home.findViewById(R.id.listReport), 0);
        // Tapping a row opens no new dialog, so the latest dialog is still the one shown before.
        assertEquals(before, AppDriver.latestDialog());
    }

    // Informe por categorías

    /** Rows of the category report as "title|amount|share". */
    private List<String> categoryRows() {
        ListView list = home.findViewById(R.id.listReport);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = row(list, i);
            rows.add(text(view, R.id.textTitle) + "|" + text(view, R.id.textAmount) + "|" + text(view, R.id.textPercent));
        }
        return rows;
    }

    private String categoryTotal() {
        // The third field, read from textBalance, holds the total of this report, for example
        // 72.50 for March 2024 in Cash and Euros.
        return totals(R.id.listReport).split(" ")[2];
    }

    @Test
    public void reportByCategoryOfTwoAccountsAppliesTheRateToTheSecondCurrency() {
        open(true);
        // Cuentas de Home: "varias cuentas", penúltima fila
        AppDriver.click(home, R.id.spinnerSelectedAccount);
        ListView accounts = AppDriver.latestDialog().findViewById(R.id.listView);
        // The selected account starts as Cash only, and this row opens the several-accounts
        // dialog.
        tapRow(accounts, accounts.getAdapter().getCount() - 2);
        Dialog several = AppDriver.latestDialog();
        ListView rows = several.findViewById(R.id.listView);
        // Cash, Credit card, Euros, Savings: quitar Cash no deja ninguna, y eso se avisa
        tapRow(rows, 0);
        AppDriver.click(several, R.id.buttonOk);
        Dialog attention = AppDriver.latestDialog();
        assertEquals(AppDriver.context().getString(R.string.message_attention_37), text(attention, R.id.textLine1));
        AppDriver.click(attention, R.id.buttonOk);
        // The first tap selects Cash again and the second adds Euros, the third row of the list.
        tapRow(rows, 0);
        tapRow(rows, 2);
        AppDriver.click(several, R.id.buttonOk);
        assertFalse(several.isShowing());
        // The choice is kept in the database, not only in the dialog.
        assertEquals(Arrays.asList("Cash", "Euros"), db.getListSelectedAccounts());

        AppDriver.click(home, R.id.buttonReportsByCategory);
        assertEquals("Cash, Euros", text(R.id.textAccountName));
        // March, then 2024, in the left and right spinners.
        choose(R.id.spinnerLeft, 2);
        choose(R.id.spinnerRight, 0);

        // Gastos de marzo de 2024; los euros valen el doble
        assertEquals(Arrays.asList("Food (3)|37.50|51.7 %", "Transport (1)|30.00|41.4 %", "Coffee (1)|5.00|6.9 %"), categoryRows());
        assertEquals("72.50", categoryTotal());
        ListView list = home.findViewById(R.id.listReport);
        // The bar rounds the share: 51.72 gives 52.
        assertEquals(52, ((ProgressBar) row(list, 0).findViewById(R.id.progressBar)).getProgress());

        tapRow(list, 0);
        Dialog detail = AppDriver.latestDialog();
        ListView listDetail = detail.findViewById(R.id.listDetail);
        assertEquals(3, listDetail.getAdapter().getCount());
        // The second detail row is the Euros Food, which counts as 20.
        assertEquals("Euros", text(row(listDetail, 1), R.id.textAccount));
        assertEquals("37.50", text(detail, R.id.textTotal));
        // Borrar la comida en euros deja el total de gastos de Food
        tapRow(listDetail, 1);
        tapRow(AppDriver.latestDialog().findViewById(R.id.listView), 1);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);
        AppDriver.idle(2);
        // Deleting it takes 20 off, not 10: 37.50 - 20 = 17.50.
        assertEquals("17.50", text(detail, R.id.textTotal));
        AppDriver.click(detail, R.id.buttonClose);
        // Rows are sorted by amount, so Transport now leads: 30 / 52.50 = 57.1 %.
        assertEquals(Arrays.asList("Transport (1)|30.00|57.1 %", "Food (2)|17.50|33.3 %", "Coffee (1)|5.00|9.5 %"), categoryRows());

        // Tras cerrar el detalle de Coffee sin cambios, el total de Food tras borrar es solo de Food
        tapRow(list, 2);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonClose);
        tapRow(list, 1);
        detail = AppDriver.latestDialog();
        // Deleting a 10.00 movement leaves 17.50 - 10 = 7.50. Having first opened and closed
        // another category's detail must not change this total.
        tapRow(detail.findViewById(R.id.listDetail), 0);
        tapRow(AppDriver.latestDialog().findViewById(R.id.listView), 1);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);
        AppDriver.idle(2);
        assertEquals("7.50", text(detail, R.id.textTotal));
        AppDriver.click(detail, R.id.buttonClose);

        // Una sola cuenta, la de euros: sus importes quedan en su moneda
        home.onBackPressed();
        AppDriver.idle();
        // The third account in the list is Euros, as the next assertion shows; with a single
        // account, no rate is applied.
        choose(R.id.spinnerSelectedAccount, 2);
        AppDriver.click(home, R.id.buttonReportsByCategory);
        assertEquals("Euros", text(R.id.textAccountName));
        // The Euros Food was deleted earlier, so only Transport remains, at its own 15.
        assertEquals(Arrays.asList("Transport (1)|15.00|100.0 %"), categoryRows());
        assertEquals("15.00", categoryTotal());
    }

    @Test
    public void reportByCategoryCountsEachPeriod() {
        open(true);
        AppDriver.click(home, R.id.buttonReportsByCategory);
        assertEquals(0, ((ListView) home.findViewById(R.id.listReport)).getAdapter().getCount());

        // All 2024 expenses of Cash: 20 + 17.50 + 5 = 42.50, so Transport's share is 20 / 42.5 =
        // 47.1 %.
        choose(R.id.spinnerPeriod, 5);
        choose(R.id.spinnerRight, 0);
        assertEquals(Arrays.asList("Transport (1)|20.00|47.1 %", "Food (2)|17.50|41.2 %", "Coffee (1)|5.00|11.8 %"), categoryRows());
        assertEquals("42.50", categoryTotal());

        // Años: 2024, 2023 y "todos"
        choose(R.id.spinnerRight, 2);
        assertEquals("All", text(R.id.spinnerRight));
        assertEquals(Arrays.asList("Food (3)|57.50|69.7 %", "Transport (1)|20.00|24.2 %", "Coffee (1)|5.00|6.1 %"), categoryRows());
        assertEquals("82.50", categoryTotal());

        choose(R.id.spinnerPeriod, 0);
        AppDriver.click(home, R.id.spinnerRight);
        pickDate(2024, 3, 5);
        // On 5 March, Cash has one expense, the 10 of Food.
        assertEquals(Arrays.asList("Food (1)|10.00|100.0 %"), categoryRows());

        // Semana 10 de 2024 (la semana empieza el domingo)
        choose(R.id.spinnerPeriod, 2);
        choose(R.id.spinnerRight, 0);
        // Choice 9 counts from zero, so it is the tenth week.
        choose(R.id.spinnerLeft, 9);
        assertEquals("03/03 - 09/03", text(R.id.spinnerLeft));
        assertEquals(Arrays.asList("Food (1)|10.00|66.7 %", "Coffee (1)|5.00|33.3 %"), categoryRows());
        assertEquals("15.00", categoryTotal());

        choose(R.id.spinnerPeriod, 3);
        // The sixth choice holds only the 7.50 of Food from 20 March.
        choose(R.id.spinnerLeft, 5);
        assertEquals(Arrays.asList("Food (1)|7.50|100.0 %"), categoryRows());

        // Ingresos del 5 de marzo al 2 de abril
        choose(R.id.spinnerType, 0);
        choosePeriodMarch5ToApril2();
        assertEquals(Arrays.asList("Salary (1)|100.00|66.7 %", "Sales (1)|50.00|33.3 %"), categoryRows());
        assertEquals("150.00", categoryTotal());
    }

    // Gráfico

    /** Opens the graph of the report on screen and gives the heights of its bars of each colour. */
    private List<List<Integer>> graphBars(int... colorIds) {
        // Each call opens a fresh graph activity for the report currently on screen and closes it
        // once it has been drawn.
        AppDriver.click(home, R.id.buttonGraph);
        Activity graph = AppDriver.next(home);
        View view = ((ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof ViewGraphics);
        // A fixed 720 by 1280 layout makes the pixel heights the same on every run.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        graph.finish();

        // Each colour is scanned on its own, and its bars are listed from left to right.
        List<List<Integer>> bars = new ArrayList<>();
        for (int colorId : colorIds) {
            int color = graph.getColor(colorId);
            List<Integer> heights = new ArrayList<>();
            int height = 0;
            for (int x = 0; x < 720; x++) {
                int column = 0;
                for (int y = 0; y < 1280; y++) {
                    if (bitmap.getPixel(x, y) == color) column++;
                }
                // A bar is a run of columns that contain the colour, and it is recorded at the
                // first empty column after it. Counts 0, 30, 31, 0 give one bar of height 31.
                if (column == 0 && height > 0) {
                    heights.add(height);
                }
                height = column == 0 ? 0 : Math.max(height, column);
            }
            bars.add(heights);
        }
        return bars;
    }

    /** Each bar is the given percent of the height full, give or take a pixel. */
    private static void assertBars(List<Integer> bars, int full, double... percents) {
        assertEquals(percents.length, bars.size());
        for (int i = 0; i < percents.length; i++) {
            // A tolerance of one pixel absorbs the rounding of bar heights.
            assertEquals(full * percents[i] / 100, bars.get(i), 1.0);
        }
    }

    private String graphTitle() {
        // The graph screen stores its title in this preference, so the title is read here rather
        // than from a view.
        return AppDriver.context().getSharedPreferences("store_values", Context.MODE_PRIVATE).getString("report_title_graph", "");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphDrawsTheBarsOfEachReport() {
        open(true);
        openReportByDateOf2024();
        // Marzo 100 / 22.50 y abril 50 / 20: barras de ingresos y gastos
        List<List<Integer>> bars = graphBars(R.color.green_600, R.color.red_600);
        assertEquals("Monthly report - 2024", graphTitle());
        // All bars are scaled against the tallest one, March income of 100, so expense 22.50 is
        // 22.5 % of it.
        int full = bars.get(0).get(0);
        assertBars(bars.get(0), full, 100, 50);
        assertBars(bars.get(1), full, 22.5, 20);
        // Solo gastos: solo barras rojas
        choose(R.id.spinnerType, 2);
        bars = graphBars(R.color.green_600, R.color.red_600);
        assertTrue(bars.get(0).isEmpty());
        // Once income is excluded, March's 22.50 becomes the full height, and April is 20 / 22.5 =
        // 88.9 % of it.
        assertBars(bars.get(1), bars.get(1).get(0), 100, 20 / 22.5 * 100);

        home.onBackPressed();
        AppDriver.idle();
        AppDriver.click(home, R.id.buttonReportsByCategory);
        choose(R.id.spinnerPeriod, 2);
        choose(R.id.spinnerRight, 0);
        choose(R.id.spinnerLeft, 9);
        // Semana 10: Food 10 y Coffee 5, de mayor a menor
        bars = graphBars(R.color.blue_600);
        assertEquals("Weekly report - 03/03 - 09/03 2024", graphTitle());
        // Food 10 is the full height and Coffee 5 is half of it.
        assertBars(bars.get(0), bars.get(0).get(0), 100, 50);
    }

    // Agenda

    @Test
    public void agendaShowsTheDaysOfTheMonthAndADaysDetail() {
        open(true);
        AppDriver.click(home, R.id.buttonAgenda);
        // The month list starts at January, so choice 2 is March.
        choose(R.id.spinnerMonth, 2);
        // Años con movimientos y el año en curso: 2026, 2024, 2023
        choose(R.id.spinnerYear, 1);
        assertEquals("March", text(R.id.spinnerMonth));
        assertEquals("2024", text(R.id.spinnerYear));

        ListView days = home.findViewById(R.id.listAgenda);
        // One row for every day of March, including days without movements.
        assertEquals(31, days.getAdapter().getCount());
        View day5 = row(days, 4);
        // Day 5 holds Salary 100 and Food 10, leaving a balance of 90.
        assertEquals("05 Tuesday|100.00|10.00|90.00", text(day5, R.id.textTitle) + "|" + text(day5, R.id.textIncome)
                + "|" + text(day5, R.id.textExpense) + "|" + text(day5, R.id.textBalance));
        assertEquals("0.00", text(row(days, 0), R.id.textIncome));
        // March 2024 in Cash: 100 income, 22.50 expense and 77.50 balance, the same as the March
        // row of the date report.
        assertEquals("100.00 22.50 77.50", totals(R.id.listAgenda));

        // El mes entero: sus cuatro movimientos de Cash
        AppDriver.click(home, R.id.imageList);
        Dialog month = AppDriver.latestDialog();
        assertEquals("March 2024", text(month, R.id.titleDialog));
        // The four March movements of Cash, so the Savings and Euros movements of the month are
        // left out.
        assertEquals(4, ((ListView) month.findViewById(R.id.listDetail)).getAdapter().getCount());
        assertEquals("77.50", text(month, R.id.textTotal));
        AppDriver.click(month, R.id.buttonClose);

        // El día 5, y se borra su gasto desde el menú del registro
        tapRow(days, 4);
        Dialog detail = AppDriver.latestDialog();
        ListView listDetail = detail.findViewById(R.id.listDetail);
        assertEquals("05/03/2024", text(detail, R.id.titleDialog));
        // The two are Salary and Food 10, and the second row is the expense that is deleted below.
        assertEquals(2, listDetail.getAdapter().getCount());
        assertEquals("90.00", text(detail, R.id.textTotal));
        tapRow(listDetail, 1);
        tapRow(AppDriver.latestDialog().findViewById(R.id.listView), 1);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonOk);
        AppDriver.idle(2);
        // With the expense of 10 gone, the day's balance is 90 + 10 = 100.
        assertEquals("100.00", text(detail, R.id.textTotal));
        AppDriver.click(detail, R.id.buttonClose);
        assertEquals("0.00", text(row(days, 4), R.id.textExpense));
        // Month expense falls to 22.50 - 10 = 12.50, so the balance is 87.50.
        assertEquals("100.00 12.50 87.50", totals(R.id.listAgenda));
    }

    // Ajustes de transferencias

    /** From the open screen back to Home, then Settings, Transfers: taps one switch. */
    private void switchTransfers(int switchId) {
        // Returns to Home first, because Settings opens from Home, and returns again afterwards,
        // so the caller must reopen its report.
        home.onBackPressed();
        AppDriver.idle();
        AppDriver.click(home, R.id.buttonSettings);
        // The fifth entry of the settings list opens the transfers dialog.
        tapRow(home.findViewById(R.id.listSettings), 4);
        Dialog transfers = AppDriver.latestDialog();
        AppDriver.click(transfers, switchId);
        AppDriver.click(transfers, R.id.buttonClose);
        home.onBackPressed();
        AppDriver.idle();
    }

    @Test
    public void transferSettingsLeaveTransfersOutOfTheirReport() {
        open(true);
        String transfer = AppDriver.context().getString(R.string.transfer);
        // The pair is written before any report opens, so every report reads it. The Savings side
        // is in an unselected account and never counts.
        movement("Cash", transfer, "30", "-", "10/03/2024", true);
        movement("Savings", transfer, "30", "+", "10/03/2024", true);

        openReportByDateOf2024();
        // With the first setting on, March expense includes the transfer: 22.50 + 30 = 52.50.
        assertEquals("March|100.00|52.50", reportRows().get(0));
        switchTransfers(R.id.imageSwitchTransfer01);
        AppDriver.click(home, R.id.buttonReportsByDate);
        assertEquals("March|100.00|22.50", reportRows().get(0));
        // Once the transfer is excluded, the totals match the test without transfers.
        assertEquals("150.00 42.50 107.50", totals(R.id.listReport));

        // El informe por categorías sigue contándolas hasta apagar su ajuste
        home.onBackPressed();
        AppDriver.idle();
        AppDriver.click(home, R.id.buttonReportsByCategory);
        choose(R.id.spinnerLeft, 2);
        choose(R.id.spinnerRight, 0);
        // The first switch leaves this report unchanged: Transfer 30 / 52.50 = 57.1 % of the
        // total.
        assertEquals(Arrays.asList("Transfer (1)|30.00|57.1 %", "Food (2)|17.50|33.3 %", "Coffee (1)|5.00|9.5 %"), categoryRows());
        switchTransfers(R.id.imageSwitchTransfer02);
        AppDriver.click(home, R.id.buttonReportsByCategory);
        // Without the transfer, the total is 17.50 + 5 = 22.50 and Food's share is 77.8 %.
        assertEquals(Arrays.asList("Food (2)|17.50|77.8 %", "Coffee (1)|5.00|22.2 %"), categoryRows());
        assertEquals("22.50", categoryTotal());
    }
}
