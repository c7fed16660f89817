/*
 * Runs the Settings options end to end from Home under Robolectric: categories, currencies, date
 * and time formats, transfers in totals, themes, password and the daily reminder. Each test opens
 * Home with AppDriver, reaches an option through openOption, which runs tap, and drives the dialog
 * or screen it opens. The test then checks the "store_values" preferences, the SQLite tables
 * through value(), or the views. The static helpers are package-visible and hold no state. tap
 * lays the list out so that a real on-screen row is clicked.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;

import mic.app.gastosdiarios_clasico.AppDriver;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityIntro;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;

import static mic.app.gastosdiarios_clasico.AppDriver.click;
import static mic.app.gastosdiarios_clasico.AppDriver.context;
import static mic.app.gastosdiarios_clasico.AppDriver.holdLicence;
import static mic.app.gastosdiarios_clasico.AppDriver.idle;
import static mic.app.gastosdiarios_clasico.AppDriver.latestDialog;
import static mic.app.gastosdiarios_clasico.AppDriver.next;
import static mic.app.gastosdiarios_clasico.AppDriver.openHome;
import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings options, opened from Home as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Row positions in the settings list that openOption taps; other rows are not used here.
     */
    static final int OPTION_CATEGORIES = 1;
    private static final int OPTION_CURRENCIES = 2;
    private static final int OPTION_DATE_TIME = 3;
    private static final int OPTION_TRANSFERS = 4;
    private static final int OPTION_THEMES = 6;
    private static final int OPTION_PASSWORD = 9;
    private static final int OPTION_NOTIFICATIONS = 11;

    /**
     * A fresh Database per test for direct reads and for seeding movements.
     */
    private Database database;

    @Before
    public void setUp() {
        database = new Database(context());
    }

    // --- Ayudas ---

    /** Home → Settings → the option at its row in the settings list. */
    static void openOption(ActivityMain home, int option) {
        // The settings button shows the settings list inside Home itself.
        click(home, R.id.buttonSettings);
        tap(home.findViewById(R.id.listSettings), option);
    }

    /** Taps the row at position as shown on screen (the list is laid out first). */
    static void tap(ListView list, int position) {
        // Scrolls so the row is among the visible children once the list is laid out.
        list.setSelection(position);
        // Without a measure and layout in 480×1600 the ListView has no children, and getChildAt
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Clicks the child view actually shown on screen, so the adapter's click handling sees the
        // same view it created for that row, unlike a detached getView copy.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Position of the row whose text view id shows text, or -1. */
    static int rowOf(ListView list, int id, String text) {
        // Builds each row with getView and reads the given view id; a row missing that id would
        // throw a NullPointerException rather than be skipped.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView view = adapter.getView(i, null, list).findViewById(id);
            if (view.getText().toString().equals(text)) return i;
        }
        return -1;
    }

    private static void longPress(ListView list, int position) {
        // Calls the listener directly, so this throws if the list has no long-press listener; the
        // free-mode check expects none.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Replaces the field's text, which fires its text watchers just like typing.
     */
    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void back(ActivityMain home) {
        // Leaves the current option so Home can open another one or show its own views again.
        home.onBackPressed();
        idle();
    }

    static int imageOf(Dialog dialog, int id) {
        // The resource id the ImageView's drawable was created from, used to tell the on and off
        // switch images apart.
        return shadowOf(((android.widget.ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    static String line1() {
        // Message text of the latest dialog, where the app's attention dialogs show their line.
        return ((TextView) latestDialog().findViewById(R.id.textLine1)).getText().toString();
    }

    private String value(String sql, String... args) {
        // Returns the first column of the first row, or null when the query finds no rows; the
        // cursor is closed either way.
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
        String result = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return result;
    }

    private static int categoryRow(ListView list, String name) {
        // Categories are matched by the text shown in each row.
        return rowOf(list, R.id.textCategory, name);
    }

    // --- Categorías ---

    @Test
    public void addRenameIconAndDeleteCategories() {
        // Without a licence, the categories screen shows no account bar and allows no long-press
        // selection.
        ActivityMain home = openHome();
        openOption(home, OPTION_CATEGORIES);
        Activity screen = next(home);
        ListView list = screen.findViewById(R.id.listCategories);
        assertEquals(View.GONE, screen.findViewById(R.id.layoutAccount).getVisibility());
        assertNull(list.getOnItemLongClickListener());
        // A movement in Food lets the rename check show that movements follow the new category
        // name.
        database.writeMovement(0, "Cash", "Food", "12.5", "-", "lunch", "02/03/2024", "12:00:00", "", "", true, false);

        // Añadir: un nombre repetido, uno con apóstrofo y uno con espacio inicial se rechazan
        click(screen, R.id.buttonAdd);
        // Save starts disabled until a name is typed.
        Dialog edit = latestDialog();
        assertEquals(View.GONE, edit.findViewById(R.id.spinnerAccount).getVisibility());
        assertFalse(edit.findViewById(R.id.buttonSave).isEnabled());
        type(edit, R.id.editCategory, "Food");
        click(edit, R.id.buttonSave);
        assertEquals(context().getString(R.string.message_exist_category), line1());
        type(edit, R.id.editCategory, "Kid's");
        click(edit, R.id.buttonSave);
        assertEquals(context().getString(R.string.message_attention_19), line1());
        type(edit, R.id.editCategory, " Gym");
        click(edit, R.id.buttonSave);
        assertEquals(context().getString(R.string.message_attention_03), line1());
        // Trailing spaces are trimmed: "Gym  " is saved as "Gym", while a leading space is
        // rejected.
        type(edit, R.id.editCategory, "Gym  ");
        click(edit, R.id.buttonSave);
        // The Saved toast confirms that this attempt was the one accepted.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(categoryRow(list, "Gym") >= 0);
        // The last added category name is kept in new_category.
        assertEquals("Gym", prefs().getString("new_category", ""));

        // Renombrar: el movimiento pasa al nuevo nombre
        tap(list, categoryRow(list, "Food"));
        // Row 0 of the category's menu is rename, which opens the edit dialog filled with the
        // current name.
        tap(latestDialog().findViewById(R.id.listView), 0);
        edit = latestDialog();
        assertEquals("Food", text(edit.getWindow().getDecorView(), R.id.editCategory));
        type(edit, R.id.editCategory, "Meals");
        click(edit, R.id.buttonSave);
        assertTrue(categoryRow(list, "Meals") >= 0);
        assertEquals(-1, categoryRow(list, "Food"));
        // Renaming updates stored movements too, not only the category row.
        assertEquals("Meals", value("SELECT category FROM table_movements WHERE detail='lunch'"));

        // Cambiar el icono desde la galería y quitarlo
        tap(list, categoryRow(list, "Meals"));
        // Row 3 of the menu opens the icon gallery.
        tap(latestDialog().findViewById(R.id.listView), 3);
        RecyclerView gallery = latestDialog().findViewById(R.id.recyclerView);
        // The RecyclerView needs a measure and layout before it has children to click.
        gallery.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 500, 1000);
        // Child 0 is the section header, so icons start at child 1.
        assertEquals(context().getString(R.string.pack_free), ((TextView) gallery.getChildAt(0).findViewById(R.id.textSection)).getText().toString());
        // Child 2 is the second icon of the section.
        gallery.getChildAt(2).performClick();
        idle();
        assertEquals("cat_all", value("SELECT icon FROM table_categories WHERE category='Meals'"));
        // El primero de la galería es el icono por defecto
        tap(list, categoryRow(list, "Meals"));
        tap(latestDialog().findViewById(R.id.listView), 3);
        gallery = latestDialog().findViewById(R.id.recyclerView);
        gallery.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 500, 1000);
        // Child 1, the first icon, gives the default icon name.
        gallery.getChildAt(1).performClick();
        idle();
        assertEquals("symbol_10", value("SELECT icon FROM table_categories WHERE category='Meals'"));
        tap(list, categoryRow(list, "Meals"));
        // Row 2 removes the icon after confirmation, storing empty_image.
        tap(latestDialog().findViewById(R.id.listView), 2);
        click(latestDialog(), R.id.buttonOk);
        assertEquals("empty_image", value("SELECT icon FROM table_categories WHERE category='Meals'"));

        // Borrar
        tap(list, categoryRow(list, "Gym"));
        // Row 1 deletes after confirmation.
        tap(latestDialog().findViewById(R.id.listView), 1);
        click(latestDialog(), R.id.buttonOk);
        // Gives the deletion a moment before the list and table are checked.
        idle(1);
        assertEquals(-1, categoryRow(list, "Gym"));
        assertEquals("0", value("SELECT COUNT(*) FROM table_categories WHERE category='Gym'"));
        // After a deletion, new_category holds delete_category instead of a name.
        assertEquals("delete_category", prefs().getString("new_category", ""));
    }

    @Test
    public void proCopiesAndDeletesSelectedAndAddsToAllAccounts() {
        holdLicence();
        // The pro categories screen needs both this preference and the licence.
        prefs().edit().putString("is_screen_pro", "si").commit();
        ActivityMain home = openHome();
        openOption(home, OPTION_CATEGORIES);
        Activity screen = next(home);
        ListView list = screen.findViewById(R.id.listCategories);

        // Nueva categoría en todas las cuentas
        click(screen, R.id.buttonAdd);
        Dialog edit = latestDialog();
        // The account spinner is shown in pro mode, and its last row stands for all accounts.
        click(edit, R.id.spinnerAccount);
        ListView accounts = latestDialog().findViewById(R.id.listView);
        tap(accounts, accounts.getAdapter().getCount() - 1);
        type(edit, R.id.editCategory, "Pets");
        click(edit, R.id.buttonSave);
        // Adding to all accounts writes one row per account: three for the default accounts.
        assertEquals("3", value("SELECT COUNT(*) FROM table_categories WHERE category='Pets' AND sign='-'"));

        // Lista de todas las cuentas: sin selección múltiple; renombrar en todas
        database.writeMovement(0, "Savings", "Pets", "9", "-", "vet", "02/03/2024", "12:00:00", "", "", true, false);
        click(screen, R.id.spinnerAccount);
        accounts = latestDialog().findViewById(R.id.listView);
        // Switching the screen to all accounts shows each row's account name.
        tap(accounts, accounts.getAdapter().getCount() - 1);
        int pets = categoryRow(list, "Pets");
        assertEquals(View.VISIBLE, list.getAdapter().getView(pets, null, list).findViewById(R.id.textAccount).getVisibility());
        // A long press on the all-accounts list starts no selection, so delete stays hidden.
        longPress(list, pets);
        assertEquals(View.GONE, screen.findViewById(R.id.buttonDelete).getVisibility());
        tap(list, pets);
        tap(latestDialog().findViewById(R.id.listView), 0);
        edit = latestDialog();
        click(edit, R.id.spinnerAccount);
        accounts = latestDialog().findViewById(R.id.listView);
        // Renaming with all accounts chosen renames the category in each account.
        tap(accounts, accounts.getAdapter().getCount() - 1);
        type(edit, R.id.editCategory, "Animals");
        click(edit, R.id.buttonSave);
        // All three rows are renamed, and the Savings movement follows.
        assertEquals("3", value("SELECT COUNT(*) FROM table_categories WHERE category='Animals'"));
        assertEquals("Animals", value("SELECT category FROM table_movements WHERE detail='vet'"));
        click(screen, R.id.spinnerAccount);
        accounts = latestDialog().findViewById(R.id.listView);
        // Back to a single account, where selection works.
        tap(accounts, rowOf(accounts, R.id.textTitle, "Cash"));

        // Sin selección: aviso; luego seleccionar dos y copiarlas a "Savings"
        longPress(list, categoryRow(list, "Food"));
        // A second long press deselects, so copy has nothing selected.
        longPress(list, categoryRow(list, "Food"));
        click(screen, R.id.buttonCopy);
        assertEquals(context().getString(R.string.message_attention_30), line1());
        // Selects two categories; the copy button appears once something is selected.
        longPress(list, categoryRow(list, "Food"));
        longPress(list, categoryRow(list, "Coffee"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonCopy).getVisibility());
        click(screen, R.id.buttonCopy);
        Dialog paste = latestDialog();
        // The paste dialog lists the names as Coffee then Food, not in the order they were
        // selected.
        assertEquals("Coffee, Food", text(paste.getWindow().getDecorView(), R.id.textBody));
        click(paste, R.id.buttonOk);
        // OK before a target account is chosen is refused.
        assertEquals(context().getString(R.string.message_attention_17), line1());
        click(paste, R.id.buttonTarget);
        accounts = latestDialog().findViewById(R.id.listView);
        tap(accounts, rowOf(accounts, R.id.textTitle, "Savings"));
        click(paste, R.id.buttonOk);
        // After pasting, the screen switches to the target account.
        assertEquals("Savings", text(screen.getWindow().getDecorView(), R.id.spinnerAccount));
        // Savings now has 3 categories: Animals from before plus the pasted Coffee and Food.
        assertEquals("3", value("SELECT COUNT(*) FROM table_categories WHERE account='Savings'"));
        assertTrue(categoryRow(list, "Food") >= 0);

        // Seleccionar y borrar en "Savings"
        longPress(list, categoryRow(list, "Coffee"));
        // A long press selected Coffee in Savings, and delete removes only that account's row.
        click(screen, R.id.buttonDelete);
        click(latestDialog(), R.id.buttonOk);
        // 3 − 1 leaves 2 in Savings, while Cash still has its Coffee.
        assertEquals("2", value("SELECT COUNT(*) FROM table_categories WHERE account='Savings'"));
        assertEquals(-1, categoryRow(list, "Coffee"));
        assertEquals("1", value("SELECT COUNT(*) FROM table_categories WHERE account='Cash' AND category='Coffee'"));

        // Pasar "Food" de "Savings" a "Credit card" con otro nombre: cambian los movimientos de "Savings"
        database.writeMovement(0, "Savings", "Food", "4", "-", "bread", "02/03/2024", "12:00:00", "", "", true, false);
        // The same category in another account must not be renamed by the move below.
        database.writeMovement(0, "Credit card", "Food", "6", "-", "pizza", "02/03/2024", "12:00:00", "", "", true, false);
        tap(list, categoryRow(list, "Food"));
        tap(latestDialog().findViewById(R.id.listView), 0);
        edit = latestDialog();
        click(edit, R.id.spinnerAccount);
        accounts = latestDialog().findViewById(R.id.listView);
        tap(accounts, rowOf(accounts, R.id.textTitle, "Credit card"));
        type(edit, R.id.editCategory, "Groceries");
        click(edit, R.id.buttonSave);
        // Moving Food from Savings to Credit card under a new name renames only the movements of
        // the source account.
        assertEquals("Groceries", value("SELECT category FROM table_movements WHERE detail='bread'"));
        assertEquals("Food", value("SELECT category FROM table_movements WHERE detail='pizza'"));
    }

    @Test
    public void categoryMadeFromAddExpenseIsChosenThere() {
        // The controller is kept so Home can be paused and resumed after the categories screen
        // closes.
        ActivityController<ActivityMain> controller = homeController();
        ActivityMain home = controller.get();
        click(home, R.id.buttonAddExpenses);
        click(home, R.id.buttonCategories);
        Activity screen = next(home);
        // Opened from the add-expense form, the categories screen hides its tabs.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutTabs).getVisibility());
        click(screen, R.id.buttonAdd);
        type(latestDialog(), R.id.editCategory, "Books");
        click(latestDialog(), R.id.buttonSave);
        screen.finish();
        // Pausing and resuming makes Home reload its categories and select the one just made.
        controller.pause().resume();
        idle();
        assertEquals("Books", text(home.getWindow().getDecorView(), R.id.spinnerCategory));
    }

    /** Home opened as AppDriver.openHome() does, keeping its controller for pause and resume. */
    static ActivityController<ActivityMain> homeController() {
        // Marking the first open as done makes the intro go straight on to Home.
        prefs().edit().putBoolean("first_open", false).commit();
        Activity intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        // Home is built from the intent the intro started, so it gets the same extras as a real
        // launch.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, shadowOf(intro).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    // --- Formato de moneda y lista de monedas ---

    @Test
    public void currencyFormatAndList() {
        ActivityMain home = openHome();
        openOption(home, OPTION_CURRENCIES);
        Activity screen = next(home);
        // Gives the currency screen a second to fill its sample and list.
        idle(1);
        View root = screen.getWindow().getDecorView();
        // The default format shows a comma for thousands and a point with two decimals.
        assertEquals("6,785.00", text(root, R.id.textSample));

        click(screen, R.id.textFormat2);
        click(screen, R.id.textRight);
        click(screen, R.id.imageSwitchSymbol);
        click(screen, R.id.imageSwitchIsoCode);
        click(screen, R.id.spinnerDecimals);
        // Row 2 of the decimals list gives three decimals, as the preference check below shows.
        tap(latestDialog().findViewById(R.id.listView), 2);
        // The second format swaps the separators; the right alignment puts the symbol after the
        // number, followed by the ISO code.
        assertEquals("6.785,000 $ USD", text(root, R.id.textSample));
        assertEquals(3, prefs().getInt("decimals_number", 0));
        assertEquals(1, prefs().getInt("currency_format", 0));
        assertEquals(1, prefs().getInt("currency_gravity", 0));
        assertTrue(prefs().getBoolean("symbol_visible", false));
        assertTrue(prefs().getBoolean("iso_code_visible", false));

        // Añadir: vacío y repetido se rechazan
        ListView list = screen.findViewById(R.id.listCurrencies);
        click(screen, R.id.buttonAddCurrency);
        Dialog edit = latestDialog();
        // An empty symbol is refused first.
        type(edit, R.id.editISOCode, "ZZB");
        click(edit, R.id.buttonSave);
        assertEquals(context().getString(R.string.message_attention_44), line1());
        // A duplicate ISO code is refused, even with a symbol given.
        type(edit, R.id.editISOCode, "EUR");
        type(edit, R.id.editSymbol, "e");
        click(edit, R.id.buttonSave);
        assertEquals(context().getString(R.string.message_exist_iso_code), line1());
        // The symbol typed earlier stays in the field, so only the code needs changing.
        type(edit, R.id.editISOCode, "ZZB");
        click(edit, R.id.buttonSave);
        assertEquals("e", value("SELECT symbol FROM table_currencies WHERE iso_code='ZZB'"));

        // Editar la fila tocada, aunque la lista dibuje otra fila antes de elegir
        tap(list, rowOf(list, R.id.textIsoCode, "ZZB"));
        // Another row is built between the tap and the menu choice; the edit must still open the
        // row that was tapped.
        list.getAdapter().getView(0, null, list);
        tap(latestDialog().findViewById(R.id.listView), 0);
        edit = latestDialog();
        assertEquals("ZZB", text(edit.getWindow().getDecorView(), R.id.editISOCode));
        type(edit, R.id.editSymbol, "Zb");
        click(edit, R.id.buttonSave);
        assertEquals("Zb", value("SELECT symbol FROM table_currencies WHERE iso_code='ZZB'"));

        // La moneda seleccionada no se borra; otra sí
        tap(list, rowOf(list, R.id.textIsoCode, "USD"));
        // Row 1 of the currency menu is delete, which is refused for the selected currency.
        tap(latestDialog().findViewById(R.id.listView), 1);
        assertEquals(context().getString(R.string.message_attention_45), line1());
        tap(list, rowOf(list, R.id.textIsoCode, "ZZB"));
        tap(latestDialog().findViewById(R.id.listView), 1);
        click(latestDialog(), R.id.buttonOk);
        idle(1);
        // Deleting another currency removes it from both the table and the list.
        assertEquals("0", value("SELECT COUNT(*) FROM table_currencies WHERE iso_code='ZZB'"));
        assertEquals(-1, rowOf(list, R.id.textIsoCode, "ZZB"));

        // Elegir EUR y pasar las cuentas a EUR
        tap(list, rowOf(list, R.id.textIsoCode, "EUR"));
        // Row 2 selects the currency: the sample updates at once, and a confirmation then offers
        // to move the accounts.
        tap(latestDialog().findViewById(R.id.listView), 2);
        assertEquals("6.785,000 € EUR", text(root, R.id.textSample));
        click(latestDialog(), R.id.buttonOk);
        assertEquals("EUR", database.getISOCode());
        // After confirmation every account uses EUR.
        assertEquals("0", value("SELECT COUNT(*) FROM table_accounts WHERE iso_code<>'EUR'"));
    }

    @Test
    public void emptyCurrencyMustBePickedAtStart() {
        // Una tabla de monedas sin ninguna elegida (instalación antigua)
        database.createCurrencies();
        // A currency table with none selected makes Home show a dialog that cannot be dismissed.
        openHome();
        Dialog pick = latestDialog();
        assertFalse(shadowOf(pick).isCancelable());
        click(pick, R.id.buttonOk);
        // OK without a choice only shows a prompt.
        assertEquals(context().getString(R.string.currency_message), line1());
        click(pick, R.id.spinnerCurrency);
        ListView list = latestDialog().findViewById(R.id.listView);
        // Any row of the currency list will do; the check is only that one gets chosen.
        tap(list, 1);
        click(pick, R.id.buttonOk);
        String code = database.getISOCode();
        assertFalse(code.isEmpty());
        // The chosen code is also given to the Cash account.
        assertEquals(code, value("SELECT iso_code FROM table_accounts WHERE account='Cash'"));
        assertFalse(pick.isShowing());
    }

    // --- Fecha, hora y primer día de la semana ---

    @Test
    public void dateTimeAndWeekStartShowInListsAndReports() {
        ActivityMain home = openHome();
        openOption(home, OPTION_DATE_TIME);
        Dialog formats = latestDialog();
        // Third date format, second time format and the second week-start option.
        click(formats, R.id.radioDate3);
        click(formats, R.id.radioTime2);
        click(formats, R.id.radioWeek2);
        click(formats, R.id.buttonClose);
        // The chosen formats are stored as the texts shown here.
        assertEquals("yyyy/mm/dd", prefs().getString("date_format", ""));
        assertEquals("24:00 hrs", prefs().getString("time_format", ""));
        assertEquals("monday", prefs().getString("week_start_day", ""));
        LocalDate today = LocalDate.now();
        String date = today.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // A movement today at 14:05 shows the formats in the list.
        database.writeMovement(0, "Cash", "Food", "3", "-", "", date, "14:05:00", "", "", true, false);

        // Lista de movimientos
        back(home);
        // The movement list shows the year-first date and the 24-hour time.
        click(home, R.id.buttonMovementList);
        ListView movements = home.findViewById(R.id.listMovements);
        String shown = today.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 14:05";
        assertEquals(shown, text(movements.getAdapter().getView(0, null, movements), R.id.textDate));

        // Informe semanal: la semana empieza el lunes
        back(home);
        // The report opens on its monthly period, computed in the background.
        click(home, R.id.buttonReportsByDate);
        // El periodo se elige cuando el informe mensual terminó: hasta entonces el botón está desactivado
        View period = home.findViewById(R.id.spinnerPeriod);
        AppDriver.waitUntil(period::isEnabled);
        click(home, R.id.spinnerPeriod);
        // Row 3 of the period list is the weekly report.
        tap(latestDialog().findViewById(R.id.listView), 3);
        ListView report = home.findViewById(R.id.listReport);
        // Waits for the weekly report to finish with one row, for the current week.
        AppDriver.waitUntil(() -> period.isEnabled() && report.getAdapter() != null && report.getAdapter().getCount() == 1);
        // The week is expected from Monday to Sunday around today.
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate sunday = monday.plusDays(6);
        // The report keeps a week within the current year, so a week crossing New Year is cut at
        // the first or last day of the year; for example, a Wednesday the 1st of January gives a
        // start on that same day.
        if (monday.getYear() < today.getYear()) monday = LocalDate.of(today.getYear(), 1, 1);
        if (sunday.getYear() > today.getYear()) sunday = LocalDate.of(today.getYear(), 12, 31);
        DateTimeFormatter dayMonth = DateTimeFormatter.ofPattern("MM/dd");
        // The row title is the week's first and last day as month/day.
        assertEquals(monday.format(dayMonth) + " - " + sunday.format(dayMonth), text(report.getAdapter().getView(0, null, report), R.id.textTitle));
    }

    // --- Transferencias en los totales ---

    @Test
    public void transfersLeftOutOfTotals() {
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        ActivityMain home = openHome();
        database.writeMovement(0, "Cash", "Sales", "100", "+", "", today, "10:00:00", "", "", true, false);
        // Written under the transfer category, with the last flag set where the Sales movement has
        // it cleared; Home must leave this 40 out of the totals.
        database.writeMovement(0, "Cash", context().getString(R.string.transfer), "40", "+", "", today, "10:00:00", "", "", true, true);
        openOption(home, OPTION_TRANSFERS);
        Dialog transfers = latestDialog();
        // One of the transfer switches is hidden, and the test clicks only the four shown.
        assertEquals(View.GONE, transfers.findViewById(R.id.layoutTransfer05).getVisibility());
        click(transfers, R.id.imageSwitchTransfer01);
        click(transfers, R.id.imageSwitchTransfer02);
        click(transfers, R.id.imageSwitchTransfer03);
        click(transfers, R.id.imageSwitchTransfer04);
        click(transfers, R.id.buttonClose);
        // The defaults passed are true, so each check fails if the switch was not saved as false.
        assertFalse(prefs().getBoolean("transfers_reports_by_date", true));
        assertFalse(prefs().getBoolean("transfers_reports_by_category", true));
        assertFalse(prefs().getBoolean("transfers_budgets", true));

        assertFalse(prefs().getBoolean("transfers_summaries", true));

        // Resumen de Home: solo el ingreso, sin la transferencia
        back(home);
        // Income shows 100, not 140, once transfers are left out of summaries.
        assertEquals(new Currency(context()).format(100), text(home.getWindow().getDecorView(), R.id.textIncome));
    }

    // --- Temas ---

    @Test
    public void freeUserGetsThreeThemes() {
        ActivityMain home = openHome();
        openOption(home, OPTION_THEMES);
        Dialog themes = latestDialog();
        // Without a licence only some theme buttons are clickable.
        assertFalse(themes.findViewById(R.id.buttonGradientBlue).isClickable());
        assertFalse(themes.findViewById(R.id.buttonSolidYellow).isClickable());
        assertTrue(themes.findViewById(R.id.buttonSolidWhite).isClickable());
        click(themes, R.id.buttonSolidWhite);
        assertEquals("solid_white", prefs().getString("color_app", ""));
        assertFalse(themes.isShowing());
        // The theme is applied to Home's title bar straight away.
        assertEquals(R.drawable.toolbar_solid_white, shadowOf(home.findViewById(R.id.textTitle).getBackground()).getCreatedFromResId());
    }

    @Test
    public void proUserGetsAllThemes() {
        holdLicence();
        ActivityMain home = openHome();
        openOption(home, OPTION_THEMES);
        Dialog themes = latestDialog();
        // With a licence the locked themes become clickable.
        assertTrue(themes.findViewById(R.id.buttonGradientBlue).isClickable());
        click(themes, R.id.buttonSolidPurple);
        assertEquals("solid_purple", prefs().getString("color_app", ""));
        assertEquals(R.drawable.toolbar_solid_purple, shadowOf(home.findViewById(R.id.textTitle).getBackground()).getCreatedFromResId());
    }

    // --- Contraseña ---

    @Test
    public void passwordWithBiometricSwitch() {
        ActivityMain home = openHome();
        openOption(home, OPTION_PASSWORD);
        Dialog dialog = latestDialog();
        // The enabled option shows the password fields.
        click(dialog, R.id.textEnabled);
        // Huella sin contraseña escrita: aviso y el interruptor sigue apagado
        click(dialog, R.id.imageBiometric);
        // The biometric switch needs a password typed first and only shows a toast.
        assertEquals(context().getString(R.string.biometric_message_01), ShadowToast.getTextOfLatestToast());
        // A password with a space is refused.
        type(dialog, R.id.editPassword1, "abc 1");
        type(dialog, R.id.editPassword2, "abc 1");
        click(dialog, R.id.buttonSave);
        assertEquals(context().getString(R.string.message_attention_08), line1());
        // Two different passwords are refused.
        type(dialog, R.id.editPassword1, "abc1");
        type(dialog, R.id.editPassword2, "abc2");
        click(dialog, R.id.buttonSave);
        assertEquals(context().getString(R.string.message_attention_09), line1());
        type(dialog, R.id.editPassword2, "abc1");
        type(dialog, R.id.editEmail, "me@mail.example");
        // Sin lector de huellas el interruptor no se enciende; con él, sí
        android.hardware.biometrics.BiometricManager manager = context().getSystemService(android.hardware.biometrics.BiometricManager.class);
        ShadowBiometricManager biometric = Shadow.extract(manager);
        biometric.setCanAuthenticate(false);
        click(dialog, R.id.imageBiometric);
        assertEquals(context().getString(R.string.biometric_error_02), ShadowToast.getTextOfLatestToast());
        // Without a reader the switch stays off and an error toast is shown.
        assertEquals(R.drawable.switch_off_small, imageOf(dialog, R.id.imageBiometric));
        biometric.setCanAuthenticate(true);
        click(dialog, R.id.imageBiometric);
        assertEquals(R.drawable.switch_on_small, imageOf(dialog, R.id.imageBiometric));
        click(dialog, R.id.buttonSave);
        // Saving with biometrics on shows the biometric confirmation message.
        assertEquals(context().getString(R.string.biometric_message_02), line1());
        assertTrue(prefs().getBoolean("password_enabled", false));
        assertTrue(prefs().getBoolean("password_biometric", false));
        // The password and the recovery email are stored as typed.
        assertEquals("abc1", prefs().getString("password", ""));
        assertEquals("me@mail.example", prefs().getString("password_email", ""));

        // Desactivar borra todo
        back(home);
        openOption(home, OPTION_PASSWORD);
        dialog = latestDialog();
        // Reopening shows the saved password in the first field.
        assertEquals("abc1", text(dialog.getWindow().getDecorView(), R.id.editPassword1));
        click(dialog, R.id.textDisabled);
        click(dialog, R.id.buttonSave);
        assertFalse(prefs().getBoolean("password_enabled", true));
        // Turning the password off keeps the key but empties it; the default "x" would be returned
        // if the key had been removed.
        assertEquals("", prefs().getString("password", "x"));
    }

    // --- Recordatorio diario ---

    @Test
    public void dailyReminderIsSetAndPostsTheNotification() {
        ActivityMain home = openHome();
        openOption(home, OPTION_NOTIFICATIONS);
        Dialog dialog = latestDialog();
        // The reminder defaults to 20 hours.
        assertEquals("20", text(dialog.getWindow().getDecorView(), R.id.textHours));
        // One step up gives 21 hours, and one step down in minutes gives 29.
        click(dialog, R.id.imageHoursUp);
        click(dialog, R.id.imageMinutesDown);
        click(dialog, R.id.buttonSave);
        assertEquals(21, prefs().getInt("notification_hours", 0));
        assertEquals(29, prefs().getInt("notification_minutes", 0));
        assertTrue(prefs().getBoolean("notifications_enabled", false));

        AlarmManager alarmManager = context().getSystemService(AlarmManager.class);
        // Saving schedules an alarm at the chosen time of day.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        // The trigger time is read back in the local calendar to compare hour and minute.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(29, at.get(Calendar.MINUTE));
        // The toast starts with the enabled message and is followed by more text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context().getString(R.string.notifications_enabled)));

        // La alarma llega: se publica el aviso y se vuelve a programar
        shadowOf(alarmManager).fireAlarm(alarm);
        // Firing the alarm runs the receiver, which posts the reminder.
        idle();
        NotificationManager notificationManager = context().getSystemService(NotificationManager.class);
        // The reminder is posted with id 0 on its own channel, and the channel is created first.
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("DAILY_2_APP", notification.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("DAILY_2_APP"));
        assertEquals(context().getString(R.string.notification_message_01), shadowOf(notification).getContentText().toString());
        // The message counter moves to 1, so the next reminder uses a different text.
        assertEquals(1, prefs().getInt("notification_message", 0));
        // Exactly one alarm remains after the receiver reschedules for the next day.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        // Apagar cancela la alarma
        back(home);
        // Reopening the option and turning off the switch disables the reminder.
        openOption(home, OPTION_NOTIFICATIONS);
        dialog = latestDialog();
        click(dialog, R.id.imageSwitch);
        click(dialog, R.id.buttonSave);
        assertFalse(prefs().getBoolean("notifications_enabled", true));
        // Turning it off cancels the scheduled alarm.
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
