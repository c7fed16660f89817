/*
 * Robolectric tests that build the app's list adapters inside a running Activity and check what
 * their rows show and what taps deliver. Before each test a fresh Database is opened with
 * currencies created and USD set, and it is closed afterwards. show attaches a view and drains the
 * main looper so layout has run before any child is read. tap sends a down/up touch pair to a
 * laid-out RecyclerView row. Each test writes its own rows, builds the adapter the way the named
 * screen does, then asserts on text, colour, span layout, click delivery or list changes.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.Section;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adapters as their screens build and read them: the movement list (FragmentMovementList,
 * MenuRecords), the icon gallery (ActivityEditCategories, FragmentAccounts) and the account pick
 * list (FragmentHome). Views live in an Activity so that layout and taps run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Rebuilt for every test; show replaces its content view, so only one adapter's views are on
     * screen at a time.
     */
    private Activity activity;
    private Database database;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so setContentView and
        // layout behave as on a visible screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        database = new Database(activity);
        // Currencies must exist before setISOCode picks one; the amounts below are then expected
        // with the "$" symbol.
        database.createCurrencies();
        database.setISOCode("USD");
    }

    @After
    public void tearDown() {
        // Closes the connection opened in setUp, so each test starts from its own Database
        // instance.
        database.close();
    }

    private void show(View view) {
        activity.setContentView(view);
        // Runs pending layout and posted work; without it the list has no children yet and
        // getChildAt returns null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Toque real (bajar y subir el dedo) en el centro de la fila de la posición dada
    private void tap(RecyclerView recyclerView, int position) {
        // findViewByPosition returns null for a position that is not laid out, so only rows that
        // fit on screen can be tapped this way.
        View row = recyclerView.getLayoutManager().findViewByPosition(position);
        // The centre is computed in the RecyclerView's own coordinates, which is what
        // dispatchTouchEvent on that view expects.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart read as a tap, not a scroll or long press;
        // idle then lets posted click callbacks run.
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void movementRowShowsAmountColouredBySignAndClickLeavesCursorOnThatRow() {
        // Formato que guarda FragmentCurrencyFormat: "1,234.50" con el símbolo a la izquierda
        activity.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putInt("currency_format", 0).putInt("decimals_number", 2)
                .putBoolean("symbol_visible", true).putBoolean("iso_code_visible", false)
                .putInt("currency_gravity", 0).commit();
        // An income of 1234.5 and an expense of 20 on Cash; the "+" and "-" signs decide the text
        // colour checked below.
        database.writeMovement(0, "Cash", "Salary", "1234.5", "+", "", "05/03/2024", "10:00:00", "", "", true, false);
        database.writeMovement(0, "Cash", "Food", "20", "-", "", "06/03/2024", "11:00:00", "", "", true, false);

        // Igual que FragmentMovementList.onCreateView
        Cursor cursor = database.getCursor("SELECT * FROM TABLE_MOVEMENTS");
        // The adapter reads rows from this cursor and moves it while binding; the test still owns
        // the cursor and closes it at the end.
        AdapterList adapter = new AdapterList(activity, cursor, database, new Function(activity),
                new Currency(activity), 1, true);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        // One-element arrays act as holders the lambda can write to, since captured locals must be
        // effectively final.
        long[] clickedId = new long[1];
        String[] categoryAtClick = new String[1];
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            clickedId[0] = id;
            // MenuRecords lee la fila actual del cursor del adaptador
            Cursor current = adapter.getCursor();
            // Reads whatever row the adapter's cursor is on at click time; the assertion below
            // proves the click moved it to the tapped row.
            categoryAtClick[0] = database.getString(current, "category");
        });
        show(listView);
        Theme theme = new Theme(activity, null);
        // Checks that the two colours differ, so the colour assertions below can tell income from
        // expense.
        assertNotEquals(theme.getIncomeTextColor(), theme.getExpenseTextColor());
        TextView income = listView.getChildAt(0).findViewById(R.id.textAmount);
        TextView expense = listView.getChildAt(1).findViewById(R.id.textAmount);
        // With format 0, 2 decimals, the symbol on the left and the ISO code hidden, 1234.5
        // becomes "$ 1,234.50" and 20 becomes "$ 20.00".
        assertEquals("$ 1,234.50", income.getText().toString());
        assertEquals("$ 20.00", expense.getText().toString());
        assertEquals(theme.getIncomeTextColor(), income.getCurrentTextColor());
        assertEquals(theme.getExpenseTextColor(), expense.getCurrentTextColor());

        // Tras dibujar, el cursor quedó en la última fila; el clic en la primera lo devuelve a ella
        cursor.moveToFirst();
        long firstId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // Leaves the cursor on the Food row, as drawing does; after the click on position 0,
        // reading "Salary" shows the cursor was moved back.
        cursor.moveToLast();
        assertTrue(shadowOf(listView).performItemClick(0));
        assertEquals(firstId, clickedId[0]);
        assertEquals("Salary", categoryAtClick[0]);
        cursor.close();
    }

    /**
     * Builds count icons named prefix plus index, e.g. "a0", "a1", "a2", alternating between two
     * drawables.
     */
    private List<ModelIcon> icons(String prefix, int count) {
        List<ModelIcon> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new ModelIcon(prefix + i, i % 2 == 0 ? R.drawable.acc_cards : R.drawable.option_gallery));
        }
        return list;
    }

    @Test
    public void galleryHeadersSpanTheRowAndTapsGiveTheIconOfTheirSection() {
        // Paquete comprado de 3 iconos y paquete gratis de 7 al final: posiciones
        // 0 cabecera A, 1-3 iconos A, 4 cabecera B, 5-11 iconos B
        List<Section> sections = new ArrayList<>();
        sections.add(new Section("Pack A", icons("a", 3)));
        sections.add(new Section("Free", icons("b", 7)));

        // Igual que ActivityEditCategories.showGalleryIcons
        RecyclerView recyclerView = new RecyclerView(activity);
        // 5 columns per row: a header must take all 5 spans, and an icon takes 1.
        GridLayoutManager manager = new GridLayoutManager(activity, 5);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        AdapterGallerySectioned adapter = new AdapterGallerySectioned(activity, sections, recyclerView);
        recyclerView.setAdapter(adapter);
        List<String> picked = new ArrayList<>();
        // The listener calls getItem with no header check, so header taps must be filtered before
        // they reach it.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, view) ->
                picked.add(adapter.getItem(position).getName()));
        show(recyclerView);

        // 2 headers plus 3 and 7 icons gives 12 positions.
        assertEquals(12, adapter.getItemCount());
        assertEquals(5, manager.getSpanSizeLookup().getSpanSize(4));
        assertEquals(1, manager.getSpanSizeLookup().getSpanSize(5));
        // La cabecera B abre su propia fila a todo el ancho
        View headerB = manager.findViewByPosition(4);
        // Full width and starting below the row that holds "a2" means header B does not share a
        // row with section A's icons.
        assertEquals(recyclerView.getWidth(), headerB.getWidth());
        assertTrue(headerB.getTop() >= manager.findViewByPosition(3).getBottom());

        // getItem maps flat positions past the headers: position 3 is A's index 2, position 5
        // skips header 4 to give "b0", and position 11 gives "b6".
        assertEquals("a2", adapter.getItem(3).getName());
        assertEquals("b0", adapter.getItem(5).getName());
        assertEquals("b6", adapter.getItem(11).getName());

        // Los llamadores no comprueban getItem: tocar una cabecera no debe llegar al listener
        tap(recyclerView, 0);
        tap(recyclerView, 4);
        tap(recyclerView, 1);
        tap(recyclerView, 7);
        // The header taps at 0 and 4 add nothing; position 1 gives "a0" and position 7 gives "b2"
        // (7 - 5 = 2).
        assertEquals(Arrays.asList("a0", "b2"), picked);
    }

    @Test
    public void accountListShowsChangesMadeToTheCallersList() {
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        // Both accounts are written unselected (last argument false), so no check mark should show
        // at first.
        database.writeAccount(0, "Wallet", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);

        // Igual que FragmentHome.dialogMultiSelection: el clic cambia el modelo de la lista propia
        List<ModelAccounts> accountData = database.getListRowAccounts(false, false);
        AdapterListAccounts adapter = new AdapterListAccounts(activity, false, accountData);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        show(listView);
        int count = accountData.size();
        int bank = 0;
        while (!accountData.get(bank).getAccount().equals("Bank")) bank++;
        assertEquals(View.GONE, listView.getChildAt(bank).findViewById(R.id.imageCheck).getVisibility());

        // Changing the model and notifying the adapter is enough to show the check mark; this
        // holds only because the adapter reads the caller's list.
        accountData.get(bank).setSelected(true);
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, listView.getChildAt(bank).findViewById(R.id.imageCheck).getVisibility());

        // After removing Bank, both the adapter count and the child count drop by one, and the row
        // at Bank's old index now shows the next account.
        accountData.remove(bank);
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count - 1, adapter.getCount());
        assertEquals(count - 1, listView.getChildCount());
        TextView name = listView.getChildAt(bank).findViewById(R.id.textTitle);
        assertEquals(accountData.get(bank).getAccount(), name.getText().toString());
    }
}
