package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.dialogfragments.DialogFragmentCalculator;
import mic.app.gastosdiarios_clasico.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.CapturePhotos;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Form for entering one income or expense record. Which one is read from the "edit_fragment"
 * preference.
 */
public class FragmentAddRecord extends Fragment {
	
	private static final String TAG = "ADD_RECORDS";
	/**
	 * These values are compared with the int stored under "edit_fragment" and passed on as
	 * "fragment_categories_list".
	 */
	private static final int FRAGMENT_INCOME = 0, FRAGMENT_EXPENSE = 1;
	private boolean isFirstOpen = true;
	private String currentDate, account, sign;
	private int typeFragment;
	
	// Instancia de clases
	private Context context;
	private Activity activity;
	private Function func;
	private Database database;
	public OnChangeBalanceListener balance;
	
	// Interfaces
	public interface OnChangeBalanceListener {
		void updateBalance();
	}

	// Preferences
	private SharedPreferences preferences;
	
	// Instancia de clases para mostrar mensajes al usuario
	private CustomDialog dialog;
	private CapturePhotos capture;
	
	// EditText
	private EditText editAmount, editDetail;

	// Button
	private Button spinnerAccount, spinnerCategory, spinnerDate, spinnerTime;

	// Instancia de clase para rastrear con Google Analytics.
	private SetAnalytics analytics;
	
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		activity = (Activity) context;
		this.context = context;
		// The host activity must implement OnChangeBalanceListener, or this cast throws
		// ClassCastException as soon as the fragment is attached.
		balance = (OnChangeBalanceListener) activity;	
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.fragment_add_records, container, false);

		// Instancia de las clases
		capture = new CapturePhotos(context, this);
		database = new Database(context);
		dialog = new CustomDialog(context);
		func = new Function(context);
		preferences = func.getSharedPreferences();
		
		// Current account
		account = getSelectedAccount();

		// Obtener el tema actual del usuario.
		Theme theme = new Theme(context, view);
		theme.setScrollMain(R.id.scrollMain);

		// TextView
		TextView textAdd = theme.setTextView(R.id.text01);
		theme.setTextView(R.id.text02);
		theme.setTextView(R.id.text03);
		theme.setTextView(R.id.text04);
		
		// ImageView
		ImageView imageCalculator = view.findViewById(R.id.imageCalculator);
		ImageView imageAmount = view.findViewById(R.id.imageAmount);
		
		// EditText
		editAmount = theme.setEditText(R.id.editAmount);
		editDetail = theme.setEditText(R.id.editDetail);
		
		// Spinner
		spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
		spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
		spinnerDate = theme.setSpinner(R.id.spinnerDate);
		spinnerTime = theme.setSpinner(R.id.spinnerTime);
		
		// Button
		Button buttonSave = theme.setButton(R.id.buttonSave);
		Button buttonCategories = theme.setButton(R.id.buttonCategories);
		
		// Button image
		ImageButton buttonCamera = theme.setImageButton2(R.id.buttonCamera);
		ImageButton buttonGallery = theme.setImageButton2(R.id.buttonGallery);
		
		// Without the PRO screen the account row is hidden, so the account from getSelectedAccount
		// stays fixed.
		if (!func.isScreenPRO()) view.findViewById(R.id.layoutAccount).setVisibility(View.GONE);

		// ImageView - Imagenes pequeñas.
		ImageView imagePhoto01 = view.findViewById(R.id.imagePhoto01);
		ImageView imagePhoto02 = view.findViewById(R.id.imagePhoto02);
		ImageView imagePhoto03 = view.findViewById(R.id.imagePhoto03);
		LinearLayout layoutPhotos = view.findViewById(R.id.layoutPhotos);
		
		// Establacer el ImageView en la clase CapturePhotos.
		capture.setImageViews(imagePhoto01, imagePhoto02, imagePhoto03);
		capture.setLayoutPhotos(layoutPhotos);
	
		// Establecer la cuenta selecionada (Spinner).
		setAccount(account, database.getAccountIcon(account));	
		
		// Establecer el estado inicial del Spinner Category.
		resetSpinnerCategory();	
				
		// Obtener la fecha actual.
		currentDate = func.getDate();

		// Establecer la fecha inicial en el Spinner Date
		spinnerDate.setText(func.getDateToDisplay(currentDate)); 
		
		// Establecer el tipo de componentes dependiendo del fragmento actual. 
		setTypeAdd(textAdd, imageAmount, buttonCategories);
			
		// Establecer los Listener de cada componente 
		imageCalculator.setOnClickListener(v -> showDialogCalculator());

		spinnerCategory.setOnClickListener(v -> showListCategories());

		spinnerAccount.setOnClickListener(v -> showListAccounts());

		spinnerDate.setOnClickListener(v -> showDialogCalendar());
		
		spinnerTime.setOnClickListener(v -> dialog.dialogTime(spinnerTime));

		buttonSave.setOnClickListener(v -> saveMovement());

		buttonCategories.setOnClickListener(v -> editCategories());
		
		buttonCamera.setOnClickListener(v -> capture.takePhotoFromCamera());

		buttonGallery.setOnClickListener(v -> capture.takePhotoFromGallery());
		
		imagePhoto01.setOnClickListener(v -> capture.dialogViewPhoto(0));
		
		imagePhoto02.setOnClickListener(v -> capture.dialogViewPhoto(1));
		
		imagePhoto03.setOnClickListener(v -> capture.dialogViewPhoto(2));

		return view;		
	}
		
	// Al volver al fragmento se actualiza la categoría nueva y la hora actual.
    @Override
    public void onResume() {
    	super.onResume();
    	showKeyboard();
		// Runs on every return, so a category created in ActivityEditCategories and the current
		// time are picked up.
		updateCategoryNew();

    	// Obtener la hora actual.
        spinnerTime.setText(func.getTimeToDisplay(func.getTime()));

        // Instancia de la clase SetAnalytics.
        analytics = new SetAnalytics(context);

    }
	private void showKeyboard(){
		// isFirstOpen limits the keyboard to the first onResume, not every return to the fragment.
		if (isFirstOpen){
			// Configurar y mostrar el teclado
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editAmount, InputMethodManager.SHOW_IMPLICIT);
			editAmount.requestFocus();
			isFirstOpen = false;
		}
	}

	// Resultado de la captura de imagenes desde la camara o galería del dispositivo.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Results other than RESULT_OK are ignored. The camera result uses no Intent data,
				// while the gallery result needs data.
				case CapturePhotos.REQUEST_CAMERA ->
						// Obtener imagen de la cámara.
						capture.attendImageFromCamera();
				case CapturePhotos.REQUEST_GALLERY ->
						// Obtener imagen de la galería del telefono.
						capture.attendImageFromGallery(data);
			}
		}
	}

	// Obtener el resultado del permiso para la camara o galería del dispositivo.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as when the request is cancelled, is not treated as denied,
		// and the intent is dispatched.
		switch (requestCode){
			// Permiso de la cámara.
			case CapturePhotos.REQUEST_PERMISSION_CAMERA -> {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
					// dialogPermission gets the activity-result code, 1001 for camera and 1002 for
					// gallery, not the permission request code.
					dialog.dialogPermission(CapturePhotos.REQUEST_CAMERA);
				} else {
					capture.dispatchIntentCamera();
				}
			}
			// Permiso de la galería.
			case CapturePhotos.REQUEST_PERMISSION_GALLERY -> {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
					dialog.dialogPermission(CapturePhotos.REQUEST_GALLERY);
				} else {
					capture.dispatchIntentGallery();
				}
			}
			default -> super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	// Establecer el tipo de componentes dependiendo del fragmento actual de (Ingresos o gastos). 
	private void setTypeAdd(TextView textAdd, ImageView imageAdd, Button buttonCategories) {
		// Only 0 and 1 assign sign, and saveMovement and showListCategories read sign, so
		// "edit_fragment" must hold FRAGMENT_INCOME or FRAGMENT_EXPENSE. A missing key means
		// expense.
		typeFragment = preferences.getInt("edit_fragment", FRAGMENT_EXPENSE);

		// Si el fragmento actual es para registrar un "gasto".
		if (typeFragment == FRAGMENT_EXPENSE) {
			buttonCategories.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_expense, 0, 0, 0);
			buttonCategories.setText(R.string.dialog_categories_expense);
			imageAdd.setImageResource(R.drawable.cristal_add_expense);
			textAdd.setText(R.string.add_expense);												
			sign = "-";
			
		// Si el fragmento actual es para registrar un "Ingreso".	
		} else if (typeFragment == FRAGMENT_INCOME) {										
			buttonCategories.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_income, 0, 0, 0);
			buttonCategories.setText(R.string.dialog_categories_income);
			imageAdd.setImageResource(R.drawable.cristal_add_income);
			textAdd.setText(R.string.add_income);
			sign = "+";
		}
	}
	
	private void showDialogCalculator() {
		String text = editAmount.getText().toString();

		// Mostrar la calculadora.
		FragmentManager fragmentManager = getFragmentManager();
		DialogFragmentCalculator calculator = DialogFragmentCalculator.newInstance(context, text, result -> {
			// An empty result leaves the current amount as it was.
			if (!result.isEmpty()) {
				editAmount.setText(result);
			}
		});
		calculator.show(fragmentManager, "DIALOG_FRAGMENT_CALCULATOR");
	}
	
	private void showDialogCalendar() {
		// Mostrar el calendario.
		FragmentManager fragmentManager = getFragmentManager();
		DialogFragmentCalendar calendar = DialogFragmentCalendar.newInstance(context, currentDate, date -> {
			// Si la nueva fecha es válida se actualiza el TextView.
			if(!date.isEmpty()){
				currentDate = date;
				spinnerDate.setText(func.getDateToDisplay(date));
			}
		});
		calendar.show(fragmentManager, "DIALOG_FRAGMENT_CALENDAR");
	}
		
	// Método para mostrar el listado de categorias existentes. 
	private void showListCategories() {
		String currentCategory = spinnerCategory.getText().toString();

		// Consultar las categorias guardadas en la DB.
		List<ModelCategories> listCategories = database.getListRowCategories(currentCategory, sign, account, false);

		// Si la lista no está vacía.
		if (!listCategories.isEmpty()) {
			// Listado de categorias.
			Dialog dialog1 = dialog.buildDialog(R.layout.dialog_listview, true);

			ListView listView = dialog.setListViewDialog(R.id.listView);

			AdapterListCategories adapter = new AdapterListCategories(context, func.isTablet(), listCategories);

			listView.setAdapter(adapter);

			listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
				// Only the clicked row is read. Nothing is removed.
				ModelCategories rowCategory = listCategories.get(position);

				setCategory(rowCategory.getCategory(), rowCategory.getResource(), R.color.black);

				dialog1.dismiss();

			});

		// Si no hay categorías disponibles.
		} else {
			// With no categories for this sign and account, the user is offered to create one
			// instead of getting an empty list.
			dialog.dialogCreateCategories(account);
		}
	}

	private void showListAccounts() {
		// Consultar las cuentar guardadas en la DB.
		List<ModelAccounts> listAccount = database.getListRowAccounts(account);

		// Accounts are listed only with a PRO license. Otherwise the license dialog is shown.
		if (func.isPRO()) {
			// Listado de cuentas.
			Dialog dialog1 = dialog.buildDialog(R.layout.dialog_listview, true);

			ListView listView = dialog.setListViewDialog(R.id.listView);

			AdapterListAccounts adapter = new AdapterListAccounts(context, func.isTablet(), listAccount);

			listView.setAdapter(adapter);

			listView.setOnItemClickListener((parent, view, position, id) -> {
				// account is set before setAccount, so later category lookups and saves use the
				// new account.
				ModelAccounts rowAccount = listAccount.get(position);
				// Obtener la cuenta seleccionada.
				account = rowAccount.getAccount();
				// Establecer cuenta seleccionada.
				setAccount(rowAccount.getAccount(), rowAccount.getResource());

				dialog1.dismiss();
			});

		} else {
			dialog.dialogLicenseRequired();
		}
	}
	
	// Método que guarda el movimiento del usuario.
	private void saveMovement() {
		boolean correct = true;
		
		String amount = editAmount.getText().toString();
		String category = spinnerCategory.getText().toString();
		String placeholder = func.getstr(R.string.spinner_category);

		// Validación de campos vacios.
		if (amount.equals("") || amount.equals("0")) {
			correct = false;
			dialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);

		} else if (category.equals(placeholder)) {
			correct = false;
			
			if (sign.equals("+")) {
				dialog.createDialog(R.string.message_attention_11, "", R.layout.dialog_attention);
				
			} else {
				dialog.createDialog(R.string.message_attention_02, "", R.layout.dialog_attention);
			}
		
		} else if (account.equals("")) {
			correct = false;
			dialog.createDialog(R.string.message_attention_24, "", R.layout.dialog_attention);

		} else {
			// Verificar si el usuario ingresó un número válido.
			if (func.isNotValidDouble(amount)) {
				correct = false;

				String message = func.getstr(R.string.message_attention_46);
				dialog.createDialog(R.string.message_attention_01, message, R.layout.dialog_attention);
			}
		}
		
		// Si los datos ingresados por el usuario son correctos.
		if (correct) {
			// Obtener hora a través de nuestra función
			String time = func.getTimeApp(spinnerTime.getText().toString());
			
			// Enviar datos a Google Analytics.
			String type = (sign.equals("+"))? "income" : "expense";
			// analytics is created in onResume, so saving relies on onResume having run first.
			analytics.setTracker("new_record", type);
			
			// Guardar fotos temporales.
			capture.saveTempPhotos();
			
			// Guardar movimiento en la DB.
			database.writeMovement(0, spinnerAccount.getText().toString(), spinnerCategory.getText().toString(),
					func.getFormattedValue(amount), sign, editDetail.getText().toString(), currentDate, time,
					capture.getPhotoNames(), "", true, false);

			func.toast(R.string.message_toast_01);

			// Actualizar la información de neto y balance.
			updateBalanceView();

			// Verificar y sugerir al usuario calificar la aplicación.
			suggestionToRateApp();

			// Resetear vistas.
			resetViews();
		}
	}

	// Resetear vistas.
	private void resetViews(){
		// Limpiar los campos de monto y detalle.
		editAmount.setText("");
		editDetail.setText("");

		// Establecer el estado inicial del Spinner Category.
		resetSpinnerCategory();

		// Obtener el foco en el campo Amount.
		editAmount.requestFocus();

		// Resetear las fotos en CapturePhotos.
		capture.clearPhotos();
	}

	// Actualizar el TextView de Net y Balance.
	private void updateBalanceView() {
		// The balance listener is called only in tablet landscape.
		if (func.isTabletLandscape()) balance.updateBalance();
	}
	
	// Actualizar la nueva categoria creada.
	private void updateCategoryNew() {
		// Nueva categoría.
		String newCategory = preferences.getString("new_category", "");
		
		// Existe una nueva categoría registrada.
		if (!newCategory.isEmpty()) {
			
			// Se elimino la categoria actual.
			if (newCategory.equals("delete_category")) {
				// "delete_category" is a marker meaning the current category was removed, not a
				// category name.
				resetSpinnerCategory();
				
			} else {
				// Both keys are reset right after this, so a category handed back from
				// ActivityEditCategories is applied only once.
				int icon = preferences.getInt("icon_category", R.drawable.category_empty);
				setCategory(newCategory, icon, R.color.black);
			}
		}
		
		// Establecer el icono por defecto.
		preferences.edit().putInt("icon_category", R.drawable.category_empty).apply();
		
		// Eliminar la categoria.
		preferences.edit().putString("new_category", "").apply();
	}

	// Establecer la cuenta en el Spinner cuenta.
	private void setAccount(String accountName, int icon) {
		// Every account change is also stored in "account_name". The category is reset because
		// categories are listed per account.
		preferences.edit().putString("account_name", accountName).apply();

		spinnerAccount.setText( accountName);
		spinnerAccount.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.down_simple, 0);

		resetSpinnerCategory();
	}

	// Establecer el estado inicial del Spinner Category.
	private void resetSpinnerCategory() {
		// The placeholder text doubles as the "no category" marker that saveMovement checks.
		setCategory(func.getstr(R.string.spinner_category), R.drawable.category_empty, R.color.grey_600);
	}
	
	// Establecer la categoría, el icono y el color del Spinner Category.
	private void setCategory(String category, int icon, int color) {
		spinnerCategory.setText(category);
		spinnerCategory.setTextColor(context.getResources().getColor(color));
		
		// An icon id that no longer resolves is logged, and the drawable already on the spinner is
		// kept.
		try {
			spinnerCategory.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.down_simple, 0);
		} catch (Resources.NotFoundException e) {
			Log.i(TAG, "Error: " + e.getMessage());
		}		
	}

	// Método que lanza una actividad para administrar las categorías existentes.
	private void editCategories() {
		// These preferences pass the account, tab state and income or expense type to
		// ActivityEditCategories. The chosen category comes back through "new_category" in
		// onResume.
		preferences.edit().putString("account_name", account).apply();
		preferences.edit().putBoolean("hide_tab_layout", true).apply();
		preferences.edit().putInt("fragment_categories_list", typeFragment).apply();

        startActivity(new Intent(activity, ActivityEditCategories.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}

	// Invocación de la actividad para calificar la aplicación en Google Play.
	private void suggestionToRateApp(){		
		// The counter defaults to 1 and the goal to 20. The first save reads 1, and the dialog
		// opens on the save that reads 20. Cancel moves the goal to 40, so the prompt comes back
		// twenty saves later.
		boolean askRate = preferences.getBoolean("ask_rate", true);
		
		int savedExpenses = preferences.getInt("saved_expenses", 1);
		int goalToAsk = preferences.getInt("goal_to_ask", 20);

		if (savedExpenses >= goalToAsk && askRate) {
			Dialog dialog1 = dialog.buildDialog(R.layout.dialog_rate_app, true);

			dialog.setTextDialog(R.id.text1);
			dialog.setTextDialog(R.id.text2);
			
			ImageView imageStar01 = dialog1.findViewById(R.id.imageStar01);
			ImageView imageStar02 = dialog1.findViewById(R.id.imageStar02);
			ImageView imageStar03 = dialog1.findViewById(R.id.imageStar03);
			ImageView imageStar04 = dialog1.findViewById(R.id.imageStar04);
			ImageView imageStar05 = dialog1.findViewById(R.id.imageStar05);
			
			startAnimation(imageStar01, imageStar02, imageStar03, imageStar04, imageStar05);
			
			Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
			Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);
			
			CheckBox checkDontShow = dialog.setCheckBoxDialog(R.id.checkDontShow);
			checkDontShow.setVisibility(View.VISIBLE);
			
			// Button OK.
			buttonOk.setOnClickListener(v -> {
				preferences.edit().putBoolean("ask_rate",false).apply();
				
				try {
					// If no app handles the market scheme, ActivityNotFoundException falls back to
					// opening the web store address in a browser.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + (func.getPackageApp()))));
						
				} catch (ActivityNotFoundException e) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://play.google.com/store/apps/" + (func.getPackageApp()))));
				}

				dialog1.dismiss();

			});

			// Button cancel
			buttonCancel.setOnClickListener(v -> {
				preferences.edit().putInt("goal_to_ask", goalToAsk + 20).apply();
				dialog1.dismiss();

			});
			
			// Checkbox "no volver a mostrar este mensaje".
			checkDontShow.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.edit().putBoolean("ask_rate", !isChecked).apply());

        }
		
		// Incremented on every saved record, income or expense, whether or not the dialog was
		// shown.
		preferences.edit().putInt("saved_expenses",(savedExpenses + 1)).apply();	
	}

	// Permite obtener la cuenta seleccionada.
	private String getSelectedAccount() {
		// Obtener la primera cuenta seleccionada.
		String account = database.getFirstSelectedAccount();

		// Si todas las cuentas estan seleccionadas.
		if (account.equals(func.getstr(R.string.all))){
			// Listar las cuentas disponibles.
			List<String> list = database.getListAccounts();

			// When "all" accounts are selected, the first account is used. With no accounts, the
			// R.string.cash name is used.
			if (!list.isEmpty()){
				account = list.get(0);
			}else {
				account = func.getstr(R.string.cash);
			}

		}

		return account;
	}

	// Método para la animación de las estrellas al sugerir calificar la aplicación.
    private void startAnimation(ImageView imageView1, ImageView imageView2, ImageView imageView3, ImageView imageView4, ImageView imageView5) {
		Animation animFadein1 = AnimationUtils.loadAnimation(context, R.anim.start_animation_01);
		Animation animFadein2 = AnimationUtils.loadAnimation(context, R.anim.start_animation_02);
		Animation animFadein3 = AnimationUtils.loadAnimation(context, R.anim.start_animation_03);
		Animation animFadein4 = AnimationUtils.loadAnimation(context, R.anim.start_animation_04);
		Animation animFadein5 = AnimationUtils.loadAnimation(context, R.anim.start_animation_05);

		imageView1.startAnimation(animFadein1);
		imageView2.startAnimation(animFadein2);
		imageView3.startAnimation(animFadein3);
		imageView4.startAnimation(animFadein4);
		imageView5.startAnimation(animFadein5);
	}
	
	/**
	 * Hides the keyboard opened for editAmount. HIDE_IMPLICIT_ONLY leaves it open if it was shown
	 * explicitly.
	 */
	@Override
	public void onDestroy() {
		// Obtener el windowToken del EditText
		IBinder windowToken = editAmount.getWindowToken();
		
		// Configurar y ocultar el teclado en Android
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY);
		super.onDestroy();		
	}
}
