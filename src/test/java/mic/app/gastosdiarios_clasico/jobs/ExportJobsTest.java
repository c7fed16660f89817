/*
 * Exports lists and reports through the share dialog and reads the written files back: XLS with
 * jxl, CSV as UTF-8 lines, and the mail hand-off through the intents that GmailApi starts. Each
 * test opens Home and writes movements, opens a list, a report or a budget, and taps its share or
 * export control. send then picks the format and destination by position and returns the file name
 * the dialog proposes. Tests that expect a file call holdLicence first; the one that skips it
 * checks that the licence dialog appears and nothing is saved. Files saved on the device land in
 * DailyExpenses under external storage, and mail attachments land in its temp folder.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdiarios_clasico.AppDriver;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.GmailApi;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Function;

import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The movement list, the reports and a budget's detail exported to XLS and CSV, saved on the
 * device or handed to the mail app; the file's rows are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {

    private Database db;
    private Function func;
    private String today;
    private File folder;

    @Before
    public void setUp() {
        db = new Database(AppDriver.context());
        func = new Function(AppDriver.context());
        today = func.getDate();
        folder = new File(Environment.getExternalStorageDirectory(), "DailyExpenses");
    }

    /** Two expenses and an income of today, and an expense of last year that the month hides. */
    private ActivityMain openHomeWithMovements() {
        ActivityMain main = AppDriver.openHome();
        String cash = db.getListAccounts().get(0);
        // Keeps the first six characters (dd/mm/) and appends the year minus one, so this row
        // falls outside the current month.
        String lastYear = today.substring(0, 6) + (func.getYearNumber(today) - 1);
        db.writeMovement(0, cash, "Food", "12.5", "-", "bread", today, "08:00:00", "", "", true, false);
        db.writeMovement(0, cash, "Salary", "100", "+", "june", today, "09:00:00", "", "", true, false);
        db.writeMovement(0, cash, "Rent", "40", "-", "flat", today, "10:00:00", "", "", true, false);
        db.writeMovement(0, cash, "Food", "7", "-", "old", lastYear, "10:00:00", "", "", true, false);
        return main;
    }

    /** Taps a row of the list of the latest dialog. */
    private static void pick(int listId, int position) {
        ListView list = AppDriver.latestDialog().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle();
    }

    /** In the open share dialog: the format (0 XLS, 1 CSV), the destination (0 device, 1 Gmail), Send. */
    private static String send(int format, int destination) {
        Dialog share = AppDriver.latestDialog();
        AppDriver.click(share, R.id.spinnerFormat);
        pick(R.id.listView, format);
        AppDriver.click(share, R.id.spinnerSendTo);
        pick(R.id.listView, destination);
        String name = ((TextView) share.findViewById(R.id.textFileName)).getText().toString();
        AppDriver.click(share, R.id.buttonSend);
        return name;
    }

    private static double number(Sheet sheet, int column, int row) {
        // Casts to NumberCell, so the cell must hold a number; a text or blank cell throws
        // ClassCastException.
        return ((NumberCell) sheet.getCell(column, row)).getValue();
    }

    @Test
    public void movementListSavedOnTheDeviceAsXls() throws Exception {
        AppDriver.holdLicence();
        ActivityMain main = openHomeWithMovements();
        AppDriver.click(main, R.id.buttonMovementList);
        AppDriver.click(main, R.id.imageShare);
        String name = send(0, 0);

        File file = new File(folder, name);
        Dialog saved = AppDriver.latestDialog();
        assertEquals(func.getstr(R.string.message_information_04), text(saved, R.id.textLine1));
        assertEquals(file.toString(), text(saved, R.id.textLine2));
        // The name is list_ followed by 14 digits and the extension.
        assertTrue(name.matches("list_\\d{14}\\.xls"));

        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        // The title is in row 0 and the header in row 4, with the category in column 4; rows 5 to
        // 7 hold this month's three movements.
        assertEquals(func.getstr(R.string.title_movement_list), sheet.getCell(0, 0).getContents());
        assertEquals(func.getHeader(R.string.add_category), sheet.getCell(4, 4).getContents());
        String rows = "";
        // The order of these rows is not asserted, so each row is matched as a substring of the
        // joined text.
        for (int row = 5; row < 8; row++) {
            rows += sheet.getCell(4, row).getContents() + " " + number(sheet, 5, row) + " " + number(sheet, 6, row)
                    + " " + sheet.getCell(7, row).getContents() + ";";
        }
        assertTrue(rows, rows.contains("Food 0.0 12.5 bread;") && rows.contains("Salary 100.0 0.0 june;")
                && rows.contains("Rent 0.0 40.0 flat;"));
        // Row 8 is blank and row 9 holds the totals: income 100 and expense 12.5 + 40 = 52.5,
        // without last year's 7.
        assertEquals("", sheet.getCell(4, 8).getContents());
        assertEquals(100, number(sheet, 5, 9), 0.001);
        assertEquals(52.5, number(sheet, 6, 9), 0.001);
    }

    @Test
    public void movementListAsCsvHandedToTheMailApp() throws Exception {
        AppDriver.holdLicence();
        ActivityMain main = openHomeWithMovements();
        AppDriver.click(main, R.id.buttonMovementList);
        AppDriver.click(main, R.id.imageShare);
        String name = send(1, 1);
        assertTrue(name, name.matches("list_\\d{14}\\.csv"));

        Activity gmail = AppDriver.next(main);
        assertTrue(gmail instanceof GmailApi);
        // GmailApi starts a chooser that wraps an ACTION_SEND intent with the subject and the
        // attachment.
        Intent chooser = shadowOf(gmail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("DailyExpenses -> " + name, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        File file = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(folder, "temp/" + name), file);

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(func.getstr(R.string.title_movement_list), lines.get(0));
        assertEquals("", lines.get(1));
        assertTrue(lines.get(2).startsWith("\"\",\"" + func.getHeader(R.string.add_date) + "\","));
        // The title, a blank line, the header and this month's three movements make six lines; the
        // row from last year is absent.
        assertEquals(6, lines.size());
        String body = String.join("\n", lines.subList(3, 6));
        // Amounts are written as the app's Currency formats them.
        assertTrue(body, body.contains(",\"Food\",\"\",\"" + new Currency(AppDriver.context()).format(12.5) + "\",\"bread\","));
        assertFalse(body.contains("old"));
        // Mailing leaves no copy in the device folder; the only copy is the attachment in temp.
        assertFalse(new File(folder, name).exists());
    }

    @Test
    public void reportByDateSavedOnTheDeviceAsCsv() throws Exception {
        AppDriver.holdLicence();
        ActivityMain main = openHomeWithMovements();
        AppDriver.click(main, R.id.buttonReportsByDate);
        Button export = main.findViewById(R.id.buttonExport);
        AppDriver.waitUntil(export::isEnabled);
        AppDriver.click(main, R.id.buttonExport);
        String name = send(1, 0);

        assertTrue(name, name.matches("report_\\d{14}\\.csv"));
        List<String> lines = Files.readAllLines(new File(folder, name).toPath(), StandardCharsets.UTF_8);
        assertEquals(func.getstr(R.string.report_title_monthly), lines.get(0));
        assertEquals("\"\",\"" + func.getHeader(R.string.add_period) + "\",\"" + func.getHeader(R.string.add_income)
                + "\",\"" + func.getHeader(R.string.add_expense) + "\",", lines.get(2));
        Currency currency = new Currency(AppDriver.context());
        // Finds the month's row by its income; it must end with income 100, expense 52.5 and an
        // empty last column.
        String month = lines.stream().filter(line -> line.contains(currency.format(100))).findFirst().orElse("");
        assertTrue(lines.toString(), month.endsWith(",\"" + currency.format(100) + "\",\"" + currency.format(52.5) + "\",\"\","));
    }

    @Test
    public void reportByCategorySavedOnTheDeviceAsXls() throws Exception {
        AppDriver.holdLicence();
        ActivityMain main = openHomeWithMovements();
        AppDriver.click(main, R.id.buttonReportsByCategory);
        Button export = main.findViewById(R.id.buttonExport);
        AppDriver.waitUntil(export::isEnabled);
        AppDriver.click(main, R.id.buttonExport);
        String name = send(0, 0);

        Sheet sheet = Workbook.getWorkbook(new File(folder, name)).getSheet(0);
        // Each category shows its number of movements in brackets: Rent 40 in row 5, Food 12.5 in
        // row 6, total 52.5 in row 8; last year's Food 7 is not counted.
        assertEquals("Rent (1)", sheet.getCell(1, 5).getContents());
        assertEquals(40, number(sheet, 2, 5), 0.001);
        assertEquals("Food (1)", sheet.getCell(1, 6).getContents());
        assertEquals(12.5, number(sheet, 2, 6), 0.001);
        assertEquals(52.5, number(sheet, 2, 8), 0.001);
    }

    @Test
    public void budgetDetailSavedOnTheDeviceAsXls() throws Exception {
        AppDriver.holdLicence();
        ActivityMain main = openHomeWithMovements();
        String cash = db.getListAccounts().get(0);
        // Two budgets on the first account, for Food and Rent.
        db.writeBudget(0, cash, "Food", 3, 0, 200, "", "", false);
        db.writeBudget(0, cash, "Rent", 3, 0, 100, "", "", false);
        AppDriver.click(main, R.id.buttonBudgets);
        ListView budgets = main.findViewById(R.id.listBudgets);
        AppDriver.waitUntil(() -> budgets.isShown() && budgets.getCount() == 2);
        // Taps the second budget row, then row 2 of the list that opens, then Export on the dialog
        // that follows.
        budgets.performItemClick(budgets.getChildAt(1), 1, budgets.getItemIdAtPosition(1));
        AppDriver.idle();
        pick(R.id.listView, 2);
        AppDriver.click(AppDriver.latestDialog(), R.id.buttonExport);
        String name = send(0, 0);

        Sheet sheet = Workbook.getWorkbook(new File(folder, name)).getSheet(0);
        assertEquals("Rent", sheet.getCell(4, 5).getContents());
        assertEquals(40, number(sheet, 6, 5), 0.001);
        // Only Rent's movement of 40 is listed, followed by an empty row.
        assertEquals("", sheet.getCell(4, 6).getContents());
    }

    // Reglas: el envío pide la licencia, una lista vacía no se exporta

    @Test
    public void sendingWithoutTheLicenceAsksForItAndSavesNothing() throws Exception {
        // Without holdLicence, Send opens the dialog with textBenefits instead of writing a file.
        ActivityMain main = openHomeWithMovements();
        AppDriver.click(main, R.id.buttonMovementList);
        AppDriver.click(main, R.id.imageShare);
        String name = send(0, 0);

        assertTrue(AppDriver.latestDialog().findViewById(R.id.textBenefits) != null);
        assertFalse(new File(folder, name).exists());
    }

    @Test
    public void anEmptyListIsNotExported() {
        AppDriver.holdLicence();
        // No movements are written, so sharing shows the attention notice and never the share
        // dialog.
        ActivityMain main = AppDriver.openHome();
        AppDriver.click(main, R.id.buttonMovementList);
        AppDriver.click(main, R.id.imageShare);

        Dialog notice = AppDriver.latestDialog();
        assertEquals(func.getstr(R.string.message_attention_23), text(notice, R.id.textLine1));
        assertTrue(notice.findViewById(R.id.buttonSend) == null);
    }
}
