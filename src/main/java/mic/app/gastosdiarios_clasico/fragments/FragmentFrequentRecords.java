package mic.app.gastosdiarios_clasico.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterFrequentRecords;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Schedules;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Lists the scheduled (automatic) operations and lets the user create, edit, delete, reactivate
 * them and view the movements they created.
 */
public class FragmentFrequentRecords extends Fragment {

    private static final String TAG = "SCHEDULE_RECORDS";
    private static final int TEXT_SMALL = 0;
    /**
     * PERIOD_* values are positions in R.array.frequent_list, because showListFrequents stores the
     * tapped position as period.
     */
    private static final int PERIOD_WEEKLY = 1;
    private static final int PERIOD_MONTHLY = 3;
    private static final int PERIOD_BIMONTHLY = 4;
    private static final int PERIOD_QUARTERLY = 5;
    private static final int PERIOD_BIANNUAL = 6;
    /**
     * OPERATION_* values are positions in the action menu built in showMenuActions.
     */
    private static final int OPERATION_EDIT = 0;
    private static final int OPERATION_DELETE = 1;
    private static final int OPERATION_RECORDS_VIEW = 2;
    private static final int OPERATION_RESET = 3;
    /**
     * SELECTION_* values are the stored values of the "account_selection" preference.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    private Context context;
    private Function func;
    private Schedules schedules;
    private CustomDialog dialog;
    private Database database;
    private SharedPreferences preferences;
    private SetAnalytics analytics;

    private Cursor cursor;
    private AdapterFrequentRecords adapter;

    private TextView textTitle;
    private ImageButton imageIncome;
    private ImageButton imageExpense;
    private Button spinnerFrequent;
    private Button spinnerStartDate;
    private Button spinnerRepeat;
    private LinearLayout layoutEach;
    private Button spinnerEach;
    private EditText editAmount;
    private Button spinnerAccount;
    private Button spinnerCategory;
    private EditText editDetail;

    private String initialDate;
    private String nextDate;
    private String accountName;
    private String code;
    private String sign;
    private boolean isEnabled;
    /**
     * Set by dialogSaved and menuCreatedRecords, and read by getInfoMessage, which decides whether
     * the "maximum reached" text is shown.
     */
    private boolean isMaximum;
    private int period;
    private int repeat;
    private int each;
    /**
     * _id of the operation chosen in the list; 0 while a new operation is being created.
     */
    private int pointer;

    private Theme theme;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for the helpers built in onCreateView and for the dialogs and tasks
        // created later.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_frequent_records, container, false);

        func = new Function(context);
        schedules = new Schedules(context);
        dialog = new CustomDialog(context);
        database = new Database(context);
        preferences = func.getSharedPreferences();

        // Aplicar el tema al layout principal
        theme = new Theme(context, rootView);
        theme.setLayoutMain(R.id.layoutMain);

        // Botón para acceder a la creación de nueva operación a programar
        Button button = theme.setButton(R.id.buttonNewOperation);
        button.setOnClickListener(v -> editOperation(true));

        // The list is ordered by _id. updateAdapterAutomatics runs the same query, so the two must
        // be kept in sync.
        String order = "_id";
        cursor = database.getCursorOrder("table_automatics", "*", order);
        adapter = new AdapterFrequentRecords(context, cursor, database, func);

        // Enlazar el Listview con su adaptador y asignarle el evento 'onItemClick'
        ListView listView = theme.setListView(R.id.listOperations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, row, position, _id) -> showMenuActions(row, position, _id));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // analytics is created here, so it exists before any dialog that calls saveOperation can
        // be opened.
        analytics = new SetAnalytics(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // El cursor del listado se cierra con su vista; onCreateView abre otro
        cursor.close();
    }

    private void dialogListCreatedRecords(String code, String nextDate) {

        // Obtener el cursor con todos los movimientos asociados a la operación programada seleccionada
        Currency currency = new Currency(context);
        // This cursor also backs the list adapter, so it stays open while the dialog is shown. It
        // is closed by the Close button, and the adapter's cursor when the dialog goes.
        Cursor cursor = getCursorMovements(code);

        // Definir el adaptador para listar todos los movimientos creados por la operación programada
        AdapterList adapter = new AdapterList(context, cursor, database, func, currency, TEXT_SMALL, false);

        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_schedule, true);

        // Obtener referencias de los controles y actualizar textos
        TextView textTotal = this.dialog.setTotalText(R.id.textTotal);

        // getTotal rewinds the cursor to its first row after summing, so the adapter starts from
        // the top. An empty cursor gives 0.0.
        double total = getTotal(cursor);
        textTotal.setText(currency.format(total));

        ListView listView = this.dialog.setListViewDialog(R.id.listSchedule);
        listView.setAdapter(adapter);
        // After a change in MenuRecords the total is summed again as above
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                textTotal.setText(currency.format(getTotal(adapter.getCursor())));
            }
        });

        // Botones
        Button buttonDeleteAll = this.dialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = this.dialog.setButtonDialog(R.id.buttonClose);

        // Mostrar mensaje posterior a la programación o reactivación
        boolean emptyCursor = cursor.getCount() == 0;
        TextView textInfo = this.dialog.setTextDialog(R.id.textInfo);
        // The text depends on the isEnabled and isMaximum fields, not on parameters. Both callers
        // (dialogSaved and menuCreatedRecords) set them before this runs.
        String message = getInfoMessage(nextDate, emptyCursor);

        textInfo.setText(message);

        // Activar o desactivar los botones dependiendo de si hay registros o no
        buttonDeleteAll.setEnabled(!emptyCursor);

        // Clic en un item del listado
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // Clic en el elemento del listado.
            // Presenta las opciones de edición/borrado para dicho elemento
            final MenuRecords menu = new MenuRecords(context, adapter);
            menu.setValues(id, "*");
            menu.show(v);
        });

        buttonDeleteAll.setOnClickListener(view -> {
            deleteAllCreatedRecords(code, listView, buttonDeleteAll, textTotal, textInfo);
        });

        buttonClose.setOnClickListener(view -> {
            if (cursor != null)
                cursor.close();
            dialog.dismiss();
        });

        // Cerrar también con atrás o al pulsar fuera, y el cursor que puso 'borrar todos'
        dialog.setOnDismissListener(d -> adapter.getCursor().close());
    }

    private String concatenate(String nextDate, int stringId) {
        return func.getstr(stringId) + "\n" + func.getCompleteDate(nextDate);
    }

    private void delete(View view) {

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.delete);
        view.startAnimation(animation);

        // Ejecutar la eliminación del registro
        new Handler().postDelayed(() -> {
            // Borrado del registro
            database.delete("table_automatics", "_id='" + pointer + "'");
            updateAdapterAutomatics();

            func.toast(R.string.message_toast_02);

        }, func.getAnimationDelay());
    }
    
    /**
     * Removes every movement created under code and deactivates the operation. It then resets the
     * total to 0 and re-queries so the list shows the empty result.
     */
    private void delete(String code, ListView listView, Button buttonDelete, TextView textTotal) {
        database.delete("table_movements", "code='" + code + "'");
        database.operationDeactivate(pointer);

        Currency currency = new Currency(context);
        textTotal.setText(currency.format(0.0));

        Cursor cursor = getCursorMovements(code);
        // changeCursor cierra el cursor anterior
        ((AdapterList) listView.getAdapter()).changeCursor(cursor);

        buttonDelete.setEnabled(false);
        updateAdapterAutomatics();
    }

    private void deleteAllCreatedRecords(String code, ListView listView, Button buttonDelete, TextView textTotal, TextView textInfo) {

        // Definir diálogo Aceptar/Cancelar
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);

        // Obtener controles y desactivar cabecera y pie
        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        // Establecer textos
        textBody.setText(R.string.message_question_16);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(view -> {
            delete(code, listView, buttonDelete, textTotal);
            // delete(...) deactivated the operation, so the info line switches to the inactive
            // text.
            textInfo.setText(R.string.operations_inactive);
            dialog.dismiss();
        });

        // Clic en botón Cancelar
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void deleteOperation(View view) {

        // Definir diálogo Aceptar/Cancelar
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);

        // Obtener controles y desactivar cabecera y pie
        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        // Establecer textos
        textBody.setText(R.string.message_question_05);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(view2 -> {
            delete(view);
            dialog.dismiss();
        });

        // Clic en botón Cancelar
        buttonCancel.setOnClickListener(view2 -> dialog.dismiss());
    }

    private void dialogSaved(String code, String nextDate, int totalRecords, int maximum) {

        TextView textLine1, textLine2;

        // Crear diálogo
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_operation_saved, false);

        // Obtener controles con la ayuda de 'findViewById'
        textLine1 = this.dialog.setTextDialog(R.id.textLine1);
        textLine2 = this.dialog.setTextDialog(R.id.textLine2);
        Button buttonViewRecords = this.dialog.setButtonDialog(R.id.buttonViewRecords);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);

        TextView titleDialog = this.dialog.setTitleDialog(R.id.titleDialog);
        ImageView imageView = dialog.findViewById(R.id.imageView);
        updateTitle(code, titleDialog, imageView);

        // isMaximum is a field, not a local. getInfoMessage reads it when the records list is
        // opened from this dialog, so it must be reset and set here before "view records" can be
        // tapped.
        isMaximum = false;

        // A nonzero maximum caps the count shown and drops the next date; for example, 7 records
        // with maximum 5 shows 5. A maximum of 0 is the "forever" repetition and never caps.
        if (totalRecords > 0) {
            // Ya hay registros creados

            if ((totalRecords >= maximum) && (maximum != 0)) {
                textLine1.setText(getMessage(maximum));
                textLine2.setText(R.string.operations_maximum);
                isMaximum = true;
            } else {
                textLine1.setText(getMessage(totalRecords));
                textLine2.setText(concatenate(nextDate, R.string.operations_next_record));
            }

        } else {
            // No hay registros creados
            buttonViewRecords.setEnabled(false);
            // With no records yet, there is nothing to view, and the text gives the date of the
            // first record.
            textLine1.setText(R.string.operations_saved_not);
            textLine2.setText(concatenate(nextDate, R.string.operations_first_record));
        }

        buttonViewRecords.setOnClickListener(view -> {
            dialog.dismiss();
            dialogListCreatedRecords(code, nextDate);
        });

        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }

    private void editOperation(boolean insert) {

        int _id = 0;

        // Crear diálogo con el layout establecido
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_frequent_record, true);

        // Obtener control del layout del título y fijar su color de fondo
        RelativeLayout layoutTitle = dialog.findViewById(R.id.layoutTitle);
        layoutTitle.setBackgroundResource(theme.getBackgroundColor());

        // Obtener controles del diálogo y realizar inicializaciones
        ImageView imageSwitch = this.dialog.setImageDialog(R.id.imageSwitch);
        textTitle = this.dialog.setTitleDialog(R.id.titleDialog);
        TextView text1 = this.dialog.setTextDialog(R.id.text1);
        TextView text2 = this.dialog.setTextDialog(R.id.text2);
        TextView text3 = this.dialog.setTextDialog(R.id.text3);
        TextView text4 = this.dialog.setTextDialog(R.id.text4);
        TextView text5 = this.dialog.setTextDialog(R.id.text5);
        TextView text6 = this.dialog.setTextDialog(R.id.text6);

        // Botones circulares para gasto/ingreso
        imageIncome = dialog.findViewById(R.id.imageIncome);
        imageExpense = dialog.findViewById(R.id.imageExpense);
        layoutEach = dialog.findViewById(R.id.layoutEach);

        // Botones de selección en forma de 'spinner'
        spinnerFrequent = this.dialog.setSpinnerDialog(R.id.spinnerFrequent);
        spinnerStartDate = this.dialog.setSpinnerDialog(R.id.spinnerStartDate);
        spinnerRepeat = this.dialog.setSpinnerDialog(R.id.spinnerRepeat);
        spinnerEach = this.dialog.setSpinnerDialog(R.id.spinnerEach);
        editAmount = this.dialog.setEditDialog(R.id.editAmount);
        spinnerAccount = this.dialog.setSpinnerDialog(R.id.spinnerAccount);
        spinnerCategory = this.dialog.setSpinnerDialog(R.id.spinnerCategory);
        editDetail = this.dialog.setEditDialog(R.id.editDetail);

        // Obtener los botones
        Button buttonSave = this.dialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        // Según esté activada la función PRO (que muestra el selector de cuentas), se
        // oculta la etiqueta que precede al spinner para la elección de la cuenta
        LinearLayout layoutAccount = dialog.findViewById(R.id.layoutAccount);

        if (!func.isScreenPRO())
            layoutAccount.setVisibility(View.GONE);

        if (insert) {

            // El último id calculado que es el mayor es el de la última operación.
            // Se le suma uno y ya tenemos el id para la siguiente operación a crear.
            _id = database.getLastId("table_automatics") + 1;

            // En el título se muestra el texto 'Programada nº <id>'
            textTitle.setText(func.getstr(R.string.operations_title) + " " + _id);

            // Establecer valores a campos y controles por ser añadido un nuevo registro
            initialDate = func.getDate();

            // Obtener elemento seleccionado en la página de ajustes
            int valueToFind = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);

            // With multiple or all accounts selected, the first selected account is used.
            // Otherwise, including when the preference is missing and the default applies, the
            // previously selected account is used.
            if (valueToFind == SELECTION_MULTIPLE || valueToFind == SELECTION_ALL_ACCOUNTS)
                accountName = database.getFirstSelectedAccount();
            else
                // Elección de una sola cuenta o PRO desactivado, recuperar la cuenta que estuviera
                // seleccionada previamente
                accountName = func.getSelectedAccounts(database);

            // A new operation starts with pointer 0, and saveOperation passes pointer to
            // writeAutomatic as the record id. The id computed above is only shown in the title.
            pointer = 0;
            isEnabled = false;
            sign = "-";
            period = PERIOD_MONTHLY;
            repeat = 0;
            // each is taken from the start date by updateTextEach(initialDate) below.
            code = func.createCode();
            nextDate = "";

            updateTextEach(initialDate);

            spinnerCategory.setText(func.getElementFromResource(0, R.array.categories_expense));

            editAmount.setText("");
            editDetail.setText("");

            spinnerCategory.setText(R.string.spinner_text);

        } else {
            // Este código se ejecuta cuando el registro ya está creado y queremos editarlo

            initialDate = getString("initial_date");
            // Edit mode reads from the current row of the shared list cursor. That cursor must be
            // positioned on the selected operation before this runs.
            accountName = getString("account");
            isEnabled = isEnabled();
            sign = getString("sign");
            period = getInteger("period");
            repeat = getInteger("repeat");
            each = getInteger("each");
            code = getString("code");
            nextDate = getString("next_date");

            editAmount.setText(func.roundDouble(database.getDouble(cursor, "amount")));
            editDetail.setText(getString("detail"));

            textTitle.setText(getString("title"));

            updateTextEach(each);

            spinnerCategory.setText(getString("category"));
        }

        // Color de icono circular según la naturaleza del movimiento
        updateDialog();

        // Fijar textos para los botones 'spinner'
        spinnerFrequent.setText(getTextFrequent(period));
        spinnerRepeat.setText(getTextRepeat(repeat));
        spinnerStartDate.setText(func.getDateToDisplay(initialDate));
        spinnerAccount.setText(accountName);

        // Fijar el icono para el estado inicial del interruptor
        setSwitch(imageSwitch, isEnabled);

        // Clic en switch de estado de la operación.
        imageSwitch.setOnClickListener(view -> {

            // Cambiar el estado y ajustar el interruptor ON/OFF
            isEnabled = !isEnabled;
            setSwitch(imageSwitch, isEnabled);
        });

        // Clic en sentido ingreso
        imageIncome.setOnClickListener(view -> {
            sign = "+";
            // Categories are listed per account and sign, so switching between income and expense
            // resets the category to the placeholder.
            spinnerCategory.setText(R.string.spinner_text);
            updateDialog();
        });

        // Clic en sentido gasto
        imageExpense.setOnClickListener(view -> {
            sign = "-";
            spinnerCategory.setText(R.string.spinner_text);
            updateDialog();
        });

        // Clic en spinner para seleccionar el día de la semana o el día del mes
        spinnerEach.setOnClickListener(view -> {

            // Weekly opens the weekdays list and the month-based periods open the 31-day list. Any
            // other period does nothing, and updateDialog hides this row for those periods.
            switch (period) {
                case PERIOD_WEEKLY:
                    // Mostrar el listado de los días de la semana
                    showListWeeks();
                    break;
                case PERIOD_MONTHLY:
                case PERIOD_BIMONTHLY:
                case PERIOD_QUARTERLY:
                case PERIOD_BIANNUAL:
                    // Mostrar el listado de los días del mes
                    showListDays();
                    break;
            }
        });

        // Clic en spinner para seleccionar la frecuencia
        spinnerFrequent.setOnClickListener(view -> showListFrequents());

        // Clic en spinner para seleccionar la fecha de inicio
        spinnerStartDate.setOnClickListener(view -> showDialogCalendar());

        // Clic en spinner para seleccionar la repetición
        spinnerRepeat.setOnClickListener(view -> showListRepetitions());

        // Clic en spinner para seleccionar la cuenta del movimiento
        spinnerAccount.setOnClickListener(view -> showListAccounts());

        // Clic en spinner para seleccionar la categoría de gasto/ingreso
        spinnerCategory.setOnClickListener(view -> showListCategories());

        buttonSave.setOnClickListener(view -> saveOperation(dialog));

        buttonCancel.setOnClickListener(view1 -> dialog.dismiss());
    }
    
    private Cursor getCursorMovements(String code) {
        String where = "code='" + code + "'";
        // MenuRecords reads these back to list the records again after a change
        preferences.edit().putString("cursor_where", where).putString("cursor_order", "date_idx").apply();
        return database.getCursorWhere("table_movements", "*", where, "date_idx");
    }

    /**
     * 31 entries; index i-1 holds day i.
     */
    private List<String> getDays() {
        String day;
        List<String> newList = new ArrayList<>();

        // Bucle para 31 días
        for (int i = 1; i <= 31; i++) {
            day = func.getstr(R.string.day) + " " + i;
            newList.add(day);
        }

        return newList;
    }

    private int getInteger(String field) {
        return database.getInteger(cursor, field);
    }

    /**
     * Returns the first category for the current account and sign, or the placeholder text when
     * there are none.
     */
    private String getFirstCategory() {

        String category = func.getstr(R.string.spinner_text);

        List<String> list = database.getCategories(accountName, sign);

        if (!list.isEmpty())
            category = list.get(0);
        else
            // No hay categorías, dejar categoría en blanco
            spinnerCategory.setText(R.string.spinner_text);

        return category;
    }

    /**
     * Inactive operations always show the inactive text. Enabled ones show either the maximum text
     * or the next date, labelled "first record" when no movements exist yet.
     */
    private String getInfoMessage(String nextDate, boolean emptyCursor) {
        String message;

        if (isEnabled) {
            if (isMaximum)
                message = func.getstr(R.string.operations_maximum);
            else
                message = concatenate(nextDate, emptyCursor ? R.string.operations_first_record
                        : R.string.operations_next_record);
        } else
            message = func.getstr(R.string.operations_inactive);

        return message;
    }

    private String getMessage(int finalRecords) {
        String newText;

        String text = func.getstr(R.string.operations_saved);
        int pos = text.indexOf("%1");

        // Replaces the first "%1" in the resource text with the count, so "A %1 B" with 12 becomes
        // "A 12 B". The string must contain "%1": if it does not, indexOf returns -1 and
        // substring(0, -1) throws.
        newText = text.substring(0, pos) + finalRecords + text.substring(pos + 2);
        return newText;
    }
    
    /**
     * Index equals the repetition count: 0 is "forever", 1 is once, and 7 is "7 times". There are
     * 51 entries, so repeat must stay in 0-50 for getTextRepeat.
     */
    private List<String> getRepetitions() {
        List<String> newList = new ArrayList<>();

        newList.add(func.getstr(R.string.forever));
        newList.add("1 " + func.getstr(R.string.time));

        // Bucle para 49 repeticiones
        for (int i = 2; i <= 50; i++) {
            String text = i + " " + func.getstr(R.string.times);
            newList.add(text);
        }

        return newList;
    }

    private String getString(String field) {
        return database.getString(cursor, field);
    }

    /**
     * period must be a valid index into R.array.frequent_list.
     */
    private String getTextFrequent(int frequent) {
        List<String> list = func.getListFromResource(R.array.frequent_list);
        return list.get(frequent);
    }

    private String getTextRepeat(int repeat) {
        List<String> list = getRepetitions();
        return list.get(repeat);
    }

    private double getTotal(Cursor cursor) {
        double total = 0.0;

        if (cursor.moveToFirst()) {
            do {
                total += database.getDouble(cursor, "amount");
            } while (cursor.moveToNext());

            // Rewind so the cursor shared with the list adapter is left on its first row.
            cursor.moveToFirst();
        }

        return total;
    }

    private boolean isEnabled() {
        return database.getBoolean(cursor, "enabled");
    }

    private void menuCreatedRecords() {
        // Obtener estado de la operación
        isEnabled = isEnabled();

        // Obtener el código de la operación y la siguiente fecha
        String code = getString("code");
        String nextDate = getString("next_date");

        isMaximum = false;
        int repeat = getInteger("repeat");
        int trueRepeat = getInteger("counter");

        // repeat 0 means forever, so there is no cap. Otherwise the cap is reached once "counter"
        // is at least repeat.
        if (repeat != 0)
            // REPETICIONES MAYOR QUE 0 -> TENEMOS UN MÁXIMO QUE CONTROLAR
            if (trueRepeat >= repeat)
                isMaximum = true;

        dialogListCreatedRecords(code, nextDate);
    }

    /**
     * Asks for confirmation first, because reactivation deletes every movement this operation
     * already created.
     */
    private void reactivateOperation() {

        // Definir diálogo Aceptar/Cancelar
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);

        // Obtener controles y desactivar cabecera y pie
        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        // Establecer textos
        textBody.setText(R.string.message_question_18);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(view2 -> {
            new ResetOperation().execute();
            dialog.dismiss();
        });

        // Clic en botón Cancelar
        buttonCancel.setOnClickListener(view2 -> dialog.dismiss());
    }

    private void saveOperation(Dialog dialog) {

        boolean isValid = true;

        // Obtener datos introducidos
        String title = textTitle.getText().toString();
        String account = spinnerAccount.getText().toString();
        String category = spinnerCategory.getText().toString();
        String amountStr = editAmount.getText().toString();
        double amount = func.strToDouble(amountStr);
        String detail = editDetail.getText().toString();

        // Comprobar que exista un importe
        if (amount == 0.0 || amountStr.isEmpty()) {
            // Mostrar mensaje: falta indicar el importe
            isValid = false;

            this.dialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
        } else {
            // Comprobar que se haya seleccionado una categoría
            if (category.equals(func.getstr(R.string.spinner_text))) {

                isValid = false;

                if (sign.equals("+"))
                    this.dialog.createDialog(R.string.message_attention_11, "", R.layout.dialog_attention);
                else
                    this.dialog.createDialog(R.string.message_attention_02, "", R.layout.dialog_attention);
            }
        }

        if (isValid) {

            analytics.setTracker("new_frequent_record", "frequent_records");

            // The first pending date is the start date itself. nextDate is assigned before
            // writeAutomatic so the record is saved with it.
            nextDate = initialDate;    // En principio la primera fecha, luego se actualizará
            Log.i(TAG, title + " > initialDate: " + initialDate + ", nextDate: " + nextDate);

            // Grabar el registro de operación automática
            database.writeAutomatic(pointer, title, period, repeat, each, isEnabled, account, category, amount, sign, detail, code, initialDate, nextDate);
            // Una operación nueva toma el id con el que se ha grabado, para borrar sus registros desde el diálogo final
            if (pointer == 0) pointer = database.getLastId("table_automatics");

            // Procesar los registros y mostrar el diálogo final
            if (isEnabled) {
                // The values are copied into the task's constructor. Later edits to the fragment
                // fields therefore do not affect the running task.
                new StartOperation(code, initialDate, period, each, repeat).execute();
            } else {
                func.toast(R.string.message_toast_01);
            }

            // Actualizar el adaptador
            updateAdapterAutomatics();

            // Cerrar el diálogo
            dialog.dismiss();
        }
    }

    private void setSwitch(ImageView imageSwitch, boolean isChecked) {
        int imageSource = isChecked ? R.drawable.switch_on_small : R.drawable.switch_off_small;

        imageSwitch.setImageResource(imageSource);
    }

    private void showDialogCalendar() {

        DialogFragmentCalendar dialog = DialogFragmentCalendar.newInstance(context, initialDate, date -> {
            // An empty date means nothing was picked, so the current start date is kept.
            if (!date.isEmpty()) {
                initialDate = date;
                spinnerStartDate.setText(func.getDateToDisplay(date));
            }
        });
        dialog.show(getFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    private void showListAccounts() {

        // Obtener lista de cuentas
        final List<ModelAccounts> listRow = database.getListRowAccounts(accountName);

        // Crear el diálogo con un listview
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);

        ListView listView = this.dialog.setListViewDialog(R.id.listView);
        final AdapterListAccounts adapter = new AdapterListAccounts(context, func.isTablet(), listRow);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {

            ModelAccounts model = listRow.get(position);
            accountName = model.getAccount();

            spinnerAccount.setText(accountName);

            // Obtener la primera categoría y fijarla en el control
            String firstCategory = getFirstCategory();
            spinnerCategory.setText(firstCategory);

            dialog.dismiss();
        });
    }

    private void showListCategories() {

        // When the account has no categories for this sign, the create-categories dialog opens
        // instead of an empty list.
        String actual = spinnerCategory.getText().toString();

        // Obtener lista de categorías
        final List<ModelCategories> listRow = database.getListRowCategories(actual, sign, accountName, false);

        // Mirar si hay ya categorías creadas, sino llamar directamente al diálogo de crear categorías
        if (!listRow.isEmpty()) {
            // Crear el diálogo con un listview
            final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);

            ListView listView = this.dialog.setListViewDialog(R.id.listView);
            final AdapterListCategories adapter = new AdapterListCategories(context, func.isTablet(), listRow);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener((parent, view, position, id) -> {

                ModelCategories model = listRow.get(position);
                spinnerCategory.setText(model.getCategory());

                dialog.dismiss();
            });

        } else {
            // Llamar al diálogo para crear categorías
            this.dialog.dialogCreateCategories(accountName);
        }
    }

    private void showListDays() {

        String actual = spinnerEach.getText().toString();

        // Crear el diálogo con un listview
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);

        // Obtener la lista con los días y fijar al adaptador
        final List<String> list = getDays();
        ListView listView = func.createListToChoose(dialog, actual, list);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // each is 1-based: the first row is day 1.
            each = position + 1;
            spinnerEach.setText(list.get(position));
            dialog.dismiss();
        });
    }
    
    private void showListFrequents() {

        String actual = spinnerFrequent.getText().toString();

        // Crear el diálogo con un listview
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);

        // Obtener la lista de opciones de frecuencia y fijar al adaptador
        final List<String> list = func.getListFromResource(R.array.frequent_list);

        ListView listView = func.createListToChoose(dialog, actual, list);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // period is the tapped position in R.array.frequent_list, so the PERIOD_* constants
            // must follow the order of that array.
            period = position;
            spinnerFrequent.setText(list.get(position));
            // Changing the frequency redraws the day text from the start date and shows or hides
            // the day selector, since weekly and monthly use different lists.
            updateTextEach(initialDate);
            updateDialog();
            dialog.dismiss();
        });
    }

    private void showListRepetitions() {

        // Declarar y construir el array con la repeticiones
        final List<String> repList = getRepetitions();

        String actual = spinnerRepeat.getText().toString();

        // Crear el diálogo con un listview
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = func.createListToChoose(dialog, actual, repList);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            repeat = position;
            spinnerRepeat.setText(repList.get(position));
            dialog.dismiss();
        });

    }

    private void showListWeeks() {

        String actual = spinnerEach.getText().toString();

        // Crear el diálogo con un listview
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);

        // Obtener la lista con los días de la semana y fijar al adaptador
        final List<String> weekList = func.getListFromResource(R.array.week_days);
        ListView listView = func.createListToChoose(dialog, actual, weekList);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // each is 1-based: the first weekday row stores 1.
            each = position + 1;
            spinnerEach.setText(weekList.get(position));
            dialog.dismiss();
        });
    }

    private void showMenuActions(View view, int row, long _id) {

        // Obtener el id del registro seleccionado
        pointer = (int) _id;

        // Crear el diálogo con un listview
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);

        // Obtener lista de todos los elementos
        final List<ModelImageText> listRow = func.getListActions(false);

        // Añadir las acciones disponibles para mostrar los registros programados y para modificar el icono
        listRow.add(new ModelImageText(R.drawable.option_details, R.string.operations_menu_02));
        listRow.add(new ModelImageText(R.drawable.option_change_icon, R.string.operations_menu_03));

        ListView listView = this.dialog.setListViewDialog(R.id.listView);
        AdapterImageText adapter = new AdapterImageText(context, func.isTablet(), listRow, true);
        listView.setAdapter(adapter);

        // Clic en un elemento del listado
        listView.setOnItemClickListener((parent, view1, position, id) -> {

            // Dibujar el listado mueve el cursor compartido: volver a la fila pulsada
            cursor.moveToPosition(row);

            // List positions map directly to the OPERATION_* constants. Reordering listRow, or
            // changing how many items getListActions returns, changes which action a tap runs.
            switch (position) {
                case OPERATION_EDIT:
                    editOperation(false);
                    break;
                case OPERATION_DELETE:
                    deleteOperation(view);
                    break;
                case OPERATION_RECORDS_VIEW:
                    menuCreatedRecords();
                    break;
                case OPERATION_RESET:
                    reactivateOperation();
                    break;
            }

            // The action menu closes after any choice, including after the next dialog has been
            // opened.
            dialog.dismiss();

        });
    }

    /**
     * Re-queries table_automatics and hands the new cursor to the list adapter. The list cursor
     * used by edit, reset and the menu then points to the fresh data.
     */
    private void updateAdapterAutomatics() {
        // Crear su adaptador y reflejarlo en el listado
        String order = "_id";
        cursor = database.getCursorOrder("table_automatics", "*", order);
        adapter.changeCursor(cursor);
    }
    
    private void updateDialog() {
        if (sign.equals("+")) {
            imageIncome.setImageResource(R.drawable.circular_income);
            imageExpense.setImageResource(R.drawable.circular_expense_off);
        } else {
            imageIncome.setImageResource(R.drawable.circular_income_off);
            imageExpense.setImageResource(R.drawable.circular_expense);
        }

        // Only these five periods use a day of the week or a day of the month. Every other period
        // hides the day selector.
        switch (period) {
            case PERIOD_WEEKLY:
            case PERIOD_MONTHLY:
            case PERIOD_BIMONTHLY:
            case PERIOD_QUARTERLY:
            case PERIOD_BIANNUAL:
                layoutEach.setVisibility(View.VISIBLE);
                break;
            default:
                layoutEach.setVisibility(View.GONE);
                break;
        }
    }

    private void updateTextEach(int each) {

        int fixed = each -1;
        List<String> list;
        String text;

        if (period == PERIOD_WEEKLY)
            list = func.getListFromResource(R.array.week_days);
        else
            list = getDays();

        // fixed is the 0-based index into the list. Out-of-range values show "?"; for example,
        // each 9 under weekly (7 entries) gives "?", and each 0 gives "?".
        text = ((fixed >= 0) && (fixed < list.size())) ? list.get(fixed) : "?";

        spinnerEach.setText(text);
    }
    
    private void updateTextEach(String date) {

        // Expects a day/month/year string with the day at characters 0-1, the month at 3-4 and the
        // year at 6-9. Shorter strings leave the text unchanged. each takes the day that is shown.
        if (date.length() < 10)
            return;

        int day = func.strToInt(date.substring(0, 2));
        // Calendar months are zero-based, hence the -1.
        int month = func.strToInt(date.substring(3, 5)) - 1;
        int year = func.strToInt(date.substring(6, 10));

        if (period == PERIOD_WEEKLY) {
            // Crear el objeto del calendario y situarlo en la fecha inicial proporcionada
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.set(year, month, day);

            // Obtener el listado con los días de la semana
            List<String> list = func.getListFromResource(R.array.week_days);
            
            // Obtener valor de día de semana (1-7 --> domingo a sábado)
            int item = mCalendar.get(Calendar.DAY_OF_WEEK);

            // Elemento del listado coincidente con el día de la semana
            each = item;
            if ((item >= 1) && (item <= 7))
                spinnerEach.setText(list.get(item - 1));

        } else {
            // Obtener el listado con los días del mes y fijarlo en el botón 'spinner'
            List<String> list = getDays();
            each = day;

            // A day of 0 or less falls back to the "day 1" text.
            spinnerEach.setText((day > 0) ? list.get(day - 1) : func.getstr(R.string.day)
                    + " 1");
        }
    }

    /**
     * Looks the operation up by code, shows its title and picks the income or expense icon from
     * its sign. The lookup cursor is always closed.
     */
    private void updateTitle(String code, TextView textTitle, ImageView imageView) {

        // Consultar y obtener el registro, y fijar el título del registro creado
        String where = "code='" + code + "'";
        Cursor fcursor = database.getCursorWhere("table_automatics", "*", where, "_id");

        if (fcursor.moveToFirst()) {
            String title = database.getString(fcursor, "title");
            String sign = database.getString(fcursor, "sign");

            textTitle.setText(title);

            int resource = sign.equals("+") ? R.drawable.sign_big_income : R.drawable.sign_big_expense;
            imageView.setImageResource(resource);
        }

        fcursor.close();
    }

    /**
     * Reactivates the operation at pointer. It wipes that operation's movements, restarts it from
     * its initial date and rebuilds its records in the background.
     */
    @SuppressLint("StaticFieldLeak")
    private class ResetOperation extends AsyncTask<Void, Long, Boolean> {
        private String finalDate;
        private int createdRecords;
        private int repeat;
        private String code;
        private ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            // Diálogo de progreso
            this.dlg = ProgressDialog.show(context, func.getstr(R.string.dialog_progress),
                    func.getstr(R.string.message_progress_02));
            // The progress dialog cannot be dismissed by the user; onPostExecute closes it.
            dlg.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The order matters here. Old movements for this code are removed first. The operation
            // is then reactivated from its initial date, and only after that are the records
            // rebuilt. This way no movement from the previous run survives under the same code.
            try {
                Log.i(TAG, "reactivate() - " + getString("title"));

                // These values come from the current row of the shared list cursor and are read on
                // the background thread. pointer is the _id chosen in showMenuActions.
                int newPeriod = getInteger("period");
                int newEach = getInteger("each");
                repeat = getInteger("repeat");
                String initialDate = getString("initial_date");
                code = getString("code");

                // Habilitar la operación
                isEnabled = true;

                // Borrar todos los movimientos existentes creados por esta operación programada y volver a iniciar las fechas
                database.delete("table_movements", "code='" + code + "'");

                // Activar de nuevo la operación a partir de su fecha inicial
                database.operationActivate(pointer, initialDate);

                // Llamar al método para crear de nuevo todos los registros programados para la operación
                schedules.createRecordsFromOperation(code);

                // Obtener el total de registros creados por esta operación programada y la última fecha de los mismos
                createdRecords = schedules.getMatches(initialDate, newPeriod, newEach, repeat);
                finalDate = schedules.getFinalDate(initialDate, newPeriod, newEach);

                Log.i(TAG, "createdRecords: " + createdRecords);

            } catch (RuntimeException e) {
                Log.i(TAG, "Error: " + e.getMessage());
            }

            // True is returned even after a caught RuntimeException. In that case createdRecords
            // and finalDate keep whatever was assigned before the failure (0 and null if nothing
            // ran), and the saved dialog still opens with them.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (isCancelled()) {
                return;
            }

            // Cerrar el diálogo de progreso
            dlg.dismiss();

            // Mostrar el resultado
            if (result) {
                // Mensaje de la operación finalizada
                func.toast(R.string.message_toast_01);

                // repeat is passed as the maximum; 0 (forever) never caps in dialogSaved.
                dialogSaved(code, finalDate, createdRecords, repeat);

                updateAdapterAutomatics();
            }
        }
    }

    /**
     * Builds the movements of a newly saved, enabled operation off the UI thread, then shows the
     * saved summary and refreshes the list.
     */
    @SuppressLint("StaticFieldLeak")
    private class StartOperation extends AsyncTask<Void, Long, Boolean> {
        private String code;
        private String initialDate;
        private int period;
        private int each;
        private int repeat;
        private String finalDate;
        private int createdRecords;
        private ProgressDialog dlg;

        /**
         * Snapshot of the values saved by saveOperation, taken before the task starts.
         */
        StartOperation(String code, String initialDate, int period, int each, int repeat) {
            this.code = code;
            this.initialDate = initialDate;
            this.period = period;
            this.each = each;
            this.repeat = repeat;
        }

        @Override
        protected void onPreExecute() {
            // Diálogo de progreso
            this.dlg = ProgressDialog.show(context, func.getstr(R.string.dialog_progress),
                    func.getstr(R.string.message_progress_02));
            // The progress dialog cannot be dismissed by the user; onPostExecute closes it.
            dlg.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Llamar al método para crear todos los registros programados para la operación
                schedules.createRecordsFromOperation(code);

                // Obtener el total de registros creados y la última fecha de la creación de registros
                createdRecords = schedules.getMatches(initialDate, period, each, repeat);
                finalDate = schedules.getFinalDate(initialDate, period, each);

                Log.i(TAG, "createdRecords: " + createdRecords);

            } catch (RuntimeException e) {
                Log.i(TAG, "Error: " + e.getMessage());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (isCancelled()) {
                return;
            }

            // Cerrar el diálogo de progreso
            dlg.dismiss();

            // Mostrar el resultado
            if (result) {
                // Mensaje de la operación finalizada
                func.toast(R.string.message_toast_01);
                // repeat is passed as the maximum; 0 (forever) never caps in dialogSaved.
                dialogSaved(code, finalDate, createdRecords, repeat);

                updateAdapterAutomatics();
            }
        }
    }

}
