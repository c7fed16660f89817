package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityAdIOS;
import mic.app.gastosdiarios_clasico.activities.ActivityProLicense;
import mic.app.gastosdiarios_clasico.activities.ActivityStore;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.models.ModelFragment;
import mic.app.gastosdiarios_clasico.server.ServerStats;
import mic.app.gastosdiarios_clasico.utils.BalanceView;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Fragmento principal de inicio
 * (pantalla de carpeta)
 */
public class FragmentHome extends Fragment {

    // Debug
    private static final String TAG = "INFORMATION";
    private static final String ADS = "ADMOB_TEST";

    // Selección de cuentas
    private static final int SELECTION_ONE_ACCOUNT = 1;
    /**
     * Stored under account_selection. Any value other than SELECTION_ONE_ACCOUNT makes
     * updateTextAccount show the cards icon.
     */
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    // Máximo interstitial
    private static final int INTERSTITIAL_MAX = 1;

    // Fragmentos
    private static final int FRAGMENT_ADD_INCOME = 1;
    /**
     * These codes also work as indices. listTitles is read at the code itself and listLayout at
     * the code minus one, and the code is saved as current_fragment. They must stay contiguous
     * from 1 to 10, in the same order as setListTitles and the addLayout calls.
     */
    private static final int FRAGMENT_ADD_EXPENSES = 2;
    private static final int FRAGMENT_MOVEMENT_LIST = 3;
    private static final int FRAGMENT_REPORTS_BY_DATE = 4;
    private static final int FRAGMENT_REPORTS_BY_CATEGORY = 5;
    private static final int FRAGMENT_AGENDA = 6;
    private static final int FRAGMENT_BUDGETS = 7;
    private static final int FRAGMENT_ACCOUNTS = 8;
    private static final int FRAGMENT_FREQUENT_RECORDS = 9;
    private static final int FRAGMENT_SETTINGS = 10;

    // Vista, preferencias, dialogo
    private CustomDialog dialog;
    private SharedPreferences preferences;
    private View view;

    // Botones e imágenes
    private Button spinnerSelectedAccount;
    private Button buttonAddIncome, buttonAddExpenses, buttonMovementList,
            buttonReportsByDate, buttonReportsByCategory, buttonSettings,
            buttonAccounts, buttonFrequentRecords, buttonAgenda, buttonBudgets;
    private ImageButton imageCertificate;

    // Diseño
    private RelativeLayout layoutMyBanner;
    private LinearLayout layoutAgenda, layoutAddIncome, layoutAddExpenses;
    private LinearLayout layoutReportsByCategory, layoutAccounts, layoutBudgets;
    private BalanceView balanceView;
    private AnimationDrawable animationDrawable;
    // Lista de fragmentos, lista de layouts
    private List<ModelFragment> listTitles = new ArrayList<>();
    /**
     * Filled only by addLayout, in fragment-code order.
     */
    private List<LinearLayout> listLayout = new ArrayList<>();

    // Funciones, seleccion de cuentas
    private Function func;
    private String selectedAccount;

    // Fragmento actual
    private int currentFragment;
    // Comunicador de toolbar
    private OnChangeToolbarListener commanderToolbar;

    // Base de datos
    private Database database;

    // Actividad, contexto
    private Activity activity;
    private Context context;

    /**
     * The host must be an Activity implementing OnChangeToolbarListener; otherwise the casts below
     * throw ClassCastException on attach.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Activity, contexto
        activity = (Activity) context;
        this.context = context;
        // Comunicador de toolbar
        commanderToolbar = (OnChangeToolbarListener) activity;
    }

    /**
     * Function, CustomDialog and Database are created first because the preferences and the saved
     * account selection are read through them. setListTitles runs before any click can reach
     * displayFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflar vista
        view = inflater.inflate(R.layout.fragment_home, container, false);

        // Clases con métodos
        func = new Function(context);
        dialog = new CustomDialog(context);
        database = new Database(context);

        // Preferencias
        preferences = func.getSharedPreferences();
        // Seleccion de temas
        Theme theme = new Theme(context, view);
        // Ultima cuenta seleccionada
        selectedAccount = func.getSelectedAccounts(database);

        // Mostrar banner de IOS
        layoutMyBanner = view.findViewById(R.id.layoutMyBanner);
        // Tapping the banner opens ActivityAdIOS with the same slide transition used by the other
        // screens.
        layoutMyBanner.setOnClickListener(v -> {
            Intent intent = new Intent(activity, ActivityAdIOS.class);
            startActivity(intent);
            // Animacion
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });


        ImageButton imageCloseBanner = view.findViewById(R.id.imageCloseBanner);
        // Closing hides the banner, saves cancel_ios_ad so that onResume keeps it hidden on later
        // visits, and sends a stat through ServerStats.
        imageCloseBanner.setOnClickListener(v -> {
            // Cancelar banner
            layoutMyBanner.setVisibility(View.GONE);

            // Guardar preferencia
            preferences.edit().putBoolean("cancel_ios_ad", true).apply();
            // Actualizar estadistica
            new ServerStats(context).insertStatAndCancel();
        });


        // Vista principal
        ScrollView scrollMain = view.findViewById(R.id.scrollMain);
        // Seleccionar fondo de la carpeta
        int resource = theme.getBackgroundResource();
        // Establecer fondo
        scrollMain.setBackgroundResource(resource);

        // Establecer spinner
        spinnerSelectedAccount = theme.setSpinner(R.id.spinnerSelectedAccount);

        // Establecer boton
        buttonAddIncome = theme.setButton(R.id.buttonAddIncome);
        buttonAddExpenses = theme.setButton(R.id.buttonAddExpenses);
        buttonMovementList = theme.setButton(R.id.buttonMovementList);
        buttonAgenda = theme.setButton(R.id.buttonAgenda);
        buttonReportsByDate = theme.setButton(R.id.buttonReportsByDate);
        buttonReportsByCategory = theme.setButton(R.id.buttonReportsByCategory);
        buttonSettings = theme.setButton(R.id.buttonSettings);
        buttonAccounts = theme.setButton(R.id.buttonAccountBalances);
        buttonFrequentRecords = theme.setButton(R.id.buttonFrequentRecords);
        buttonBudgets = theme.setButton(R.id.buttonBudgets);

        // Seleccion de cuentas
        spinnerSelectedAccount.setOnClickListener(v -> showListAccounts());
        // Icono anadir ingreso
        buttonAddIncome.setOnClickListener(v -> displayFragment(FRAGMENT_ADD_INCOME));
        // Icono anadir gasto
        buttonAddExpenses.setOnClickListener(v -> displayFragment(FRAGMENT_ADD_EXPENSES));
        // Icono lista movimientos
        buttonMovementList.setOnClickListener(v -> displayFragment(FRAGMENT_MOVEMENT_LIST));
        // Icono agenda
        buttonAgenda.setOnClickListener(v -> displayFragment(FRAGMENT_AGENDA));
        // Icono informes
        buttonReportsByDate.setOnClickListener(v -> displayFragment(FRAGMENT_REPORTS_BY_DATE));
        // Icono estadisticas
        buttonReportsByCategory.setOnClickListener(v -> displayFragment(FRAGMENT_REPORTS_BY_CATEGORY));
        // Icono configuracion
        buttonSettings.setOnClickListener(v -> displayFragment(FRAGMENT_SETTINGS));
        // Icono cuentas
        buttonAccounts.setOnClickListener(v -> displayFragment(FRAGMENT_ACCOUNTS));
        // Icono registros frecuentes
        buttonFrequentRecords.setOnClickListener(v -> displayFragment(FRAGMENT_FREQUENT_RECORDS));
        // Icono presupuestos
        buttonBudgets.setOnClickListener(v -> displayFragment(FRAGMENT_BUDGETS));

        // Layout seleccionado
        layoutAddIncome = addLayout(R.id.layoutAddIncome);
        // The order of these addLayout calls sets each layout's index in listLayout and must match
        // the fragment codes, with add income first at index 0.
        layoutAddExpenses = addLayout(R.id.layoutAddExpenses);
        addLayout(R.id.layoutMovementList);
        addLayout(R.id.layoutReportsByDate);
        layoutReportsByCategory = addLayout(R.id.layoutReportsByCategory);
        layoutAgenda = addLayout(R.id.layoutAgenda);
        layoutBudgets = addLayout(R.id.layoutBudgets);
        layoutAccounts = addLayout(R.id.layoutAccounts);
        addLayout(R.id.layoutFrequentRecords);
        addLayout(R.id.layoutSettings);

        // Animacion PRO
        animationDrawable = (AnimationDrawable) getResources().getDrawable(
                R.drawable.anime_button_pro);

        // Imagenes
        imageCertificate = view.findViewById(R.id.imageCertificate);
        ImageButton imageStore = view.findViewById(R.id.imageStore);
        // Imagenes
        ImageButton imageAbout = view.findViewById(R.id.imageAbout);
        ImageButton imageQuit = view.findViewById(R.id.imageQuit);
        // Boton PRO
        Button buttonGetPro = view.findViewById(R.id.buttonGetPro);

        // Si es PRO
        if(func.isPRO()) {
            // Desaparecer boton conseguir PRO
            buttonGetPro.setVisibility(View.GONE);
        }

        // Certificado, cambiar modo vista
        imageCertificate.setOnClickListener(v -> modePRO());
        // Tienda
        imageStore.setOnClickListener(v -> startActivityIconStore());
        // Acerca de
        imageAbout.setOnClickListener(v -> dialog.dialogAbout());
        // Salir de la carpeta
        imageQuit.setOnClickListener(v -> dialogExit());
        // Obtener licencia
        buttonGetPro.setOnClickListener(v -> startActivityProLicense());

        // Agregar lista de titulos de fragmento
        setListTitles();

        // Texto para la cuenta seleccionada
        updateTextAccount(selectedAccount);

        // Marcos para los dos balances
        ViewGroup frameBalanceTop = view.findViewById(R.id.frameBalanceTop);
        // balanceView is created here, so setAccount, updateBalance and the backup restore all
        // need onCreateView to have run first.
        ViewGroup frameBalanceBottom = view.findViewById(R.id.frameBalanceBottom);
        // Clase para actualizar los balances
        balanceView = new BalanceView(activity, context, frameBalanceTop, frameBalanceBottom);

        // Si esta en modo horizontal
        if(func.isTabletLandscape()) {
            // Obtener ultimo fragmento abierto
            int lastIndex = preferences.getInt("current_fragment", 0);

            // Entre uno y diez
            if (lastIndex >= FRAGMENT_ADD_INCOME && lastIndex <= FRAGMENT_SETTINGS) {
                // Establecer layout activo en la lista
                setActiveLayout(lastIndex);
            }
        }

        // Reiniciar contadores
        resetAdsCounters();
        // Recuperar copias de respaldo
        recoverBackupsOnDevice();

        return view;
    }

    @Override
    public void onResume() {
        // onResume runs after onCreateView each time the view is rebuilt, so a saved banner cancel
        // is applied again here. The toolbar is reset to the folder title with the standard flag.
        super.onResume();

        // Ocultar teclado virtual
        hideKeyboard(activity);
        // Titulo del Toolbar
        commanderToolbar.setToolBar(R.string.app_folder, true);
        // Guardar pantalla
        new SetAnalytics(context);

        // Si el banner fue cancelado
        if(preferences.getBoolean("cancel_ios_ad", false)) {
            // Desaparecer
            layoutMyBanner.setVisibility(View.GONE);
        }

        // Mostrar publicidad interstitial
        showInterstitial();
    }

    @Override
    public void onStart() {
        // updateScreenMode needs the layouts and buttons found in onCreateView, which runs before
        // onStart. Calling it here also refreshes the mode and the row heights on every return to
        // this screen.
        super.onStart();

        // Establecer icono PRO
        updateScreenMode();
        // Iniciar animacion de la pantalla de inicio
        startHomeAnimation();
    }

    /*
     * Agregar layout activo para la carpeta en tablet
     * Cambiar de color al layout seleccionado
     */
    private LinearLayout addLayout(int res) {
        // Obtener layout
        LinearLayout layoutA = view.findViewById(res);
        // Invisible
        layoutA.setBackgroundColor(Color.TRANSPARENT);

        // Añadir layout a lista de layout
        listLayout.add(layoutA);
        return layoutA;
    }

    // Cambiar alto y margenes del layout
    private void changeLayoutHeight(LinearLayout layout, LinearLayout layoutStandard) {
        // Parametros layout a cambiar
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        // Parametros de un layout standard
        LinearLayout.LayoutParams layoutStandardParams = (LinearLayout.LayoutParams) layoutStandard.getLayoutParams();

        // Si esta en modo PRO
        if(func.isScreenPRO()) {
            // Alto
            layoutParams.height = layoutStandardParams.height;
            // Margenes (izquierda, arriba, derecha, abajo)
            layoutParams.setMargins(layoutStandardParams.leftMargin,
                    layoutStandardParams.topMargin,
                    layoutStandardParams.rightMargin,
                    layoutStandardParams.bottomMargin);

        }else {
            // Alto
            layoutParams.height = 0;
            // Margenes (izquierda, arriba, derecha, abajo)
            layoutParams.setMargins(0, 0, 0, 0);
        }

        // Establecer parametros a nuevo layout
        layout.setLayoutParams(layoutParams);
    }

    // Mostrar fragmento seleccionado
    private void displayFragment(int currentFragment) {
        // Fragmentos que requieren licencia PRO
        boolean requiresPRO = currentFragment == FRAGMENT_AGENDA
                || currentFragment == FRAGMENT_REPORTS_BY_CATEGORY
                || currentFragment == FRAGMENT_BUDGETS
                || currentFragment == FRAGMENT_ACCOUNTS;

        // Solicitar publicidad para algunos fragmentos
        if(currentFragment == FRAGMENT_MOVEMENT_LIST || currentFragment == FRAGMENT_REPORTS_BY_DATE
                || currentFragment == FRAGMENT_SETTINGS) {
            requestNewInterstitial();
        }

        // Stays null when the license dialog is shown or the code has no case, and then no
        // transaction is made.
        Fragment fragment = null;

        // Si no es PRO y el fragmento lo requiere
        if(!func.isPRO() && requiresPRO) {
            // Mostrar dialogo de licencia requerida
            dialog.dialogLicenseRequired();
        } else {
            switch (currentFragment) {
                case FRAGMENT_ADD_INCOME:
                    // Income and expenses share FragmentAddRecord. The edit_fragment preference is
                    // written before the transaction is committed: 0 for income, 1 for expense.
                    fragment = new FragmentAddRecord();
                    // Modo ingreso
                    preferences.edit().putInt("edit_fragment", 0).apply();
                    break;
                case FRAGMENT_ADD_EXPENSES:
                    fragment = new FragmentAddRecord();
                    // Modo gasto
                    preferences.edit().putInt("edit_fragment", 1).apply();
                    break;
                case FRAGMENT_MOVEMENT_LIST:
                    fragment = new FragmentMovementList();
                    break;
                case FRAGMENT_REPORTS_BY_DATE:
                    fragment = new FragmentReportByDate();
                    break;
                case FRAGMENT_REPORTS_BY_CATEGORY:
                    fragment = new FragmentReportByCategory();
                    break;
                case FRAGMENT_AGENDA:
                    fragment = new FragmentAgenda();
                    break;
                case FRAGMENT_BUDGETS:
                    fragment = new FragmentBudgets();
                    break;
                case FRAGMENT_ACCOUNTS:
                    fragment = new FragmentAccounts();
                    break;
                case FRAGMENT_FREQUENT_RECORDS:
                    fragment = new FragmentFrequentRecords();
                    break;
                case FRAGMENT_SETTINGS:
                    fragment = new FragmentSettings();
                    break;
                default:
                    break;
            }

            // Entre uno y diez
            if(currentFragment >= FRAGMENT_ADD_INCOME && currentFragment <= FRAGMENT_SETTINGS) {
                // Establecer layout activo en la lista
                setActiveLayout(currentFragment);

                if(fragment != null) {
                    // Guardar fragmento actual
                    this.currentFragment = currentFragment;
                    // Saved so that the next onCreateView in tablet landscape can highlight the
                    // same row again.
                    preferences.edit().putInt("current_fragment", currentFragment).apply();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    // Si esta en modo horizontal, reemplazar el panel
                    if(func.isTabletLandscape()) {
                        // In tablet landscape this fragment stays as the list panel and only the
                        // content of frameContainer is swapped, so the toolbar keeps the folder
                        // title.
                        commanderToolbar.setToolBar(R.string.app_folder, true);
                        transaction.replace(R.id.frameContainer, fragment);
                    } else {
                        // Titulo y etiqueta del fragmento
                        ModelFragment modelFragment = listTitles.get(currentFragment);
                        // listTitles starts with the home entry at index 0, so each fragment code
                        // reads its own entry directly. For example, FRAGMENT_AGENDA (6) gets
                        // title_agenda and the tag "FRAGMENT_AGENDA".
                        commanderToolbar.setToolBar(modelFragment.getTitle(), false);
                        // On phones and in portrait, the new fragment is added under its tag, and
                        // this fragment is removed in the same transaction.
                        transaction.add(R.id.frameContainer, fragment, modelFragment.getTag());
                        // Animacion
                        transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                        transaction.remove(this);
                        transaction.show(fragment);
                    }

                    // This commit does not throw if the activity state has already been saved, but
                    // such a transaction may be lost when the activity is recreated.
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    // Cambiar modo PRO
    private void modePRO() {
        // Dialogo
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);

        // Obtener componentes de la vista del dialogo
        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        // Ok only flips the screen mode. Access to PRO fragments in displayFragment and
        // showListAccounts is decided by isPRO, not by this mode. changeScreenMode stores "si" or
        // "no" under is_screen_pro and treats any other stored value as "no", so the next toggle
        // writes "si".
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        // Cambiar mensaje
        if(func.isScreenPRO()) {
            textBody.setText(R.string.message_change_free_mode);

        } else {
            textBody.setText(R.string.message_change_pro_mode);
        }

        // Aceptar
        buttonOk.setOnClickListener(v -> {
            // Cambiar modo PRO
            changeScreenMode();
            // Descartar dialogo
            dialog.dismiss();
        });

        // Cancelar
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // Cambiar modo PRO en la pantalla
    private void changeScreenMode() {
        // Si es Modo PRO
        if(preferences.getString("is_screen_pro", "no").equals("si")) {
            // Cambiar por modo free
            preferences.edit().putString("is_screen_pro", "no").apply();

        } else {
            // Cambiar por modo PRO
            preferences.edit().putString("is_screen_pro", "si").apply();
        }

        // Actualizar modo PRO
        updateScreenMode();
    }

    // Cambiar Icono y funcion de acuerdo a modo PRO
    private void updateScreenMode() {
        // Si el modo PRO esta activado
        if(func.isScreenPRO()) {
            // Icono modo PRO
            spinnerSelectedAccount.setVisibility(View.VISIBLE);
            // The account spinner is visible only in PRO screen mode.
            imageCertificate.setImageResource(R.drawable.circular_button_pro);

        }else {
            // Cuenta por defecto "Efectivo"
            String cash = func.getstr(R.string.cash);
            // Icono modo FREE
            spinnerSelectedAccount.setVisibility(View.GONE);
            // If the cash account does not exist, selectedAccount and the spinner text keep their
            // previous values. For a paying user, this free icon is then replaced by the animated
            // drawable below.
            imageCertificate.setImageResource(R.drawable.circular_button_free);

            // Si la cuenta efectivo ha sido creada
            if(database.existAccount(cash)) {
                // Establecer cuenta efectivo
                selectedAccount = cash;
                preferences.edit().putString("current_account", selectedAccount).apply();
                // Texto
                spinnerSelectedAccount.setText(selectedAccount);
            }
        }

        // Si el usuario pago algun plan
        if(func.isPRO()) {
            // Si no esta en modo PRO
            if (!func.isScreenPRO()) {
                // Icono Animado
                imageCertificate.setImageDrawable(animationDrawable);
                // Animar
                animationDrawable.start();
            }
        }

        // Cambiar alto dependiendo del modo PRO
        changeLayoutHeight(layoutAgenda, layoutAddIncome);
        // In free screen mode, agenda, reports by category, budgets and accounts collapse to zero
        // height with no margins. In PRO screen mode they copy height and margins from the add
        // income or add expenses row. They stay in listLayout either way, so highlight indices
        // never shift.
        changeLayoutHeight(layoutReportsByCategory, layoutAddExpenses);
        changeLayoutHeight(layoutBudgets, layoutAddIncome);
        changeLayoutHeight(layoutAccounts, layoutAddExpenses);
    }

    // Actualizar nombre de cuentas
    private void updateTextAccount(String accountString) {
        // Comprobar si es necesario abreviar la cadena
        if(accountString.length() >= func.getMaxLength()) {
            // Cortar cadena
            spinnerSelectedAccount.setText(accountString.substring(0, func.getMaxLength()) + "...");
        } else {
            // Texto seleccion
            spinnerSelectedAccount.setText(accountString);
        }

        // Obtener identificador de icono para una sola cuenta
        int drawable = database.getAccountIcon(accountString);

        // Si se establecieron multiples cuentas para ver
        if(getAccountSelection() != SELECTION_ONE_ACCOUNT) {
            // Any selection other than one account shows the cards icon instead of the icon
            // fetched above. Names of getMaxLength characters or more are cut and given "...";
            // with a maximum of 10, "Savings account" shows as "Savings ac...", and a name of
            // exactly 10 characters also gets the dots.
            drawable = R.drawable.acc_cards;
        }

        // Establecer icono de la cuenta
        spinnerSelectedAccount.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, R.drawable.down_simple, 0);
    }

    // Establecer titulos de las ventanas
    private void setListTitles() {
        // Nombre de cada fragmento
        listTitles.add(new ModelFragment(R.string.app_folder, "FRAGMENT_HOME"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_add_income, "FRAGMENT_ADD_INCOME"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_add_expense, "FRAGMENT_ADD_EXPENSE"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_movement_list, "FRAGMENT_MOVEMENT_LIST"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_report_by_date, "FRAGMENT_REPORT_BY_DATE"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_report_by_category, "FRAGMENT_REPORT_BY_CATEGORY"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_agenda, "FRAGMENT_AGENDA"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_budgets, "FRAGMENT_BUDGETS"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_accounts, "FRAGMENT_ACCOUNTS"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_frequent_records, "FRAGMENT_FREQUENT_RECORDS"));
        // Establecer titulo
        listTitles.add(new ModelFragment(R.string.title_settings, "FRAGMENT_SETTINGS"));
    }

    // Ventana emergente seleccion multiple de cuentas
    private void dialogMultiSelection() {
        // Obtener lista de cuentas
        List<ModelAccounts> accountData = database.getListRowAccounts(false, false);
        // Dialogo
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_list_accounts, true);

        // Obtener componentes de la vista del dialogo
        ListView listView = this.dialog.setListViewDialog(R.id.listView);

        // Agregar nombre de las cuentas al adaptador
        AdapterListAccounts adapterListAccounts = new AdapterListAccounts(context,
                func.isTablet(), accountData);

        // No se puede cancelar
        dialog.setCancelable(false);
        // Establecer adaptador a la lista
        listView.setAdapter(adapterListAccounts);

        // Clic en elemento de la lista
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Obtener datos de cuentas del elemento actual
            ModelAccounts modelAccounts = accountData.get(position);
            // Obtener nombre de la cuenta
            String accountString = modelAccounts.getAccount();

            // Si esta seleccionado
            if(modelAccounts.isSelected()) {
                // Quitar seleccion a la cuenta
                database.unSelectAccount(accountString);
                // Establecer no seleccionado al modelo
                modelAccounts.setSelected(false);
            }else {
                // Establecer cuenta a seleccionar
                database.selectAccount(accountString);
                // Establecer seleccion al modelo
                modelAccounts.setSelected(true);
            }

            // Actualizar fila
            accountData.set(position, modelAccounts);

            // Actualizar lista
            adapterListAccounts.notifyDataSetChanged();
        });


        // Obtener componentes de la vista del dialogo
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);

        // Botón confirmar
        buttonOk.setOnClickListener(v -> {
            // Obtener cuentas selecconadas
            List<String> accountsSelected = database.getListSelectedAccounts();
            // Si no hay cuentas seleccionadas
            if(accountsSelected.isEmpty()) {
                // Mostrar mensaje
                this.dialog.createDialog(R.string.message_attention_37, "",
                        R.layout.dialog_attention);

            }else {
                // Si hay una sola cuenta seleccionada
                if(accountsSelected.size() == 1) {
                    // Guardar selección (una sola cuenta)
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }

                // Establecer cuenta
                setAccount("");
                // Cerrar ventana emergente
                dialog.dismiss();
            }
        });
    }

    // Mostrar lista con todas las cuentas
    private void showListAccounts() {
        // Si es PRO
        if(func.isPRO()) {
            // Obtener cuentas
            List<ModelAccounts> accountBalance = func.getListRowAccounts(database);
            // Dialogo
            Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
            // Obtener componentes de la vista del dialogo
            ListView listView = this.dialog.setListViewDialog(R.id.listView);

            // Adaptador de cuentas
            AdapterListAccounts adapterListAccounts = new AdapterListAccounts(context, func.isTablet(), accountBalance);

            // Establecer adaptador a la lista
            listView.setAdapter(adapterListAccounts);

            // Clic en la lista
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // Cerrar la ventana
                dialog.dismiss();

                // Si se ha elegido mostrar todas las cuentas
                if(position == accountBalance.size()-1) {
                    // Guardar selección (todas las cuentas)
                    saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                    // Seleccionar todas las cuentas
                    database.selectAllAccounts();

                    // Establecer cuenta
                    setAccount("");

                }else if(position == accountBalance.size()-2) {
                    // Guardar selección (dos cuentas o más)
                    saveAccountSelection(SELECTION_MULTIPLE);

                    // Mostrar ventana emergente seleccion multiple de cuentas
                    dialogMultiSelection();

                }else {
                    // Guardar selección (una sola cuenta)
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                    // Establecer cuenta
                    setAccount(accountBalance.get(position).getAccount());
                }

                // Establecer fragmento actual en el tercer panel MODO 2 PANELES
                if(func.isTabletLandscape()) {
                    // In tablet landscape the open panel is rebuilt for the new selection.
                    // currentFragment is 0 until a fragment has been opened from this instance,
                    // and displayFragment(0) does nothing.
                    displayFragment(currentFragment);
                }
            });

        } else {
            // Mostrar dialogo de licencia requerida
            this.dialog.dialogLicenseRequired();
        }
    }

    // Establecer cuenta
    private void setAccount(String account) {
        // Si se ha proporcionado una cuenta
        if(!account.isEmpty()) {
            // Deseleccionar todas las cuentas
            database.unSelectAllAccounts();
            // Establecer otras cuenta a seleccionar
            database.selectAccount(account);
        }

        // Obtener cuentas seleccionadas
        selectedAccount = func.getSelectedAccounts(database);
        // Actualizar nombre de la cuenta
        updateTextAccount(selectedAccount);
        // Actualizar balance
        balanceView.update();
    }

    // Resaltar el layout seleccionado
    private void setActiveLayout(int position) {
        // Color
        int colorActive = Color.rgb(234, 165, 72);
        // Position must be 1 to 10. listLayout is zero-based, so position 6 highlights the agenda
        // layout at index 5, and any value outside that range throws IndexOutOfBoundsException.
        int colorInactive = Color.TRANSPARENT;

        // Every layout is cleared first so that only one row stays highlighted.
        for (int i = 0; i < listLayout.size(); i++) {
            listLayout.get(i).setBackgroundColor(colorInactive);
        }

        // Establecer fondo al seleccionado
        listLayout.get(position-1).setBackgroundColor(colorActive);
    }

    // Cerrar aplicación
    private void dialogExit() {
        // Dialogo
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);

        // Obtener componentes de la vista del dialogo
        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        // Mensaje del dialogo
        textBody.setText(R.string.message_question_exit);

        // Ok closes the database before finishing the host activity; this fragment does not reopen
        // it afterwards.
        buttonOk.setOnClickListener(v -> {
            // Cerrar base de datos
            database.closeDatabase();
            // Cerrar Dialog
            dialog.dismiss();
            // Finalizar actividad
            activity.finish();
        });

        // Cancelar
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // Iniciar activity para obtener licencia
    private void startActivityProLicense() {
        // Lanzar activity para obtener licencia
        Intent intent = new Intent(context, ActivityProLicense.class);
        // overridePendingTransition applies to the activity start just made, so it has to follow
        // startActivity directly.
        startActivity(intent);
        // Animacion
        getActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }


    // Iniciar la tienda de iconos personalizados
    private void startActivityIconStore() {
        // Abrir actividad con iconos para las carpetas
        Intent intent = new Intent(context, ActivityStore.class);
        // Same slide transition as the license screen, applied to this startActivity.
        startActivity(intent);
        // Animacion
        getActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Iniciar animacion para todos los botones
     */
    private void startHomeAnimation() {
        // Animacion de izquierda a derecha
        Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_400);
        Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_350);
        Animation anim3 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_300);
        Animation anim4 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_250);
        Animation anim5 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_200);

        // Animacion de derecha a izquierda
        Animation anim6 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_400);
        Animation anim7 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_350);
        Animation anim8 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_300);
        Animation anim9 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_250);
        Animation anim10 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_200);

        // Iniciar botones
        buttonAddIncome.startAnimation(anim5);
        // Each button gets its own Animation instance. Add income and add expenses share the _200
        // suffix, the next pair _250, and so on up to frequent records and settings with _400. In
        // each pair, one button slides from the left and the other from the right.
        buttonAddExpenses.startAnimation(anim10);
        buttonMovementList.startAnimation(anim4);
        buttonReportsByDate.startAnimation(anim9);
        buttonAgenda.startAnimation(anim3);
        buttonReportsByCategory.startAnimation(anim8);
        buttonBudgets.startAnimation(anim2);
        buttonAccounts.startAnimation(anim7);
        buttonFrequentRecords.startAnimation(anim1);
        buttonSettings.startAnimation(anim6);

        Log.i(TAG, "Start home animation");
    }

    // Ocultar teclado virtual
    private void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);

        // With nothing focused, a new unattached View is used instead; its window token is null.
        View view = activity.getCurrentFocus();
        // Si no existe la vista
        if (view == null) {
            // Crear vista
            view = new View(activity);
        }

        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    // Guardar tipo de selección de cuentas
    private void saveAccountSelection(int selection) {
        // Guardar tipo de selección
        preferences.edit().putInt("account_selection", selection).apply();
    }

    // Obtener tipo de selección de cuentas
    private int getAccountSelection() {
        // SELECTION_ONE_ACCOUNT is the default when no selection type was ever saved.
        return preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
    }

    // Mostrar publicidad
    private void showInterstitial() {
    }

    // Solicitar nuevamente un interstitial
    private void requestNewInterstitial() {
    }

    // Reiniciar contadores de anuncios
    private void resetAdsCounters() {
    }

    // Comunicador de banner
    public interface OnShowBannerListener {
        // Mostrar banner
        void showBanner(boolean status);
        // Cargar banner
        void loadBanner();
    }

    // Cambiar titulo de la barra de herramientas
    public interface OnChangeToolbarListener {
        /**
         * Callers pass true with the folder title and false with a fragment's own title.
         */
        void setToolBar(int title, Boolean standard);
    }

    // Actualizar balances
    public void updateBalance() {
        // balanceView is set only in onCreateView, so calling this before the view exists throws
        // NullPointerException.
        balanceView.update();
    }

    /**
     * Recuperar lista de copias de seguridad en el dispositivo
     * Tambien muestra un mensaje pidiendo al usuario recuperar una copia de seguridad
     */
    private void recoverBackupsOnDevice() {
        // Pedir recuperar copia de seguridad
        if(preferences.getBoolean("show_recover_data", true)) {
            // Clase para restaurar copias
            BackupManager backupManager = new BackupManager(context);
            // Crear lista de archivos de copias de seguridad
            List<ModelFileBackup> listFilesBackup = backupManager.createListBackups(false);

            // Si la lista de copias no esta vacia y la cuenta no tiene movimientos
            if(!listFilesBackup.isEmpty() && database.isEmpty("table_movements")) {
                // Dialog recuperar copia
                Dialog dialog = this.dialog.buildDialog(R.layout.dialog_recover_data, true);

                // Obtener componentes de la vista del dialogo
                Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
                // This dialog appears only while show_recover_data is true, at least one backup
                // exists and table_movements is empty. Ok restores the first file in the list
                // returned by createListBackups.
                Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);
                // Checking the box writes show_recover_data as false at once, even if the dialog
                // is then cancelled; unchecking it again writes nothing.
                CheckBox checkBoxDontShow = this.dialog.setCheckBoxDialog(R.id.checkDontShow);

                // Si se activa no mostrar
                checkBoxDontShow.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    // Si esta seleccionado
                    if (isChecked) {
                        // No mostrar de nuevo este mensaje
                        preferences.edit().putBoolean("show_recover_data", false).apply();
                    }
                });

                // Aceptar restaurar copia
                buttonOk.setOnClickListener(v -> {
                    // Restaurar copia
                    if (backupManager.restoreBackup(listFilesBackup.get(0).getFileName())) {
                        // Mensaje
                        func.toast(R.string.message_information_02);

                        // Actualizar balance
                        balanceView.update();
                    }

                    // Cerrar Dialog
                    dialog.dismiss();
                });

                // Cancelar restaurar copia
                buttonCancel.setOnClickListener(v -> dialog.dismiss());
            }
        }
    }
}
