/*
 * Exercises the form for adding expenses and incomes, the movement list with its filters and row
 * menu, stored photos, camera and gallery attachments, and the calculator. Rows are seeded with
 * record() or Database.writeMovement and then read back either from the screen or through
 * rows(sql). Camera and gallery tests depend on deviceWithCameraAndGallery(), which fakes a camera
 * app, grants permissions and registers Gallery as the media provider; shoot() then plays the
 * camera's part. The static helpers screenPro, list, pick and total are also used by HomeJobsTest,
 * and total() waits for the background sums before reading the balance.
 */
package mic.app.gastosdiarios_clasico.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.activities.ActivityShowPhotos;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Function;

import static mic.app.gastosdiarios_clasico.AppDriver.click;
import static mic.app.gastosdiarios_clasico.AppDriver.context;
import static mic.app.gastosdiarios_clasico.AppDriver.holdLicence;
import static mic.app.gastosdiarios_clasico.AppDriver.idle;
import static mic.app.gastosdiarios_clasico.AppDriver.latestDialog;
import static mic.app.gastosdiarios_clasico.AppDriver.next;
import static mic.app.gastosdiarios_clasico.AppDriver.openHome;
import static mic.app.gastosdiarios_clasico.AppDriver.rows;
import static mic.app.gastosdiarios_clasico.AppDriver.str;
import static mic.app.gastosdiarios_clasico.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording movements, the movement list, the row menu, photos and the calculator. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class RecordsJobsTest {

    /**
     * Positions in the row menu of the movement list, picked by index through pick(list, int).
     */
    private static final int MENU_EDIT = 0, MENU_DELETE = 1, MENU_COPY = 2, MENU_IMAGES = 3;

    private Database database;
    private Function func;
    private Currency currency;
    private String today;

    @Before
    public void setUp() {
        database = new Database(context());
        func = new Function(context());
        currency = new Currency(context());
        today = func.getDate();
    }

    // ---- añadir gasto e ingreso

    @Test
    public void addExpenseWithEveryPicker() {
        // The licence and PRO screen are needed so the account spinner opens a real choice.
        holdLicence();
        ActivityMain home = openHome();
        screenPro(home);
        click(home, R.id.buttonAddExpenses);

        // Sin monto: aviso y nada guardado
        click(home, R.id.buttonSave);
        assertEquals(str(R.string.message_attention_01), text(latestDialog(), R.id.textLine1));

        // Cuenta sin categorías: se ofrecen, se crean y se elige una
        click(home, R.id.spinnerAccount);
        pick(list(latestDialog()), "Credit card");
        // Credit card has no categories. The first category click offers to create them, OK does
        // so, and the second click lists them.
        click(home, R.id.spinnerCategory);
        click(latestDialog(), R.id.buttonOk);
        click(home, R.id.spinnerCategory);
        pick(list(latestDialog()), "Coffee");

        // Calculadora, fecha y hora
        click(home, R.id.imageCalculator);
        Dialog calculator = dialogFragment(home, "DIALOG_FRAGMENT_CALCULATOR");
        // 1, 2, +, 3 gives 12 + 3 = 15, and Yes copies the result into the amount.
        tap(calculator, R.id.button1, R.id.button2, R.id.buttonAdd, R.id.button3, R.id.buttonYes);
        assertEquals("15", text(home, R.id.editAmount));

        click(home, R.id.spinnerDate);
        Dialog calendar = dialogFragment(home, "DIALOG_FRAGMENT_CALENDAR");
        ((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
        click(calendar, R.id.buttonYes);
        assertEquals(func.getDateToDisplay("05/03/2024"), text(home, R.id.spinnerDate));

        click(home, R.id.spinnerTime);
        TimePicker time = latestDialog().findViewById(R.id.timePicker);
        time.setHour(9);
        time.setMinute(30);
        click(latestDialog(), R.id.buttonOk);

        type(home, R.id.editDetail, "Coffee with Ana");
        click(home, R.id.buttonSave);

        assertEquals(str(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // The saved row stores the date as dd/MM/yyyy, the time as 09:30:00 and confirmed as 1.
        assertEquals("Credit card|Coffee|15|-|Coffee with Ana|05/03/2024|09:30:00|1",
                rows("SELECT account, category, amount, sign, detail, date, time, confirmed FROM table_movements"));
        // El formulario queda listo para el siguiente
        assertEquals("", text(home, R.id.editAmount));
        assertEquals(str(R.string.spinner_category), text(home, R.id.spinnerCategory));
    }

    @Test
    public void addTwoIncomes() {
        ActivityMain home = openHome();
        click(home, R.id.buttonAddIncome);
        assertEquals(str(R.string.add_income), text(home, R.id.text01));

        // Sin categoría: aviso de ingreso
        type(home, R.id.editAmount, "1200.50");
        click(home, R.id.buttonSave);
        // An amount with no category gets the income warning, not the expense one.
        assertEquals(str(R.string.message_attention_11), text(latestDialog(), R.id.textLine1));

        addIncome(home, "1200.50", "March salary");
        addIncome(home, "300", "Bonus");

        // "1200.50" is stored as "1200.5". Both rows go to Cash with today's date, in insertion
        // order.
        assertEquals("Cash|Sales|1200.5|+|March salary|" + today + "\nCash|Sales|300|+|Bonus|" + today,
                rows("SELECT account, category, amount, sign, detail, date FROM table_movements ORDER BY _id"));
    }

    /**
     * Picks the Sales category by its string resource, then fills amount and detail and saves.
     */
    private void addIncome(ActivityMain home, String amount, String detail) {
        click(home, R.id.spinnerCategory);
        pick(list(latestDialog()), str(R.string.sales));
        type(home, R.id.editAmount, amount);
        type(home, R.id.editDetail, detail);
        click(home, R.id.buttonSave);
    }

    // ---- lista de movimientos

    @Test
    public void listFilterSearchSortAndTotal() {
        // Cash rows span March and April 2024 and June 2023. The Savings row must never appear,
        // because the list shows Cash only.
        record("Cash", "Food", "40", "-", "Lunch with Ana", "10/03/2024", "12:00:00");
        record("Cash", "Sales", "150", "+", "Invoice 7", "15/03/2024", "09:00:00");
        record("Cash", "Transport", "10", "-", "Bus", "20/03/2024", "08:00:00");
        record("Cash", "Food", "25", "-", "Dinner", "05/04/2024", "21:00:00");
        record("Cash", "Sales", "500", "+", "Invoice 1", "10/06/2023", "10:00:00");
        record("Savings", "Sales", "999", "+", "Invoice of another account", "12/03/2024", "10:00:00");

        ActivityMain home = openHome();
        click(home, R.id.buttonMovementList);
        ListView movements = home.findViewById(R.id.listMovements);

        click(home, R.id.spinnerMonth);
        pick(list(latestDialog()), "March");
        click(home, R.id.spinnerYear);
        pick(list(latestDialog()), "2024");
        assertEquals("[Lunch with Ana, Invoice 7, Bus]", details(movements).toString());
        // March 2024: 150 in − 40 − 10 out = 100.
        assertEquals(money(100), total(home));

        // Sin ingresos quedan los gastos; luego una categoría
        click(home, R.id.imageIncome);
        // With incomes hidden, the total is the sum of the shown expenses: 40 + 10 = 50.
        assertEquals("[Lunch with Ana, Bus]", details(movements).toString());
        assertEquals(money(50), total(home));
        click(home, R.id.spinnerCategories);
        pick(list(latestDialog()), "Food");
        assertEquals("[Lunch with Ana]", details(movements).toString());
        assertEquals(money(40), total(home));

        // Ambos signos, orden descendente, todo el año
        click(home, R.id.imageIncome);
        click(home, R.id.imageOrder);
        click(home, R.id.spinnerMonth);
        pick(list(latestDialog()), str(R.string.all));
        // Incomes back on, descending order, all of 2024: April's Dinner first. Total 150 − 40 −
        // 10 − 25 = 75.
        assertEquals("[Dinner, Bus, Invoice 7, Lunch with Ana]", details(movements).toString());
        assertEquals(money(75), total(home));

        // Búsqueda en el detalle, todos los años
        click(home, R.id.spinnerYear);
        pick(list(latestDialog()), str(R.string.all));
        click(home, R.id.imageSearch);
        // Opening the search with nothing typed shows an empty list.
        assertEquals("[]", details(movements).toString());
        type(home, R.id.editSearch, "invoice");
        idle();
        // The match ignores case, and Invoice 7 (2024) comes before Invoice 1 (2023) in descending
        // order. Total 150 + 500 = 650.
        assertEquals("[Invoice 7, Invoice 1]", details(movements).toString());
        assertEquals(money(650), total(home));

        // Solo gastos de Food: buscar y cancelar los deja como estaban
        click(home, R.id.imageCancel);
        click(home, R.id.imageIncome);
        click(home, R.id.spinnerCategories);
        pick(list(latestDialog()), "Food");
        click(home, R.id.imageSearch);
        click(home, R.id.imageCancel);
        assertEquals("[Dinner, Lunch with Ana]", details(movements).toString());
        // Food expenses across all years: 40 + 25 = 65.
        assertEquals(money(65), total(home));
    }

    // ---- editar, copiar y borrar desde el menú de la fila

    @Test
    public void editCopyAndDeleteFromTheRowMenu() {
        record("Cash", "Food", "40", "-", "Lunch", today, "12:00:00");
        record("Cash", "Sales", "150", "+", "Invoice", today, "13:00:00");
        String transfer = str(R.string.transfer);
        // A transfer is two movements flagged in the last argument, one per account. Only the Cash
        // half shows in the list.
        database.writeMovement(0, "Cash", transfer, "25", "-", "To savings", today, "14:00:00", "", "", true, true);
        database.writeMovement(0, "Savings", transfer, "25", "+", "To savings", today, "14:00:00", "", "", true, true);

        ActivityMain home = openHome();
        click(home, R.id.buttonMovementList);
        ListView movements = home.findViewById(R.id.listMovements);
        assertEquals("[Lunch, Invoice, To savings]", details(movements).toString());

        // Editar: sin monto se avisa, luego se guarda
        Activity edit = menu(home, movements, 0, MENU_EDIT);
        assertEquals("40", text(edit, R.id.editAmount));
        type(edit, R.id.editAmount, "");
        click(edit, R.id.buttonSave);
        assertEquals(str(R.string.message_attention_01), text(latestDialog(), R.id.textLine1));
        type(edit, R.id.editAmount, "45");
        type(edit, R.id.editDetail, "Lunch and dessert");
        click(edit, R.id.buttonSave);
        assertEquals(str(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // A successful save shows the toast and finishes the edit screen.
        assertTrue(edit.isFinishing());
        assertEquals("45|Lunch and dessert", rows("SELECT amount, detail FROM table_movements WHERE category='Food'"));

        // Copiar: un registro nuevo, el original sigue igual
        Activity copy = menu(home, movements, 1, MENU_COPY);
        assertEquals(str(R.string.copy), text(copy, R.id.textTitle));
        type(copy, R.id.editDetail, "Invoice again");
        click(copy, R.id.buttonSave);
        // Copying adds a new row with the same amount and sign and leaves the original untouched.
        assertEquals("150|+|Invoice\n150|+|Invoice again",
                rows("SELECT amount, sign, detail FROM table_movements WHERE category='Sales' ORDER BY _id"));

        // Una transferencia no se copia; al editarla cambian sus dos partes
        menu(home, movements, 2, MENU_COPY);
        assertEquals(str(R.string.message_transfer_03), text(latestDialog(), R.id.textLine1));
        Activity editTransfer = menu(home, movements, 2, MENU_EDIT);
        click(editTransfer, R.id.spinnerCategory);
        assertEquals(str(R.string.message_transfer_01), text(latestDialog(), R.id.textLine1));
        type(editTransfer, R.id.editAmount, "30");
        click(editTransfer, R.id.buttonSave);
        // Editing one half of a transfer changes the amount on both rows and keeps their accounts
        // and signs.
        assertEquals("Cash|30|-\nSavings|30|+", rows("SELECT account, amount, sign FROM table_movements WHERE transfer=1 ORDER BY _id"));

        // Borrar la primera fila solo la borra a ella; borrar la transferencia quita sus dos partes
        menu(home, movements, 0, MENU_DELETE);
        click(latestDialog(), R.id.buttonOk);
        // One idle pass lets the list refresh after the delete before its rows are read.
        idle(1);
        // Only the Lunch row is gone, and the transfer's two halves remain.
        assertEquals("Invoice\nTo savings\nTo savings\nInvoice again", rows("SELECT detail FROM table_movements ORDER BY _id"));
        assertEquals("[Invoice, Invoice again, To savings]", details(movements).toString());
        menu(home, movements, 2, MENU_DELETE);
        click(latestDialog(), R.id.buttonOk);
        idle(1);
        // Deleting the transfer row removes both halves. The remaining total is 150 + 150 = 300.
        assertEquals("Invoice\nInvoice again", rows("SELECT detail FROM table_movements ORDER BY _id"));
        assertEquals("[Invoice, Invoice again]", details(movements).toString());
        assertEquals(money(300), total(home));
    }

    // ---- ver las fotos de un registro

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showTheRecordPhotos() throws IOException {
        File images = new File(Environment.getExternalStorageDirectory(), "/" + str(R.string.app_folder) + "/images");
        images.mkdirs();
        jpg(new File(images, "20240301_100000.jpg"));
        // The picture field lists file names separated by ";". The first file exists in the app's
        // images folder, the second does not.
        record("Cash", "Food", "40", "-", "Lunch", today, "12:00:00", "20240301_100000.jpg;gone.jpg");
        record("Cash", "Food", "15", "-", "Snack", today, "16:00:00", "");

        ActivityMain home = openHome();
        click(home, R.id.buttonMovementList);
        ListView movements = home.findViewById(R.id.listMovements);

        Activity photos = menu(home, movements, 0, MENU_IMAGES);
        assertTrue(photos instanceof ActivityShowPhotos);
        ListView listPhotos = photos.findViewById(R.id.listPhotos);
        assertEquals(2, listPhotos.getCount());
        ImageView found = (ImageView) listPhotos.getAdapter().getView(0, null, listPhotos);
        ImageView missing = (ImageView) listPhotos.getAdapter().getView(1, null, listPhotos);
        // A file that exists is shown from its bitmap; a name with no file falls back to the
        // image_not_found drawable.
        assertNotEquals(R.drawable.image_not_found, shadowOf(found.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.image_not_found, shadowOf(missing.getDrawable()).getCreatedFromResId());

        // Sin fotos: un aviso
        menu(home, movements, 1, MENU_IMAGES);
        // A record with an empty picture field gets an information message instead of the viewer.
        assertEquals(str(R.string.message_information_17), text(latestDialog(), R.id.textLine1));
    }

    // ---- fotos de la cámara y de la galería (PRO)

    public static class Gallery extends ContentProvider {
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA});
            if (picture != null) cursor.addRow(new Object[]{picture.getName(), picture.getPath()});
            return cursor;
        }

        /** The media scan asked for before the camera intent goes out: the file keeps its Uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return picture.delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void attachPhotosFromCameraAndGallery() throws Exception {
        holdLicence();
        deviceWithCameraAndGallery();
        ActivityMain home = openHome();
        click(home, R.id.buttonAddExpenses);
        ShadowActivity shadow = shadowOf(home);

        // Cámara: la app de cámara escribe la foto donde se le pide
        File shot = shoot(home);

        // Galería, un momento después: elige una imagen del dispositivo
        Thread.sleep(1000);
        click(home, R.id.buttonGallery);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        Gallery.picture = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        jpg(Gallery.picture);
        // The content Uri's id is not checked: the provider answers any query with the current
        // picture.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // Two attachments fill the first two thumbnails and leave the third hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.imagePhoto01).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.imagePhoto02).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.imagePhoto03).getVisibility());

        click(home, R.id.spinnerCategory);
        pick(list(latestDialog()), "Travel");
        type(home, R.id.editAmount, "80");
        click(home, R.id.buttonSave);

        // The picture column holds the camera file name first and then the gallery copy, both
        // inside the app's images folder.
        String[] names = rows("SELECT picture FROM table_movements").split(";");
        assertEquals(shot.getName(), names[0]);
        File images = new File(Environment.getExternalStorageDirectory(), "/" + str(R.string.app_folder) + "/images");
        assertTrue(new File(images, names[0]).exists());
        assertTrue(new File(images, names[1]).exists());
        assertNotEquals(names[0], names[1]);
        // After saving, the gallery original is deleted through the provider, and the photo strip
        // is hidden again.
        assertFalse(Gallery.picture.exists());
        assertEquals(View.GONE, home.findViewById(R.id.layoutPhotos).getVisibility());

        // Una imagen que el proveedor ya no tiene: el registro se guarda igual
        Gallery.picture = null;
        click(home, R.id.buttonGallery);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
        click(home, R.id.spinnerCategory);
        pick(list(latestDialog()), "Travel");
        type(home, R.id.editAmount, "20");
        click(home, R.id.buttonSave);
        // With no provider row, the gallery pick adds nothing, yet the record still saves.
        assertEquals("80\n20", rows("SELECT amount FROM table_movements ORDER BY _id"));
    }

    private void deviceWithCameraAndGallery() {
        // The camera feature flag and a resolvable capture intent let the camera button start a
        // camera activity.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Both permissions are granted up front so no permission prompt interrupts the tests. The
        // denied-camera test overrides CAMERA afterwards.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    // ---- calculadora

    @Test
    public void calculatorResultGoesToTheAmount() {
        ActivityMain home = openHome();
        click(home, R.id.buttonAddExpenses);
        type(home, R.id.editAmount, "12");

        click(home, R.id.imageCalculator);
        Dialog calculator = dialogFragment(home, "DIALOG_FRAGMENT_CALCULATOR");
        // The calculator opens with the current amount, 12.
        assertEquals("12", text(calculator, R.id.textResult));
        tap(calculator, R.id.buttonMultiply, R.id.button3, R.id.buttonResult);
        assertEquals("36", text(calculator, R.id.textResult));
        tap(calculator, R.id.buttonDivide, R.id.button8, R.id.buttonDeduct);
        // Pressing an operator first evaluates the pending one, 36 ÷ 8 = 4.5, then appends the new
        // operator.
        assertEquals("4.5-", text(calculator, R.id.textResult));
        tap(calculator, R.id.button1, R.id.buttonPoint, R.id.button2, R.id.buttonYes);
        // 4.5 − 1.2 = 3.3 is written back to the amount on Yes.
        assertEquals("3.3", text(home, R.id.editAmount));

        // No: el monto queda como estaba
        click(home, R.id.imageCalculator);
        calculator = dialogFragment(home, "DIALOG_FRAGMENT_CALCULATOR");
        tap(calculator, R.id.buttonClear, R.id.button9, R.id.button5, R.id.imageDelete, R.id.buttonSign);
        // Clear, 9, 5, backspace leaves 9, and the sign key makes it −9.
        assertEquals("-9", text(calculator, R.id.textResult));
        click(calculator, R.id.buttonNo);
        assertEquals("3.3", text(home, R.id.editAmount));
    }

    @Test
    public void calculatorWithSignsEditsAndPoints() {
        ActivityMain home = openHome();
        click(home, R.id.buttonAddExpenses);
        type(home, R.id.editAmount, "12");
        click(home, R.id.imageCalculator);
        Dialog calculator = dialogFragment(home, "DIALOG_FRAGMENT_CALCULATOR");

        // Igual sin operador deja el número
        tap(calculator, R.id.buttonResult);
        assertEquals("12", text(calculator, R.id.textResult));
        // Signo y resta: -5 - 3
        tap(calculator, R.id.buttonClear, R.id.button5, R.id.buttonSign, R.id.buttonDeduct, R.id.button3, R.id.buttonResult);
        assertEquals("-8", text(calculator, R.id.textResult));
        // Operador borrado y cambiado por otro: 9 - 2
        tap(calculator, R.id.buttonClear, R.id.button9, R.id.buttonMultiply, R.id.imageDelete, R.id.buttonDeduct, R.id.button2, R.id.buttonResult);
        assertEquals("7", text(calculator, R.id.textResult));
        // Signo con una resta pendiente: -(5 - 3); un solo punto por número
        tap(calculator, R.id.buttonClear, R.id.button5, R.id.buttonDeduct, R.id.button3, R.id.buttonSign);
        assertEquals("-2", text(calculator, R.id.textResult));
        // −2 + 1.5 = −0.5; the second point press is ignored.
        tap(calculator, R.id.buttonAdd, R.id.button1, R.id.buttonPoint, R.id.buttonPoint, R.id.button5, R.id.buttonYes);
        assertEquals("-0.5", text(home, R.id.editAmount));
    }

    @Test
    public void calculatorAndCalendarOpenWhenTheProcessDies() {
        ActivityMain home = openHome();
        click(home, R.id.buttonAddExpenses);
        click(home, R.id.imageCalculator);
        click(home, R.id.spinnerDate);
        Bundle state = new Bundle();
        // Saves state while both dialog fragments are open, as happens before the process is
        // killed.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, state);

        // El sistema rehace la actividad y sus fragmentos sin newInstance(): calculadora y calendario se cierran
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class, home.getIntent()).setup(state).get();
        idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CALCULATOR"));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CALENDAR"));
    }

    // ---- Reglas en las que se apoyan

    @Test
    public void saveRefusesZeroAndNonNumericAmounts() {
        ActivityMain home = openHome();
        click(home, R.id.buttonAddExpenses);
        click(home, R.id.spinnerCategory);
        pick(list(latestDialog()), "Food");

        type(home, R.id.editAmount, "0");
        click(home, R.id.buttonSave);
        assertEquals(str(R.string.message_attention_01), text(latestDialog(), R.id.textLine1));
        // A zero amount brings only the first warning line. A malformed number like "1..2" also
        // shows a second line, and no row is written in either case.
        assertEquals(View.GONE, latestDialog().findViewById(R.id.textLine2).getVisibility());
        type(home, R.id.editAmount, "1..2");
        click(home, R.id.buttonSave);
        assertEquals(str(R.string.message_attention_46), text(latestDialog(), R.id.textLine2));
        assertEquals("", rows("SELECT * FROM table_movements"));
    }

    @Test
    public void withoutLicenceAccountAndPhotosAskForIt() {
        // The camera feature is set so the camera button offers itself even without a licence.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ActivityMain home = openHome();
        screenPro(home);
        click(home, R.id.buttonAddExpenses);
        for (int id : new int[]{R.id.spinnerAccount, R.id.buttonCamera, R.id.buttonGallery}) {
            // Captured first so the check proves a new dialog opened for each control.
            Dialog before = latestDialog();
            click(home, id);
            assertNotEquals(before, latestDialog());
            assertNotNull(latestDialog().findViewById(R.id.textBenefits));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void atMostThreePhotosAndAThumbnailCanBeDeleted() throws Exception {
        holdLicence();
        deviceWithCameraAndGallery();
        ActivityMain home = openHome();
        click(home, R.id.buttonAddExpenses);
        List<File> shots = new ArrayList<>();
        // Three shots fill the three thumbnail slots. A fourth camera tap is refused with the
        // "maximum photos" message.
        for (int i = 0; i < 3; i++) shots.add(shoot(home));

        click(home, R.id.buttonCamera);
        assertEquals(str(R.string.message_information_16), text(latestDialog(), R.id.textLine1));

        click(home, R.id.imagePhoto02);
        assertEquals(shots.get(1).getName(), text(latestDialog(), R.id.textFileName));
        // Deleting the second photo shifts the rest up, so the third slot hides. Only that photo's
        // file is removed.
        click(latestDialog(), R.id.buttonDelete);
        assertEquals(View.GONE, home.findViewById(R.id.imagePhoto03).getVisibility());
        assertFalse(shots.get(1).exists());
        assertTrue(shots.get(2).exists());
    }

    @Test
    public void aDeniedCameraPermissionIsExplained() {
        holdLicence();
        deviceWithCameraAndGallery();
        // Denied here after the grant in deviceWithCameraAndGallery, so the camera tap must
        // request permission.
        shadowOf((Application) context()).denyPermissions(Manifest.permission.CAMERA);
        ActivityMain home = openHome();
        click(home, R.id.buttonAddExpenses);
        click(home, R.id.buttonCamera);

        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Delivers the denial back to the activity, which answers with the camera permission
        // explanation.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(str(R.string.message_permission_camera), text(latestDialog(), R.id.textLine1));
    }

    /**
     * The camera button, answered by the device's camera with a photo written where asked. Names
     * go by the second, and a camera takes longer than that.
     */
    private File shoot(ActivityMain home) throws IOException, InterruptedException {
        // Keeps shots at least a second apart so their second-based names differ.
        Thread.sleep(1000);
        click(home, R.id.buttonCamera);
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        // The photo goes to the path the app put in EXTRA_OUTPUT. The result is then returned with
        // no data Intent, because the file is the result.
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        jpg(shot);
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        return shot;
    }

    // ---- Ayudas

    static void screenPro(ActivityMain home) {
        // Switches Home to the PRO screen by confirming the certificate dialog.
        click(home, R.id.imageCertificate);
        click(latestDialog(), R.id.buttonOk);
    }

    /** Taps a row of the movement list as laid out on screen, then an option of its menu. */
    private Activity menu(ActivityMain home, ListView movements, int position, int option) {
        // Child views exist only for laid-out rows, so the adapter position is shifted by the
        // first visible position to find the on-screen view.
        View row = movements.getChildAt(position - movements.getFirstVisiblePosition());
        movements.performItemClick(row, position, movements.getItemIdAtPosition(position));
        idle();
        pick(list(latestDialog()), option);
        // Returns the activity started by the chosen option, or null when the option only showed a
        // dialog, as with delete or a refused copy.
        Intent started = shadowOf(home).peekNextStartedActivity();
        return started == null ? null : next(home);
    }

    static ListView list(Dialog dialog) {
        return dialog.findViewById(R.id.listView);
    }

    static void pick(ListView list, int position) {
        // Builds a fresh row view from the adapter, so it works even for rows not laid out, then
        // idles so the click's effects run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    static void pick(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Accounts and categories are matched by their names, anything else by String.valueOf.
            // The first match is picked, and no match fails the test.
            String name = item instanceof ModelAccounts ? ((ModelAccounts) item).getAccount()
                    : item instanceof ModelCategories ? ((ModelCategories) item).getCategory() : String.valueOf(item);
            if (name.equals(label)) {
                pick(list, i);
                return;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    private static void tap(Dialog dialog, int... ids) {
        for (int id : ids) click(dialog, id);
    }

    /**
     * Fails if no fragment has the tag or it holds no dialog.
     */
    private static Dialog dialogFragment(ActivityMain home, String tag) {
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog();
    }

    /** The details of the rows the list shows, top to bottom. */
    private static List<String> details(ListView list) {
        // Only laid-out children are read, so rows beyond the screen would be left out. The tall
        // h1400dp screen in @Config gives the test lists room.
        idle(1);
        List<String> details = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            details.add(((TextView) list.getChildAt(i).findViewById(R.id.textDetail)).getText().toString());
        }
        return details;
    }

    /** The total under the list, once the sums queued in the background are shown. */
    static String total(ActivityMain home) {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs the countdown only after every task queued before it. Once the
        // latch opens, the sums have finished, and idle() then lets their results reach the
        // screen.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
        return text(home, R.id.textBalance);
    }

    private String money(double amount) {
        return currency.format(amount);
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void record(String account, String category, String amount, String sign, String detail, String date, String time) {
        record(account, category, amount, sign, detail, date, time, "");
    }

    private void record(String account, String category, String amount, String sign, String detail, String date,
                        String time, String picture) {
        // Every seeded movement uses id 0 and passes true and false in the last two arguments, as
        // for an ordinary movement with no transfer.
        database.writeMovement(0, account, category, amount, sign, detail, date, time, picture, "", true, false);
    }

    private static void jpg(File file) throws IOException {
        // Creates the folders first, then writes an 8×8 JPEG at quality 90: just enough to decode
        // as an image.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
