/*
 * Robolectric tests that drive the app's secondary screens the way a user would, through the
 * shared AppDriver and SettingsJobsTest helpers. Each test opens home or builds one activity
 * directly, taps views, acts on whichever dialog is latest, and follows the next started activity.
 * It then checks the outcome in shared preferences, in the SQLite tables or in the captured
 * intents. A new Database helper is made before each test, so the raw queries in value() read what
 * the screens just wrote. The order of taps matters because every click lands on the newest dialog
 * or window.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import mic.app.gastosdiarios_clasico.AppDriver;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityAppCorrupted;
import mic.app.gastosdiarios_clasico.activities.ActivityIntro;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityProLicense;
import mic.app.gastosdiarios_clasico.activities.ActivityStore;
import mic.app.gastosdiarios_clasico.activities.ActivityUpdateTables;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.widgets.WidgetProviderBigWhite;
import mic.app.gastosdiarios_clasico.widgets.WidgetProviderSmallBlack;

import static mic.app.gastosdiarios_clasico.AppDriver.click;
import static mic.app.gastosdiarios_clasico.AppDriver.context;
import static mic.app.gastosdiarios_clasico.AppDriver.holdLicence;
import static mic.app.gastosdiarios_clasico.AppDriver.idle;
import static mic.app.gastosdiarios_clasico.AppDriver.latestDialog;
import static mic.app.gastosdiarios_clasico.AppDriver.next;
import static mic.app.gastosdiarios_clasico.AppDriver.openHome;
import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static mic.app.gastosdiarios_clasico.jobs.SettingsJobsTest.back;
import static mic.app.gastosdiarios_clasico.jobs.SettingsJobsTest.line1;
import static mic.app.gastosdiarios_clasico.jobs.SettingsJobsTest.openOption;
import static mic.app.gastosdiarios_clasico.jobs.SettingsJobsTest.prefs;
import static mic.app.gastosdiarios_clasico.jobs.SettingsJobsTest.tap;
import static mic.app.gastosdiarios_clasico.jobs.SettingsJobsTest.type;
import static mic.app.gastosdiarios_clasico.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Widgets, help, contact, licence, rate, intro and the other screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {

    /**
     * Indexes passed to openOption; each test relies on its index reaching the screen or dialog it
     * checks right after, so these must follow the settings list order.
     */
    private static final int OPTION_DEVELOPMENT = 13;
    private static final int OPTION_ABOUT_PRO = 14;
    private static final int OPTION_RATE_APP = 15;
    private static final int OPTION_ABOUT = 16;
    private static final int OPTION_HELP = 17;
    /**
     * Exact data strings expected on the store intents, compared with getDataString() of the
     * intent the screen started.
     */
    private static final String MARKET_APP = "market://details?id=mic.app.gastosdiarios_clasico";
    private static final String MARKET_LICENCE = "market://details?id=mic.app.gastosdiarios_licencia";

    /**
     * Helper over the app database, used both to seed movements and to read results back with raw
     * SQL.
     */
    private Database database;

    @Before
    public void setUp() {
        // Rebuilt before every test because Robolectric gives each test a fresh application
        // context.
        database = new Database(context());
    }

    /**
     * Formats a day as two-digit day, two-digit month and four-digit year, e.g. 2 January 2023
     * becomes "02/01/2023", the same shape as the literal date seeded in the help test.
     */
    private static String date(LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /**
     * Returns the first column of the first row as a string, or null when there is no row; a
     * COUNT(*) query therefore yields "0", never null.
     */
    private String value(String sql) {
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, null);
        String result = cursor.moveToFirst() ? cursor.getString(0) : null;
        // The cursor is closed before returning so repeated queries in one test do not leave
        // cursors open.
        cursor.close();
        return result;
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call moves to the
     * next started intent; the tests use peekNextStartedActivity where next() must still see it.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The decor view lets text(), which searches a View tree, find widgets anywhere inside the
     * dialog.
     */
    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /**
     * Repeats a click on the same view, which the help screen needs for its triple-tap actions.
     */
    private static void tapTimes(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) click(activity, id);
    }

    // --- Widgets ---

    @Test
    public void widgetsShowTheMonthAndWhatRemains() {
        // Both widget sizes are registered before seeding so the update after home opens has
        // instances to draw into.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
        int small = widgets.createWidget(WidgetProviderSmallBlack.class, R.layout.widget_small);
        int big = widgets.createWidget(WidgetProviderBigWhite.class, R.layout.widget_big);
        // Two movements fall this month and two on the first day of the previous month.
        LocalDate today = LocalDate.now();
        database.createCurrencies();
        database.setISOCode("USD");
        database.writeMovement(0, "Cash", "Sales", "50", "+", "", date(today), "09:00:00", "", "", true, false);
        database.writeMovement(0, "Cash", "Food", "20", "-", "", date(today), "10:00:00", "", "", true, false);
        // withDayOfMonth(1) runs before minusMonths(1), so the date is always inside the previous
        // month, e.g. 15 March goes to 1 March and then 1 February.
        database.writeMovement(0, "Cash", "Sales", "100", "+", "", date(today.withDayOfMonth(1).minusMonths(1)), "09:00:00", "", "", true, false);
        database.writeMovement(0, "Cash", "Food", "30", "-", "", date(today.withDayOfMonth(1).minusMonths(1)), "10:00:00", "", "", true, false);

        // Widget views are read only after home opens, so the expected values are those written
        // during that launch.
        openHome();
        Currency currency = new Currency(context());
        View view = widgets.getViewFor(small);
        // Income and expense count only this month's movements (50 and 20), while the remaining
        // figure expected is 70, the previous month's net of 100 - 30.
        assertEquals(currency.format(50), text(view, R.id.textIncome));
        assertEquals(currency.format(20), text(view, R.id.textExpense));
        assertEquals(currency.format(70), text(view, R.id.textRemaining));
        assertEquals(currency.format(70), text(widgets.getViewFor(big), R.id.textRemaining));
        // Saldo como en Home: 50 + 70 - 20
        assertEquals(currency.format(100), text(view, R.id.textBalance));
        assertEquals(currency.format(100), text(widgets.getViewFor(big), R.id.textBalance));
    }

    // --- Ayuda y acciones ocultas ---

    @Test
    public void helpAndItsHiddenActions() {
        // A transfer-like expense with detail 'old' dated 02/01/2023; each hidden action below
        // rewrites a column of this single row.
        database.writeMovement(0, "Cash", "Transfer", "5", "-", "old", "02/01/2023", "10:00:00", "", "", true, false);
        ActivityMain home = openHome();
        openOption(home, OPTION_HELP);
        Activity help = next(home);
        // With no licence the PRO part of the help screen stays hidden.
        assertEquals(View.GONE, help.findViewById(R.id.layoutHelpPRO).getVisibility());

        // Tres toques: transferencias antiguas
        tapTimes(help, R.id.text2, 2);
        // Two taps must not trigger anything; only the third opens the confirmation.
        assertNull(latestDialog());
        click(help, R.id.text2);
        click(latestDialog(), R.id.buttonOk);
        // Confirming marks the row as a transfer ("1") and sets its category to the localized
        // transfer label.
        assertEquals("1", value("SELECT transfer FROM table_movements WHERE detail='old'"));
        assertEquals(context().getString(R.string.transfer), value("SELECT category FROM table_movements WHERE detail='old'"));

        // Tres toques: filtros de la lista
        tapTimes(help, R.id.text_movement_list, 3);
        // Cancel in this dialog writes false; the default of true in getBoolean proves the value
        // was actually stored.
        click(latestDialog(), R.id.buttonCancel);
        assertFalse(prefs().getBoolean("filters_enabled", true));

        // Tres toques: renumerar semanas (la semana empieza ahora el lunes)
        prefs().edit().putString("week_start_day", "monday").commit();
        tapTimes(help, R.id.text_report_by_date, 3);
        click(latestDialog(), R.id.buttonOk);
        // peek keeps the intent queued so next() can still start the update screen afterwards.
        Intent intent = shadowOf(help).peekNextStartedActivity();
        // These extras ask the update screen to renumber weeks and not to open the main screen,
        // which is why update starts nothing at the end.
        assertFalse(intent.getBooleanExtra("start_activity_main", true));
        assertTrue(intent.getBooleanExtra("force_week_update", false));
        Activity update = next(help);
        assertTrue(update instanceof ActivityUpdateTables);
        // The week is read only after the update screen finishes, so the rewrite has completed
        // before the query.
        waitUntil(update::isFinishing);
        assertEquals("2", value("SELECT week FROM table_movements WHERE detail='old'"));
        assertNull(started(update));
    }

    // --- Contacto ---

    @Test
    public void contactFaqSuggestionAndTranslation() {
        ActivityMain home = openHome();
        openOption(home, OPTION_DEVELOPMENT);
        Activity contact = next(home);

        // The FAQ button opens its page by URL; the exact data string is compared.
        click(contact, R.id.buttonFAQ);
        assertEquals("https://www.faq.example/gastos-diarios/faq.html", started(contact).getDataString());

        // Sugerencia: primero "¿leyó las preguntas?"; Cancelar abre las preguntas
        click(contact, R.id.buttonSuggestions);
        click(latestDialog(), R.id.buttonCancel);
        // started() consumes this view intent so the later mail check reads the next intent, not
        // this one.
        assertEquals(Intent.ACTION_VIEW, started(contact).getAction());
        click(contact, R.id.buttonSuggestions);
        click(latestDialog(), R.id.buttonOk);
        Dialog send = latestDialog();
        // Send stays disabled until the body has text.
        assertFalse(send.findViewById(R.id.buttonSend).isEnabled());
        type(send, R.id.editBody, "Please add a dark widget");
        click(send, R.id.buttonSend);
        // The screen starts a chooser whose EXTRA_INTENT carries the actual mail intent.
        Intent mail = started(contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Only the start of the body is fixed: the typed text, a newline, a space and a newline;
        // what follows is not checked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Please add a dark widget\n \n"));

        // Traducción: vacía, sin cambios y cambiada
        click(contact, R.id.buttonTranslations);
        Dialog translate = latestDialog();
        // Sending with an empty field shows attention message 36 instead of a mail.
        click(translate, R.id.buttonSend);
        assertEquals(context().getString(R.string.message_attention_36), line1());
        // Texto escrito sin elegir la cadena original: se envía sin ella
        type(translate, R.id.editString, "Hola");
        click(translate, R.id.buttonSend);
        mail = started(contact).getParcelableExtra(Intent.EXTRA_INTENT);
        // The body is the language name, the original in quotes, an arrow line and the new text in
        // quotes; the original is empty here.
        assertEquals("english\n'' \n->\n'Hola'", mail.getStringExtra(Intent.EXTRA_TEXT));
        click(contact, R.id.buttonTranslations);
        translate = latestDialog();
        // Picking the first entry from the string list copies it into editString.
        click(translate, R.id.buttonString);
        ListView strings = latestDialog().findViewById(R.id.listView);
        String original = strings.getAdapter().getItem(0).toString();
        tap(strings, 0);
        assertEquals(original, text(root(translate), R.id.editString));
        click(translate, R.id.buttonSend);
        // Sending the original text unchanged is refused with attention message 15.
        assertEquals(context().getString(R.string.message_attention_15), line1());
        type(translate, R.id.editString, "Gastos");
        click(translate, R.id.buttonSend);
        mail = started(contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("translation suggestion"));
        assertEquals("english\n'" + original + "' \n->\n'Gastos'", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A successful send also closes the translation dialog.
        assertFalse(translate.isShowing());
    }

    // --- Licencia PRO ---

    @Test
    public void freeUserIsOfferedTheLicence() {
        ActivityMain home = openHome();
        // Without a licence home shows the Get Pro button, and the licence screen hides its
        // message and offers the store.
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonGetPro).getVisibility());
        click(home, R.id.buttonGetPro);
        Activity licence = next(home);
        assertTrue(licence instanceof ActivityProLicense);
        assertEquals(View.GONE, licence.findViewById(R.id.textMessage).getVisibility());
        click(licence, R.id.buttonBuy);
        assertEquals(MARKET_LICENCE, started(licence).getDataString());

        // Opción PRO bloqueada: el diálogo lleva a la licencia
        click(home, R.id.buttonAgenda);
        // A locked PRO option opens a dialog whose benefits link starts the licence screen.
        click(latestDialog(), R.id.textBenefits);
        assertEquals(ActivityProLicense.class.getName(), started(home).getComponent().getClassName());
        openOption(home, OPTION_ABOUT_PRO);
        assertEquals(ActivityProLicense.class.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void licenceDetectedAtStart() {
        // holdLicence makes the app find a licence; the detection dialog appears later, hence the
        // wait.
        holdLicence();
        ActivityMain home = openHome();
        waitUntil(() -> latestDialog() != null);
        Dialog detected = latestDialog();
        assertTrue(detected.findViewById(R.id.checkDontShow) instanceof CheckBox);
        ((CheckBox) detected.findViewById(R.id.checkDontShow)).setChecked(true);
        click(detected, R.id.buttonClose);
        // Ticking don't-show before closing stores "no" so the dialog is not offered again.
        assertEquals("no", prefs().getString("show_activate_pro", ""));
        assertTrue(prefs().getBoolean("is_pro", false));
        assertEquals(View.GONE, home.findViewById(R.id.buttonGetPro).getVisibility());
        // With the licence held, the about dialog hides its PRO link.
        click(home, R.id.imageAbout);
        assertEquals(View.GONE, latestDialog().findViewById(R.id.textAboutPro).getVisibility());
        // Built directly rather than through home, the licence screen disables Buy and shows its
        // message when a licence is present.
        Activity licence = Robolectric.buildActivity(ActivityProLicense.class).setup().get();
        assertFalse(licence.findViewById(R.id.buttonBuy).isEnabled());
        assertEquals(View.VISIBLE, licence.findViewById(R.id.textMessage).getVisibility());
    }

    @Test
    public void oldLicenceAppAsksForUpdates() {
        // Installs the licence package with versionName "1.5.0"; the app must not treat it as PRO
        // and must offer an update leading to the store.
        PackageInfo info = new PackageInfo();
        info.packageName = "mic.app.gastosdiarios_licencia";
        info.versionName = "1.5.0";
        shadowOf(context().getPackageManager()).installPackage(info);
        ActivityMain home = openHome();
        assertFalse(prefs().getBoolean("is_pro", true));
        Dialog update = latestDialog();
        click(update, R.id.textUpdateLicense);
        assertEquals(MARKET_LICENCE, started(home).getDataString());
    }

    // --- Calificar ---

    @Test
    public void rateFromSettingsAndAfterTwentyRecords() {
        ActivityMain home = openHome();
        // The rate option's OK opens the app's own store page.
        openOption(home, OPTION_RATE_APP);
        click(latestDialog(), R.id.buttonOk);
        assertEquals(MARKET_APP, started(home).getDataString());

        // Tras 19 registros guardados, el siguiente pide calificar
        back(home);
        // The saved-expenses counter is seeded at 20 so the next successful save is the one that
        // asks for a rating.
        prefs().edit().putInt("saved_expenses", 20).commit();
        click(home, R.id.buttonAddExpenses);
        click(home, R.id.buttonSave);
        // Saving with no amount fails with attention message 01 and is not counted, as the final
        // count of 21 shows.
        assertEquals(context().getString(R.string.message_attention_01), line1());
        ((android.widget.EditText) home.findViewById(R.id.editAmount)).setText("8");
        click(home, R.id.spinnerCategory);
        // Picks the first category so the save can succeed.
        tap(latestDialog().findViewById(R.id.listView), 0);
        click(home, R.id.buttonSave);
        Dialog rate = latestDialog();
        assertEquals(View.VISIBLE, rate.findViewById(R.id.checkDontShow).getVisibility());
        click(rate, R.id.buttonCancel);
        // After Cancel the next goal is 40 and the counter reads 21, one more than seeded.
        assertEquals(40, prefs().getInt("goal_to_ask", 0));
        assertEquals(21, prefs().getInt("saved_expenses", 0));
        // Exactly one movement of 8 exists, so the rating dialog did not stop the save.
        assertEquals("1", value("SELECT COUNT(*) FROM table_movements WHERE amount=8"));
    }

    // --- Primer uso ---

    @Test
    public void firstRunIntro() {
        // The controller is kept so recreate() can imitate a rotation later.
        ActivityController<ActivityIntro> start = Robolectric.buildActivity(ActivityIntro.class).setup();
        Activity intro = start.get();
        // The database already reports USD before any choice is made on the intro.
        assertEquals("USD", database.getISOCode());
        click(intro, R.id.spinnerCurrency);
        ListView currencies = latestDialog().findViewById(R.id.listView);
        // rowOf finds the list row whose ISO code view reads "EUR".
        tap(currencies, SettingsJobsTest.rowOf(currencies, R.id.textIsoCode, "EUR"));
        assertEquals("EUR", text(intro.getWindow().getDecorView(), R.id.spinnerCurrency));
        // Al girar la pantalla la moneda elegida se mantiene
        intro = start.recreate().get();
        assertEquals("EUR", text(intro.getWindow().getDecorView(), R.id.spinnerCurrency));
        click(intro, R.id.buttonNext);
        // After Next, the Next button is hidden.
        assertEquals(View.GONE, intro.findViewById(R.id.buttonNext).getVisibility());
        click(intro, R.id.imageButton);
        // Finishing the intro is given time to write preferences and schedule the alarm before
        // checks.
        idle(2);
        assertFalse(prefs().getBoolean("first_open", true));
        assertTrue(prefs().getBoolean("tour_add_expense", false));
        Calendar alarm = Calendar.getInstance();
        // The next scheduled alarm must fire at 20:30 in the device's local time.
        alarm.setTimeInMillis(shadowOf(context().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(20, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));
        Intent main = shadowOf(intro).peekNextStartedActivity();
        // The main screen is started with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ActivityMain home = (ActivityMain) next(intro);
        idle();
        assertEquals("EUR", database.getISOCode());
        // No account keeps a code other than EUR, so the chosen currency reached every account
        // row.
        assertEquals("0", value("SELECT COUNT(*) FROM table_accounts WHERE iso_code<>'EUR'"));
        assertTrue(home.findViewById(R.id.buttonSettings) != null);
    }

    // --- Aplicación dañada ---

    @Test
    public void appCorruptedSendsToTheStore() {
        Activity corrupted = Robolectric.buildActivity(ActivityAppCorrupted.class).setup().get();
        // The download button opens the app's store page with ACTION_VIEW.
        click(corrupted, R.id.buttonDownload);
        Intent intent = started(corrupted);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(MARKET_APP, intent.getDataString());
    }

    // --- Tienda de iconos ---

    @Test
    public void iconStoreHasNothingToSell() {
        // A purchased pack is seeded so the test can show that opening home empties the set.
        prefs().edit().putStringSet("purchased_packs", java.util.Collections.singleton("animals")).commit();
        ActivityMain home = openHome();
        assertTrue(prefs().getStringSet("purchased_packs", null).isEmpty());
        click(home, R.id.imageStore);
        Activity store = next(home);
        assertTrue(store instanceof ActivityStore);
        // With nothing to sell, the store shows its no-packs message.
        assertEquals(context().getString(R.string.store_no_packs), text(store.getWindow().getDecorView(), R.id.textMessage));

        // The categories screen offers a second way into the same store activity.
        SettingsJobsTest.openOption(home, SettingsJobsTest.OPTION_CATEGORIES);
        Activity categories = next(home);
        click(categories, R.id.buttonIconStore);
        assertEquals(ActivityStore.class.getName(), started(categories).getComponent().getClassName());
    }

    // --- Acerca de ---

    @Test
    public void aboutFromHomeAndSettings() {
        ActivityMain home = openHome();
        click(home, R.id.imageAbout);
        Dialog about = latestDialog();
        // The title line is "Daily Expenses " followed by the version that Function reports.
        assertEquals("Daily Expenses " + new mic.app.gastosdiarios_clasico.utils.Function(context()).getAppVersion(), text(root(about), R.id.textLine1));
        // Tapping the PRO link closes the dialog before the licence screen starts.
        click(about, R.id.textAboutPro);
        assertFalse(about.isShowing());
        assertEquals(ActivityProLicense.class.getName(), started(home).getComponent().getClassName());
        openOption(home, OPTION_ABOUT);
        // The settings entry shows the same title as the dialog opened from home.
        assertEquals(text(root(about), R.id.textLine1), text(root(latestDialog()), R.id.textLine1));
        click(latestDialog(), R.id.buttonOk);
        assertFalse(latestDialog().isShowing());
    }

    // --- Salir ---

    @Test
    public void exitByDialogOrDoubleBack() {
        ActivityMain home = openHome();
        click(home, R.id.imageQuit);
        // Cancel keeps home running; only OK finishes it.
        click(latestDialog(), R.id.buttonCancel);
        assertFalse(home.isFinishing());
        click(home, R.id.imageQuit);
        click(latestDialog(), R.id.buttonOk);
        assertTrue(home.isFinishing());

        ActivityMain other = openHome();
        other.onBackPressed();
        // The first back press only shows toast 10.
        assertEquals(context().getString(R.string.message_toast_10), ShadowToast.getTextOfLatestToast());
        // After idle(3) a single press still does not finish; the third press, made right after
        // the second, does.
        idle(3);
        other.onBackPressed();
        assertFalse(other.isFinishing());
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    // --- Pantalla PRO o gratuita ---

    @Test
    public void switchScreenLayout() {
        ActivityMain home = openHome();
        // In the free layout the agenda row has zero height and the account spinner is gone.
        assertEquals(0, home.findViewById(R.id.layoutAgenda).getLayoutParams().height);
        assertEquals(View.GONE, home.findViewById(R.id.spinnerSelectedAccount).getVisibility());
        click(home, R.id.imageCertificate);
        assertEquals(context().getString(R.string.message_change_pro_mode), text(root(latestDialog()), R.id.textBody));
        click(latestDialog(), R.id.buttonOk);
        assertEquals("si", prefs().getString("is_screen_pro", ""));
        // In PRO layout the agenda row takes the same non-zero height as the add-income row.
        assertEquals(home.findViewById(R.id.layoutAddIncome).getLayoutParams().height, home.findViewById(R.id.layoutAgenda).getLayoutParams().height);
        assertTrue(home.findViewById(R.id.layoutAgenda).getLayoutParams().height != 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.spinnerSelectedAccount).getVisibility());

        // En modo gratuito vuelve la cuenta "Cash"
        prefs().edit().putString("current_account", "Savings").commit();
        click(home, R.id.imageCertificate);
        assertEquals(context().getString(R.string.message_change_free_mode), text(root(latestDialog()), R.id.textBody));
        click(latestDialog(), R.id.buttonOk);
        assertEquals("no", prefs().getString("is_screen_pro", ""));
        assertEquals("Cash", prefs().getString("current_account", ""));
        assertEquals(0, home.findViewById(R.id.layoutAgenda).getLayoutParams().height);
    }

    // --- Trabajo al arrancar ---

    @Test
    public void startUpWork() throws Exception {
        // A temp folder holding one file is created before launch; startup must leave it empty.
        File temp = new File(Environment.getExternalStorageDirectory(), "DailyExpenses/temp");
        assertTrue(temp.mkdirs());
        assertTrue(new File(temp, "photo.jpg").createNewFile());
        ActivityMain home = openHome();
        // Checks start only once home has built its settings button.
        waitUntil(() -> home.findViewById(R.id.buttonSettings) != null);
        waitUntil(() -> temp.list().length == 0);

        int month = LocalDate.now().getMonthValue();
        // Startup writes the numeric-preference flag, the current month and year for the list, the
        // free-user flags and a zero widget income.
        assertTrue(prefs().getBoolean("update_numeric_preferences", false));
        assertEquals(month, prefs().getInt("list_month_number", 0));
        assertEquals(LocalDate.now().getYear(), prefs().getInt("list_year_number", 0));
        assertFalse(prefs().getBoolean("is_pro", true));
        assertTrue(prefs().getBoolean("set_analytic_free_user", false));
        assertTrue(prefs().getBoolean("set_analytic_color", false));
        assertEquals("0.0", prefs().getString("widget_income", ""));
        assertEquals("USD", database.getISOCode());
        // Startup leaves three rows in table_accounts.
        assertEquals("3", value("SELECT COUNT(*) FROM table_accounts"));
    }
}
