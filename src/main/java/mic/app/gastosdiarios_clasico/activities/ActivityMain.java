package mic.app.gastosdiarios_clasico.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterCurrencies;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.fragments.FragmentAccounts;
import mic.app.gastosdiarios_clasico.fragments.FragmentAddRecord;
import mic.app.gastosdiarios_clasico.fragments.FragmentAgenda;
import mic.app.gastosdiarios_clasico.fragments.FragmentBudgets;
import mic.app.gastosdiarios_clasico.fragments.FragmentFrequentRecords;
import mic.app.gastosdiarios_clasico.fragments.FragmentHome;
import mic.app.gastosdiarios_clasico.fragments.FragmentMovementList;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByDate;
import mic.app.gastosdiarios_clasico.fragments.FragmentSettings;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.RequestCountry;
import mic.app.gastosdiarios_clasico.utils.RequestPurchasedIcons;
import mic.app.gastosdiarios_clasico.utils.Schedules;
import mic.app.gastosdiarios_clasico.utils.Theme;
import mic.app.gastosdiarios_clasico.widgets.WidgetHandler;

public class ActivityMain
		extends FragmentActivity
		implements FragmentSettings.OnChangeThemeListener,
		FragmentSettings.OnChangeIconListener,
		FragmentHome.OnChangeToolbarListener,
		FragmentHome.OnShowBannerListener,
		FragmentAddRecord.OnChangeBalanceListener {

	private static final String TAG = "ACTIVITY_MAIN";
	private static final String ADS = "BANNER_VIEW";

	// Número de fragmento por categoria
	private static final int FRAGMENT_HOME = 0;
	private static final int FRAGMENT_ADD_EXPENSES = 2;
	private static final int FRAGMENT_ADD_INCOME = 1;
	private static final int FRAGMENT_MOVEMENT_LIST = 3;
	private static final int FRAGMENT_REPORTS_BY_DATE = 4;
	private static final int FRAGMENT_REPORTS_BY_CATEGORY = 5;
	private static final int FRAGMENT_AGENDA = 6;
	private static final int FRAGMENT_BUDGETS = 7;
	private static final int FRAGMENT_ACCOUNTS = 8;
	private static final int FRAGMENT_FREQUENT_RECORDS = 9;
	private static final int FRAGMENT_SETTINGS = 10;

	public static IconFactory iconFactory;

	private boolean isTabletLandscape;

	private Context context;

	// Asignacion de variables

	private Theme theme;
	private Function func;
	private Database database;
	private SetAnalytics analytics;
	private SharedPreferences preferences;
	private Fragment fragment;
	private FragmentHome fragmentHome;
	private LinearLayout layoutBanner;
	private ImageView imageToolbar;
	private TextView textTitle;
	private CustomDialog dialog;
	private boolean doubleBackToExitPressedOnce = false;

	/**
	 * On phones and portrait tablets, Back first returns to the home fragment whenever
	 * "current_fragment" is not 0. It only starts the exit sequence once home is showing. Tablet
	 * landscape already shows home beside the content, so this step is skipped there.
	 */
	@Override
	public void onBackPressed() {
		// Carga el fragmento home en lugar del fragmento actual
		if (!isTabletLandscape) {
			if (preferences.getInt("current_fragment", 0) != 0) {
				setFragments();
				return;
			}
		}

		// The second Back press within the 2000 ms window leaves the activity and closes the
		// database. The first press only arms the flag and shows a toast.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();

			// Cierra la base de datos
			database.closeDatabase();
			return;
		}

		this.doubleBackToExitPressedOnce = true;

		// Mensaje toast
		func.toast(R.string.message_toast_10);

		// Disarms the exit flag 2000 ms after the first press, so a later single press only shows
		// the toast again.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reemplaza el fragmento
		if (fragment != null)
			getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();

		// Carga la vista
		setContentView(R.layout.activity_main);

		// Verifica si la pantalla es grande
		// para actualizar el fragmento contenedor
		// a la izquierda del fragmento actual
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getResources().getBoolean(R.bool.isTablet)) {
				isTabletLandscape = true;
			}
		} else isTabletLandscape = false;

		// Construye la ToolBar y los Fragmentos
		setToolbar();
		setFragments();
		setBanner();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Cargando la vista
		setContentView(R.layout.activity_main);

		// func, preferences and analytics must exist before the calls below. requestCountry,
		// checkLicenseOnDevice and updateNumericPreferences all read them.
		context = this;
		func = new Function(this);
		dialog = new CustomDialog(context);
		preferences = func.getSharedPreferences();
		iconFactory = new IconFactory(this);
		theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
		analytics = new SetAnalytics(this);

		// Obtener el país utilizado
		requestCountry();

		// Verifica la licencia en el dispositivo
		checkLicenseOnDevice(true);

		// Actualiza las preferencias numericas
		updateNumericPreferences();

		// Abrir la base de datos
		openDatabase();

		// Try to start the parallel task
		(new Initialize()).execute();

		// Obtiene los iconos comprados
		new RequestPurchasedIcons(context);

		// Copia de seguridad automática
		new BackupManager(context).createAutomaticBackup();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Verifica la licencia en el dispositivo
		checkLicenseOnDevice(false);

		// Actualiza los widgets
		WidgetHandler widget = new WidgetHandler(this, this);
		widget.getValues();
		widget.update();

		// Establecer el color de la aplicación para estadísticas.
		setApplicationColor();
	}

	@Override
	public void setToolBar(int title, Boolean icon) {
		setToolbarTitle(title, icon);
	}

	@Override
	public void loadBanner() {
	}

	@Override
	public void showBanner(boolean show) {
		// Visibility failures are logged under the ADS tag instead of propagating.
		try {
			layoutBanner.setVisibility(show ? View.VISIBLE : View.GONE);
		} catch (RuntimeException e) {
			Log.i(ADS, "Error: " + e.getMessage());
		}
	}

	public void update() {
		fragmentHome.updateBalance();
	}

	@Override
	public void update(String newTheme) {
		// Actualizar el tema
		theme.setNewTheme(newTheme);

		textTitle.setTextColor(theme.getHeaderTextColor());
		textTitle.setBackgroundResource(theme.getToolBarBackground());

		imageToolbar.setImageResource(theme.getImageToolBar());
		imageToolbar.setBackgroundResource(theme.getToolBarBackground());
	}

	@Override
	public void updateBalance() {
		fragmentHome.updateBalance();
	}

	@Override
	public void updateIcon() {
		// Actualiza el nuevo icono de la aplicación
		updateIconApp();
	}

	/**
	 * Rewrites "is_pro" on every call, so it reflects whether the licence package is installed
	 * right now. The update dialog is shown only when showDialog is true, which happens from
	 * onCreate but not from onResume.
	 */
	private void checkLicenseOnDevice(boolean showDialog) {
		boolean package_license = false;

		// Verifica el paquete de licencia en el dispositivo
		if (func.existPackageLicence()) {
			// Actualizar la aplicación principal o la aplicación de licencia
			if (func.isRightVersion("1.6.13") || func.isRightVersion("1.6.14")) {
				package_license = true;
			} else {
				if (showDialog) {
					dialogUpdateLicense();
				}
			}

			// Oculta el título Acerca de ....
			preferences.edit().putString("show_about_pro", "no").apply();

			Log.i(TAG, "mic.app.gastosdiarios_licencia");
		} else {
			Log.i(TAG, "mic.app.gastosdiarios_clasico");
		}

		// Establecer las preferencias es PRO
		preferences.edit().putBoolean("is_pro", package_license).apply();

		// Obtiene el uso de las analiticas para el usuario
		boolean user_free = preferences.getBoolean("set_analytic_free_user", false);
		boolean user_pro = preferences.getBoolean("set_analytic_pro_user", false);

		// Each analytics event, pro_user and free_user, is sent at most once per install, guarded
		// by its own persisted flag. A user who changes status sends both, once each.
		if (!user_pro) {
			if (package_license) {
				analytics.setTracker("pro_user", "license");
				preferences.edit().putBoolean("set_analytic_pro_user", true).apply();
			}
		}

		if (!user_free) {
			if (!package_license) {
				analytics.setTracker("free_user", "license");
				preferences.edit().putBoolean("set_analytic_free_user", true).apply();
			}
		}
	}

	private void dialogActivePRO() {
		boolean show = preferences.getString("show_activate_pro", "si").equals("si");
		boolean nfragment = preferences.getString("is_screen_pro", "no").equals("si");

		if (show) {
			if (func.isPRO() && !nfragment) {

				Dialog dialogShow = dialog.buildDialog(R.layout.dialog_license_detected, false);
				TextView textInfo = dialog.setTextDialog(R.id.textInfo);
				Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);
				CheckBox checkBox = dialog.setCheckBoxDialog(R.id.checkDontShow);

				TextView textVersion = dialog.setTextDialog(R.id.textInfo);

				checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if (isChecked) {
						preferences.edit().putString("show_activate_pro", "no").apply();
					}
				});

				buttonClose.setOnClickListener(v -> dialogShow.dismiss());
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose a currency before it closes.
	 */
	private void dialogCurrency() {
		// Construir la caja de dialogo
		Dialog dialogShow = dialog.buildDialog(R.layout.dialog_currency_verify, true);
		dialogShow.setCancelable(false);

		// Asignar recursos a las variables
		TextView textBody = dialog.setTextDialog(R.id.textBody);
		TextView text1 = dialog.setTextDialog(R.id.text1);
		Button spinnerCurrency = dialog.setSpinnerDialog(R.id.spinnerCurrency);
		Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);

		// Obtener la lista de monedas
		spinnerCurrency.setOnClickListener(v -> getListCurrencies(spinnerCurrency));

		// Ok
		buttonOk.setOnClickListener(v -> {
			// Obtener valor
			String value = spinnerCurrency.getText().toString();

			// Verificar valor
			if (!value.equals(func.getstr(R.string.spinner_text))) {
				// Actualizar las cuentas
				database.updateEmptyCurrencyAccounts(value);

				// Establecer el código de moneda en el header
				database.setISOCode(value);

				// Imprimir mensaje
				func.toast(R.string.message_toast_01);

				// Cerrar dialogo
				dialogShow.dismiss();
			} else {
				// Select a currency
				dialog.createDialog(R.string.currency_message, "", R.layout.dialog_attention);
			}
		});
	}

	private void dialogUpdateLicense() {
		// Construir el dilogo
		Dialog dialogShow = dialog.buildDialog(R.layout.dialog_license_update, false);

		// Asiganr recurso a vairables
		TextView message1 = dialog.setTextDialog(R.id.textMessage1);
		TextView message2 = dialog.setTextDialog(R.id.textMessage2);
		TextView textUpdateApp = dialogShow.findViewById(R.id.textUpdateApp);
		TextView textUpdateLicense = dialogShow.findViewById(R.id.textUpdateLicense);
		Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);

		// Actualizar la aplicación no paga
		textUpdateApp.setOnClickListener(v -> {
			dialogShow.dismiss();

			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse("market://" + func.getPackageApp())));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/"
						+ func.getPackageApp())));
			}
		});

		// Actualizar la licencia
		textUpdateLicense.setOnClickListener(v -> {
			// Cerrar el dilogo
			dialogShow.dismiss();

			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse("market://" + func.getPackageLicense())));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/"
						+ func.getPackageLicense())));
			}
		});

		// Boton cerrar diálogo
		buttonClose.setOnClickListener(v -> dialogShow.dismiss());
	}

	/**
	 * The chosen ISO code is written into the button text, which buttonOk in dialogCurrency reads
	 * back.
	 */
	private void getListCurrencies(final TextView textView) {
		// Obtiene la lista de monedas
		final List<ModelCurrency> currencies = database.getListRowCurrencies("XXX");

		// Construir el diálogo para seleccionar la moneda
		final Dialog dialogShow = dialog.buildDialog(R.layout.dialog_listview, true);

		// Asignar recurso a la vista
		ListView listCurrencies = dialog.setListViewDialog(R.id.listView);

		// Insertar adaptador
		listCurrencies.setAdapter(new AdapterCurrencies(context, currencies));

		// Establecer la moneda del valor en el botón de selección de moneda
		listCurrencies.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
			// Obtener el valor de la posición de la lista
			String isoCode = currencies.get(position).getIsoCode();

			// Establecer el valor en el botón
			textView.setText(isoCode);
			dialogShow.dismiss();
		});

	}

	/**
	 * The schema checks run before any isEmpty test, so the counts below are taken on the upgraded
	 * tables.
	 */
	private void openDatabase() {
		Log.i(TAG, "openDatabase()");

		// Obtiene instancia para la base de datos
		database = new Database(context);

		// Verifica las columnas en cada tabla
		database.verifyColumns();

		// Borrar tablas antiguas si existen
		database.verifyDeleteOldTables();

		// Verificar las columnas de presupuesto
		database.verifyBudgets();

		// Crear los registros predeterminados si no hay categorías
		if (database.isEmpty("table_categories")) {
			// Categorías para agregar por defecto
			database.createCategories(func.getstr(R.string.cash));

			// Cuentas para agregar
			database.createAccounts(true);

			// Crear registros de presupuesto
			database.createBudgets();

			// Imprimir mensaje si la base de datos está vacía
			func.toast(R.string.message_toast_03);

			// Valores predeterminados de verificación
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("verify_accounts", "si");
			editor.putString("verify_categories", "si");
			editor.putBoolean("verify_frequent_records", true);
			editor.putBoolean("update_tables_3", true);
			editor.apply();
		}

		// Checked on its own, so accounts are recreated even when categories already exist.
		if (database.isEmpty("table_accounts")) {
			database.createAccounts(false);
		}

		// An empty currency table is filled, and existing accounts and the header are set to USD.
		if (database.isEmpty("table_currencies")) {
			database.createCurrencies();
			database.updateCurrencyAccounts("USD");
			database.setISOCode("USD");
		}
	}

	private void requestCountry() {
		Log.i(TAG, "RequestCountry()");

		// Obtener código de país
		String country = preferences.getString("user_country", "");

		// RequestCountry is started only while "user_country" is unset or empty.
		if (country.isEmpty()) {
			Log.i(TAG, "Getting country from Internet!");
			new RequestCountry(this).execute();
		} else {
			Log.i(TAG, "country: " + country);
		}
	}

	private void restoreFragmentHome() {
		// En tablet horizontal el home ya está a la izquierda
		if (isTabletLandscape) {
			return;
		}

		// El fragmento actual es el del contenedor, no el primer home
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.frameContainer);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		FragmentHome fhome = new FragmentHome();
		ft.add(R.id.frameContainer, fhome, "FRAGMENT_MENU");
		ft.setCustomAnimations(R.anim.right_in, R.anim.right_out);
		ft.remove(current);
		ft.show(current);
		ft.commitAllowingStateLoss();
	}

	private void setApplicationColor() {
		boolean color = preferences.getBoolean("set_analytic_color", false);

		// The theme colour is reported once per install.
		if (!color) {
			preferences.edit().putBoolean("set_analytic_color", true).apply();
			analytics.setTracker(theme.color, "application");
		}
	}

	private void setBanner() {
	}

	/**
	 * Tablet landscape shows home in frameMenu and the last opened fragment in frameContainer.
	 * Otherwise "current_fragment" is reset to 0 and home fills frameContainer.
	 */
	private void setFragments() {
		if (isTabletLandscape) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentHome = new FragmentHome();

			// Agregar fragment menu
			fragmentManager.beginTransaction()
					.replace(R.id.frameMenu, fragmentHome, "FRAGMENT_MENU")
					.commitAllowingStateLoss();

			// Actualizar el último fragmento a la derecha
			updateLastFragment();
		} else {
			// El Fragment contenedor es el fragment actual
			preferences.edit().putInt("current_fragment", 0).apply();

			// Asignar un Fragmento Home al Fragment
			fragment = new FragmentHome();

			// Reemplazar el FrameContainer por el Fragment
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frameContainer, fragment)
					.commitAllowingStateLoss();
		}

		// Establecer el valor predeterminado del toolbar
		setToolbarTitle(R.string.app_folder, true);
	}

	private void setToolbar() {
		// ToolBar Title --------------------------------------------------------------->
		textTitle = theme.setToolbarTitle(R.id.textTitle);
		setToolbarTitle(R.string.app_folder, true);

		// ToolBar Image --------------------------------------------------------------->
		imageToolbar = theme.setToolbarImage(R.id.imageApp);
		imageToolbar.setOnClickListener(v -> restoreFragmentHome());
	}

	private void setToolbarTitle(int title, boolean icon) {
		// Establecer texto
		((TextView) findViewById(R.id.textTitle)).setText(title);

		// Showing the app icon means the home screen is current, so "current_fragment" is set back
		// to 0.
		if (icon) {
			// El opcion icono de la aplicación
			preferences.edit().putInt("current_fragment", 0).apply();

			// Actualizar el icono de la aplicación
			updateIconApp();
		} else {
			// Imagen
			try {
				imageToolbar.setImageResource(theme.getImageToolBar());
			} catch (NullPointerException e) {
				Log.i(TAG, e.getMessage());
			}

		}
	}

	private void updateIconApp() {
		// Establecer el icono por defecto
		((ImageView) findViewById(R.id.imageApp)).setImageResource(R.mipmap.icon_expenses_2);
	}

	private void updateLastFragment() {
		// -1 appears only when the key was never stored, and then a background image fills the
		// container. For 0 (home) or any unlisted value, fragmentContainer stays null and the
		// container is left unchanged.
		int item = preferences.getInt("current_fragment", -1);
		Fragment fragmentContainer = null;

		if (item == -1) {
			findViewById(R.id.frameContainer).setBackgroundResource(R.drawable.accounting);
		} else {
			switch (item) {
				// Income (1) and expenses (2) both open FragmentAddRecord and differ only in the
				// stored number. The FRAGMENT_ constants are persisted, so their values must stay
				// stable.
				case FRAGMENT_ADD_INCOME:
					preferences.edit().putInt("current_fragment", FRAGMENT_ADD_INCOME).apply();

					fragmentContainer = new FragmentAddRecord();
					break;
				case FRAGMENT_ADD_EXPENSES:
					preferences.edit().putInt("current_fragment", FRAGMENT_ADD_EXPENSES).apply();

					fragmentContainer = new FragmentAddRecord();
					break;
				case FRAGMENT_MOVEMENT_LIST:
					fragmentContainer = new FragmentMovementList();
					break;
				case FRAGMENT_REPORTS_BY_DATE:
					fragmentContainer = new FragmentReportByDate();
					break;
				case FRAGMENT_REPORTS_BY_CATEGORY:
					fragmentContainer = new FragmentReportByCategory();
					break;
				case FRAGMENT_AGENDA:
					fragmentContainer = new FragmentAgenda();
					break;
				case FRAGMENT_BUDGETS:
					fragmentContainer = new FragmentBudgets();
					break;
				case FRAGMENT_ACCOUNTS:
					fragmentContainer = new FragmentAccounts();
					break;
				case FRAGMENT_FREQUENT_RECORDS:
					fragmentContainer = new FragmentFrequentRecords();
					break;
				case FRAGMENT_SETTINGS:
					fragmentContainer = new FragmentSettings();
					break;
			}

			// Verificar si un fragmento esta disponible
			if (fragmentContainer != null) {
				FragmentTransaction fragmentTransaction;
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.frameContainer, fragmentContainer);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Seeds the week, month and year preferences only once per install. The
	 * "update_numeric_preferences" flag blocks later runs, and all month keys get the same value
	 * from today's date.
	 */
	private void updateNumericPreferences() {
		boolean update = preferences.getBoolean("update_numeric_preferences", false);

		if (!update) {
			String currentDate = func.getDate();
			int week = func.getWeekNumber(currentDate);
			int month = func.getMonthNumber(currentDate);
			int year = func.getYearNumber(currentDate);

			// Actualizar las preferencias numericas
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("update_numeric_preferences", true);
			editor.putInt("automatic_backup_weekly", week);
			editor.putInt("report_category_month_number", month);
			editor.putInt("report_date_month_number", month);
			editor.putInt("trend_month_number", month);
			editor.putInt("views_month_number", month);
			editor.putInt("automatic_backup_monthly", month);
			editor.putInt("list_month_number", month);
			editor.putInt("list_year_number", year);
			editor.apply();
		}
	}

	private void verifyCurrency() {
		String currency = database.getISOCode();

		// An empty ISO code is reported as "EMPTY" and makes the user pick a currency.
		if (currency.isEmpty()) {
			Log.i(TAG, "Currency is empty!");

			// Establecer un usuario que no tiene codigo de moneda
			// para poder obtener mas datos sobre los usuarios
			analytics.setTracker("currency", "EMPTY");

			// Dialogo Seleccionar moneda
			dialogCurrency();
		} else {
			Log.i(TAG, "Currency: " + database.getISOCode());

			// Registra el código de moneda
			analytics.setTracker("currency", currency);
		}
	}

	/**
	 * Runs schedule updates and folder cleanup off the UI thread, then builds the interface in
	 * onPostExecute.
	 */
	private class Initialize extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "Opening application Daily Expenses...");
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				// Actualizar tareas programadas si existen
				Schedules schedule = new Schedules(context);
				schedule.updateSchedules();

				// Eliminar archivos de respaldo antiguos
				FileManager file = new FileManager(context);
				file.cleanFolderBackup();
				file.cleanFolderTemp();
			} catch (RuntimeException e) {
				Log.i(TAG, "Error: " + e.getMessage());
			}
			// Pantalla Vertical
			if (getResources().getBoolean(R.bool.isPhone)) {
				// Establecer la orientación vertical
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// Determina si la pantalla es grande
			// y es horizontal para mostrar el
			// fragmentHome a la izquierda del
			// fragmento actual
			isTabletLandscape = getResources().getBoolean(R.bool.isTablet)
					&& getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE;

			// The result is ignored by onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// The interface is not built if the activity is finishing or the task was cancelled.
			if (!isFinishing()) {
				if (!isCancelled()) {
					// Construir la interfaz y verificar la moneda
					setToolbar();
					setFragments();
					setBanner();
					dialogActivePRO();
					verifyCurrency();
				}
			}
		}
	}
}
