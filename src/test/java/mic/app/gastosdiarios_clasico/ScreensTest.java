/*
 * Each test builds a real activity with Robolectric, writes its data straight into the app's
 * database through Database, taps views with performClick and then idles the main looper so posted
 * work runs before the assertions. setUp runs before every test: it fixes the user country and
 * makes AsyncTask run inline, so one idle is enough for background results. The helpers below make
 * movements and format amounts the same way the screens do, so expected strings match whatever the
 * currency is.
 */
package mic.app.gastosdiarios_clasico;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import mic.app.gastosdiarios_clasico.activities.ActivityGraph;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityUpdateTables;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.graphics.ViewGraphics;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Function;

import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The agenda, calendar, graph and table-update screens, opened the way the app opens them: from
 * the Home buttons of ActivityMain, from their caller's button or with their caller's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    private Function func;
    /**
     * The screens read back the rows written through this object, and the assertions depend on
     * that.
     */
    private Database database;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        func = new Function(app);
        database = new Database(app);
        // Sin consulta del país por Internet; las tareas en segundo plano corren al momento
        func.getSharedPreferences().edit().putString("user_country", "US").apply();
        // This is set before any activity starts, so every task the activities launch runs on the
        // test thread and only the results they post still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ActivityMain startMain() {
        // Without an intent, setup() takes the activity through create, start and resume, so its
        // views exist.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private void idle() {
        // This runs only the tasks due at the current looper time; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void movement(String sign, String amount, String date) {
        // Each movement goes to the first selected account under "Food" at 10:00:00; the tests use
        // "+" for income and "-" for expense.
        database.writeMovement(0, database.getFirstSelectedAccount(), "Food", amount, sign, "", date,
                "10:00:00", "", "", true, false);
    }

    private String money(double amount) {
        // Expected texts are formatted by the app's own Currency, so they match the screen's
        // symbol and separators.
        return new Currency(app).format(amount);
    }

    @Test
    public void agendaShowsTheIncomeExpenseAndBalanceOfADay() {
        // La agenda es PRO: la licencia instalada en el dispositivo la activa
        PackageInfo licence = new PackageInfo();
        licence.packageName = "mic.app.gastosdiarios_licencia";
        licence.versionName = "1.6.14";
        shadowOf(app.getPackageManager()).installPackage(licence);
        ActivityMain activity = startMain();
        // Today's date with its day replaced by "01", e.g. "dd/MM/yyyy" becomes "01/MM/yyyy", so
        // both movements fall on one day of this month.
        String date = "01" + func.getDate().substring(2);
        movement("+", "100", date);
        movement("-", "30", date);

        activity.findViewById(R.id.buttonAgenda).performClick();
        idle();

        ViewGroup agenda = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_AGENDA").requireView();
        ListView list = agenda.findViewById(R.id.listAgenda);
        // The first row of the list is day 01, as the title check confirms.
        View day = list.getChildAt(0);
        assertTrue(text(day, R.id.textTitle).startsWith("01"));
        assertEquals(money(100), text(day, R.id.textIncome));
        assertEquals(money(30), text(day, R.id.textExpense));
        // The balance of the day is 100 - 30 = 70.
        assertEquals(money(70), text(day, R.id.textBalance));
        // Los totales del mes, debajo de la lista
        View totals = agenda.getChildAt(agenda.indexOfChild(list) + 1);
        // The totals view is the sibling right after the list; the month holds only these two
        // movements, so its balance is also 70.
        assertEquals(money(70), text(totals, R.id.textBalance));
    }

    @Test
    public void calendarReturnsThePickedDateToAddRecord() {
        ActivityMain activity = startMain();
        activity.findViewById(R.id.buttonAddExpenses).performClick();
        idle();
        TextView spinnerDate = activity.findViewById(R.id.spinnerDate);

        spinnerDate.performClick();
        idle();
        View calendar = calendar(activity).requireView();
        ((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(2024, 1, 29);
        calendar.findViewById(R.id.buttonYes).performClick();
        idle();
        assertEquals("29/02/2024", spinnerDate.getText().toString());

        // Cancelar devuelve "" y la fecha elegida se queda
        spinnerDate.performClick();
        idle();
        // The dialog is looked up again because the first one was dismissed by buttonYes.
        calendar(activity).requireView().findViewById(R.id.buttonNo).performClick();
        idle();
        assertEquals("29/02/2024", spinnerDate.getText().toString());
    }

    private static DialogFragment calendar(ActivityMain activity) {
        // This returns null while the calendar dialog is not shown, and requireView on the
        // caller's side would then throw.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CALENDAR");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphDrawsTheReportByDate() {
        ActivityMain activity = startMain();
        // An income of 100 dated today gives the report by date a bar to draw.
        movement("+", "100", func.getDate());
        activity.findViewById(R.id.buttonReportsByDate).performClick();
        idle();

        activity.findViewById(R.id.buttonGraph).performClick();
        // The started activity is only recorded, so the test builds ActivityGraph itself from that
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGraph.class.getName(), intent.getComponent().getClassName());
        ActivityGraph graph = Robolectric.buildActivity(ActivityGraph.class, intent).setup().get();

        // The graph view is the activity's content view, the only child of android.R.id.content.
        View view = ((ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof ViewGraphics);
        // A fixed size gives the view non-zero bounds, so drawing produces pixels.
        int w = 720, h = 1280;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // La barra del ingreso está dibujada con su color
        int green = app.getResources().getColor(R.color.green_600);
        int count = 0;
        // Every 4th pixel in each direction is sampled, which is 180 x 320 = 57,600 points; more
        // than 20 exact matches means a visible bar.
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                if (bitmap.getPixel(x, y) == green) count++;
            }
        }
        assertTrue("income bar pixels: " + count, count > 20);
    }

    @Test
    public void updateTablesRenumbersTheWeeksAndOpensMain() {
        // Currencies and accounts come first, because movement() writes to the first selected
        // account.
        database.createCurrencies();
        database.createAccounts(false);
        movement("-", "10", "15/03/2024");
        // Week 99 is wrong for every row, so the assertion can pass only if ActivityUpdateTables
        // recomputes the weeks.
        database.getWritableDatabase().execSQL("UPDATE table_movements SET week=99");

        ActivityUpdateTables activity = Robolectric.buildActivity(ActivityUpdateTables.class,
                new Intent(app, ActivityUpdateTables.class)).setup().get();
        idle();

        // The expected week comes from the same Function method, and longForQuery reads the first
        // column of the single row.
        assertEquals(func.getWeekNumber("15/03/2024"), DatabaseUtils.longForQuery(
                database.getWritableDatabase(), "SELECT week FROM table_movements", null));
        assertEquals(ActivityMain.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The activity finishes itself after starting ActivityMain, so it does not stay in the
        // back stack.
        assertTrue(activity.isFinishing());
    }
}
