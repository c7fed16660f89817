/*
 * Lets the user edit an existing income or expense movement, or copy it into a new one, and writes
 * the result back to the database. onCreate builds the photo capture, database, dialog and
 * function helpers, wires each widget's click handler and calls updateView last. updateView loads
 * the row whose _id came in the intent and fills both the widgets and the fields kept in this
 * class. The pickers for account, category, date, time and amount change those fields or widgets.
 * saveMovement reads them back, validates them, and either updates a transfer or writes the
 * movement with its photos before finishing.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.dialogfragments.DialogFragmentCalculator;
import mic.app.gastosdiarios_clasico.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelPhoto;
import mic.app.gastosdiarios_clasico.utils.CapturePhotos;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityEditRecords extends FragmentActivity {

    private static final String ADS = "BANNER_VIEW";
    private static final String TAG = "ACTIVITY_EDIT_RECORDS";

    private SharedPreferences preferences;
    private CustomDialog dialog;
    private CapturePhotos capture;
    private Database database;
    private Function func;

    /**
     * Both are read from the loaded row: isTransfer sends saveMovement to the transfer update and
     * swaps the account, category and date pickers for a message, and isConfirmed is passed back
     * to writeMovement as loaded.
     */
    private boolean isTransfer, isConfirmed;
    private EditText editAmount, editDetail;
    private ImageView imageAmount;
    private TextView textAdd;
    private Button buttonCategories;
    private Button spinnerAccount, spinnerCategory, spinnerDate, spinnerTime;
    private RelativeLayout relativeLayoutPhotos;
    private FrameLayout layoutBanner;

    /**
     * Holds the row _id from the intent, but updateView sets it to 0 for a copy, so saveMovement
     * passes 0 for a copy and the original id for an edit.
     */
    private long id;
    /**
     * Holds the stored date string, not the display text on spinnerDate, so saveMovement uses this
     * value and the calendar dialog must update it.
     */
    private String date;
    /**
     * isoCode and dateIdx come from the row and are only passed to updateTransfer; sign is "+" for
     * income, and any other value is handled as expense.
     */
    private String isoCode, dateIdx, sign, category, account, detail;

    /**
     * Puts the current account and a flag to hide the tab layout into shared preferences under
     * fixed keys before ActivityEditCategories is started.
     */
    private void editCategories() {
        // Save account name in SharedPreferences for next Activity.
        preferences.edit().putString("account_name", account).apply();
        preferences.edit().putBoolean("hide_tab_layout", true).apply();

        Intent intent = new Intent(this, ActivityEditCategories.class);
        startActivity(intent);

        // Custom animation for start activity.
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Needs a cursor already positioned on a row, as updateView ensures with moveToFirst; it
     * yields one ModelPhoto per name that func.stringToList returns, or an empty list if it
     * returns none.
     */
    private List<ModelPhoto> getPhotos(Cursor cursor) {
        // Get string from database and convert to list.
        String photosString = database.getString(cursor,"picture");
        List<String> names = func.stringToList(photosString);

        // Load all photos if exist.
        List<ModelPhoto> photos = new ArrayList<>();
        for (String name : names)
            photos.add(new ModelPhoto(name));

        return photos;
    }

    /**
     * Starts from the first selected account, but when that equals the localized "all" label it
     * falls back to the first listed account, or to the localized cash label when no accounts
     * exist. updateView replaces this value when a row loads.
     */
    private String getSelectedAccount() {
        String account = database.getFirstSelectedAccount();

        if (account.equals(func.getstr(R.string.all))) {
            List<String> accounts = database.getListAccounts();
            if (!accounts.isEmpty())
                account = accounts.get(0);
            else
                account = func.getstr(R.string.cash);
        }
        return account;
    }

    private void loadBanner() {
    }

    /**
     * The placeholder text restored here is what saveMovement treats as "no category chosen", so a
     * reset forces a new choice before saving.
     */
    private void resetSpinnerCategory() {
        // Reset spinner category.
        setCategory(func.getstr(R.string.spinner_category),R.drawable.category_empty,R.color.grey_600);
    }

    /**
     * Reads the widgets back into the fields, then checks in order: amount empty or "0", category
     * still the placeholder, amount not a valid double. Only the first failing check shows its
     * dialog, and nothing is saved when any check fails. For example, amount "0" with no category
     * shows only the amount message.
     */
    private void saveMovement() {
        String defaultCategory = func.getstr(R.string.spinner_category);

        String amount = editAmount.getText().toString();
        // The time button holds the display form set in updateView, so it is converted back with
        // getTimeApp before saving.
        String time = func.getTimeApp(spinnerTime.getText().toString());
        account = spinnerAccount.getText().toString();
        category = spinnerCategory.getText().toString();
        detail = editDetail.getText().toString();

        boolean isOk = true;

        // Only the exact strings "" and "0" match here; a value such as "0.0" passes on to the
        // later checks.
        if (amount.equals("") || amount.equals("0")) {
            // Show amount error.
            isOk = false;
            dialog.createDialog(R.string.message_attention_01,"",R.layout.dialog_attention);

        } else if (category.equals(defaultCategory)) {
            // Show category error.
            isOk = false;
            dialog.createDialog(R.string.message_attention_03,"",R.layout.dialog_attention);

        } else if (func.isNotValidDouble(amount)) {
            // Show double number error.
            isOk = false;
            String message = func.getstr(R.string.message_attention_46);
            dialog.createDialog(R.string.message_attention_01,message,R.layout.dialog_attention);
        }

        String formattedAmount = func.getFormattedValue(amount);

        if (isOk) {
            // A transfer gets only amount, detail, date and time updated, passed together with
            // dateIdx and isoCode; its account, category and photos are not sent.
            if (isTransfer) {
                // If is movement transfer, only update some fields.
                database.updateTransfer(formattedAmount,detail,date,time,dateIdx,isoCode);
                Log.i(TAG,"update transfer: " + dateIdx);

            } else {
                // Write new and copy movement.
                capture.saveTempPhotos();
                database.writeMovement((int)id, account, category, formattedAmount, sign,
                        detail, date, time, capture.getPhotoNames(), "", isConfirmed, isTransfer);
            }

            func.toast(R.string.message_toast_01);
            this.finish();
        }
    }

    /**
     * Called both at load and from the account list. Because it always resets the category,
     * updateView must call setCategory after it, or the loaded category would be replaced by the
     * placeholder.
     */
    private void setAccount(String account, int resource) {
        // Set selected account in spinner and save in SharedPreferences.
        preferences.edit().putString("account_name", account).apply();
        spinnerAccount.setText(account);
        spinnerAccount.setCompoundDrawablesWithIntrinsicBounds(resource,0,R.drawable.down_simple,0);

        // Reset spinner category.
        resetSpinnerCategory();
    }

    private void setBanner() {
    }

    /**
     * Text and colour are set before the drawable, so a missing icon resource only logs and leaves
     * the chosen text in place.
     */
    private void setCategory(String category, int resource, int color) {
        // Set selected category in spinner.
        spinnerCategory.setText(category);
        spinnerCategory.setTextColor(getResources().getColor(color));

        try {
            spinnerCategory.setCompoundDrawablesWithIntrinsicBounds(resource,0,R.drawable.down_simple, 0);

        } catch (Resources.NotFoundException re) {
            Log.i(TAG,"Error: " + re.getMessage());
        }
    }

    /**
     * Switches the categories button, header image and header text between income and expense. It
     * also stores 0 for income or 1 for expense under fragment_categories_list in preferences.
     */
    private void setTypeAdd(String sign, TextView textAdd, ImageView imageAdd, Button buttonCategories) {
        if (sign.equals("+")) {
            // Set type add INCOME.
            buttonCategories.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_income,0,0,0);
            buttonCategories.setText(R.string.dialog_categories_income);
            imageAdd.setImageResource(R.drawable.cristal_add_income);
            textAdd.setText(R.string.add_income);
            preferences.edit().putInt("fragment_categories_list",0).apply();
        } else {
            // Set type add EXPENSE.
            buttonCategories.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_expense,0,0,0);
            buttonCategories.setText(R.string.dialog_categories_expense);
            imageAdd.setImageResource(R.drawable.cristal_add_expense);
            textAdd.setText(R.string.add_expense);
            preferences.edit().putInt("fragment_categories_list",1).apply();
        }
    }

    private void showBanner(boolean show) {
        layoutBanner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the calculator seeded with the current amount text; an empty result leaves the amount
     * as it was.
     */
    private void showDialogCalculator() {
        DialogFragmentCalculator.newInstance(this,editAmount.getText().toString(),(amount)-> {
            if (!amount.isEmpty())
                editAmount.setText(amount);

        }).show(getSupportFragmentManager(),"DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * Opens the calendar on the stored date; a non-empty result replaces the date field and shows
     * its display form on the button.
     */
    private void showDialogCalendar() {
        DialogFragmentCalendar.newInstance(this,date,(selectedDate)-> {
            if (!selectedDate.isEmpty()) {
                date = selectedDate;
                spinnerDate.setText(func.getDateToDisplay(date));
            }

        }).show(getSupportFragmentManager(),"DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Built by updateView when the id is 0 or no row matches. The dialog shows the requested id,
     * and its close button dismisses it and finishes the activity, since there is nothing to edit.
     */
    private void showDialogError() {
        Dialog dialog = this.dialog.buildDialog(R.layout.dialog_attention,true);

        TextView textLine1 = this.dialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = this.dialog.setTextDialog(R.id.textLine2);

        textLine1.setText(R.string.message_error_try_again);
        textLine2.setText("id = " + id);

        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setText(R.string.button_close);
        buttonOk.setOnClickListener((v)-> {
            dialog.dismiss();
            this.finish();
        });
    }

    /**
     * Attached by updateView to the account, category and date buttons of a transfer in place of
     * their normal pickers.
     */
    private void showDialogMessage() {
        String message = func.getstr(R.string.message_transfer_02);
        this.dialog.createDialog(R.string.message_transfer_01,message,R.layout.dialog_attention);
    }

    /**
     * The account list is fetched with the current account but only shown to PRO users. Choosing
     * an entry updates the account field and, through setAccount, clears the category.
     */
    private void showListAccounts() {
        List<ModelAccounts> accounts = database.getListRowAccounts(account);

        if (func.isPRO()) {
            // If is pro show list accounts.
            Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview,true);
            ListView listView = this.dialog.setListViewDialog(R.id.listView);

            listView.setAdapter(new AdapterListAccounts(this,func.isTablet(),accounts));
            listView.setOnItemClickListener((parent, view, position, id)-> {
                ModelAccounts model = accounts.get(position);
                account = model.getAccount();
                setAccount(model.getAccount(),model.getResource());
                dialog.dismiss();
            });
        } else {
            // If is no pro show pro dialog.
            this.dialog.dialogLicenseRequired();
        }
    }

    /**
     * Lists categories for the current sign and account, passing the category shown now. When the
     * list is empty, the create-categories dialog for this account opens instead.
     */
    private void showListCategories() {
        String category = spinnerCategory.getText().toString();
        List<ModelCategories> categories = database.getListRowCategories(category, sign, account,false);

        if (!categories.isEmpty()) {
            Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview,true);
            ListView listView = this.dialog.setListViewDialog(R.id.listView);

            listView.setAdapter(new AdapterListCategories(this,func.isTablet(),categories));
            listView.setOnItemClickListener((parent, view, position, id)-> {
                ModelCategories model = categories.get(position);
                setCategory(model.getCategory(),model.getResource(),R.color.black);
                dialog.dismiss();
            });

        } else {
            // If is no categories.
            this.dialog.dialogCreateCategories(account);
        }
    }

    /**
     * Loads the movement named by the id extra; an id of 0 (the default) or one with no matching
     * row leads to the error dialog. With copy_record set, the values load normally, then id
     * becomes 0 and the title changes to copy, so saving writes a new movement.
     */
    private void updateView() {
        Intent intent = getIntent();
        boolean isCopyRecord = intent.getBooleanExtra("copy_record",false);

        id = intent.getLongExtra("id",0);
        String query = "SELECT * FROM table_movements WHERE _id = '" + id + "'";
        Cursor cursor = database.getCursor(query);

        Log.i(TAG,"id: " + id);

        if (id > 0 && cursor.moveToFirst()) {
            Currency currency = new Currency(this);
            Log.i(TAG,"sql: " + query);

            category = database.getString(cursor,"category");
            account = database.getString(cursor,"account");
            double amount = database.getDouble(cursor,"amount");
            sign = database.getString(cursor,"sign");
            detail = database.getString(cursor,"detail");
            date = database.getString(cursor,"date");
            String time = database.getString(cursor,"time");
            isoCode = database.getString(cursor,"iso_code");
            dateIdx = database.getString(cursor,"date_idx");
            isTransfer = database.getBoolean(cursor,"transfer");
            isConfirmed = database.getBoolean(cursor,"confirmed");

            // Icons are looked up before any widget is set, and the transfer flag is passed for
            // the category icon.
            int accountRes = database.getAccountIcon(account);
            int categoryRes = database.getCategoryIcon(category,sign,account,isTransfer);

            // Photos from the row go to the capture helper; for a transfer the photo area is then
            // hidden.
            capture.setPhotos(getPhotos(cursor));
            capture.loadPhotos();

            // For event "Copy record".
            if (isCopyRecord) {
                id = 0;
                TextView textTitle = findViewById(R.id.textTitle);
                textTitle.setText(R.string.copy);
            }

            if (isTransfer) {
                // For transfer movement.
                relativeLayoutPhotos.setVisibility(View.GONE);
                spinnerCategory.setOnClickListener((view)-> showDialogMessage());
                spinnerAccount.setOnClickListener((view)-> showDialogMessage());
                spinnerDate.setOnClickListener((view)-> showDialogMessage());
            }

            // Set all widgets whit correct values.
            setAccount(account,accountRes);
            setCategory(category,categoryRes,R.color.black);
            setTypeAdd(sign,textAdd,imageAmount,buttonCategories);
            editAmount.setText(currency.roundDouble(amount));
            spinnerAccount.setText(account);
            spinnerCategory.setText(category);
            editDetail.setText(detail);
            spinnerDate.setText(func.getDateToDisplay(date));
            spinnerTime.setText(func.getTimeToDisplay(time));

        } else {
            showDialogError();
        }

        // Closed in both branches, after every value needed from the row has been read.
        cursor.close();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(TAG,"onActivityResult()");

        if (resultCode == RESULT_OK) {
            if (requestCode == CapturePhotos.REQUEST_CAMERA) {
                // Get photo from camera.
                capture.attendImageFromCamera();

            } else if (requestCode == CapturePhotos.REQUEST_GALLERY) {
                // Get photo from gallery.
                capture.attendImageFromGallery(intent);
            }
        }
    }

    /**
     * Reached from the title image click and from onKeyDown; the view argument is not used.
     */
    public void onBackPressed(View view) {
        super.onBackPressed();

        // Custom animation for close activity.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_records);

        capture = new CapturePhotos(this);
        database = new Database(this);
        dialog = new CustomDialog(this);
        func = new Function(this);

        // Initialization global variable.
        account = getSelectedAccount();

        // Initialization SharedPreferences.
        preferences = func.getSharedPreferences();

        Theme theme = new Theme(this,findViewById(android.R.id.content));
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);

        relativeLayoutPhotos = findViewById(R.id.relativeLayoutPhotos);

        theme.setLayoutMain(R.id.layoutMain);
        theme.setScrollMain(R.id.scrollMain);

        textAdd = theme.setTextView(R.id.text01);
        theme.setTextView(R.id.text02);
        theme.setTextView(R.id.text03);
        theme.setTextView(R.id.text04);

        layoutBanner = findViewById(R.id.layoutBanner);
        layoutBanner.setBackgroundResource(theme.getBackgroundColor());
        layoutBanner.setVisibility(View.GONE);

        ImageView imageCalculator = findViewById(R.id.imageCalculator);

        imageAmount = findViewById(R.id.imageAmount);
        // Shows expense until setTypeAdd applies the loaded row's sign.
        imageAmount.setImageResource(R.drawable.cristal_add_expense);

        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);

        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        spinnerDate = theme.setSpinner(R.id.spinnerDate);
        spinnerTime = theme.setSpinner(R.id.spinnerTime);

        ImageView imagePhoto01 = findViewById(R.id.imagePhoto01);
        ImageView imagePhoto02 = findViewById(R.id.imagePhoto02);
        ImageView imagePhoto03 = findViewById(R.id.imagePhoto03);
        LinearLayout layoutPhotos = findViewById(R.id.layoutPhotos);

        capture.setImageViews(imagePhoto01,imagePhoto02,imagePhoto03);
        capture.setLayoutPhotos(layoutPhotos);

        ImageButton buttonCamera = theme.setImageButton(R.id.buttonCamera);
        buttonCamera.setOnClickListener((view)-> capture.takePhotoFromCamera());

        ImageButton buttonGallery = theme.setImageButton(R.id.buttonGallery);
        buttonGallery.setOnClickListener((view)-> capture.takePhotoFromGallery());

        // Each photo slot opens the viewer for its index: 0, 1 or 2.
        imagePhoto01.setOnClickListener((view)-> capture.dialogViewPhoto(0));
        imagePhoto02.setOnClickListener((view)-> capture.dialogViewPhoto(1));
        imagePhoto03.setOnClickListener((view)-> capture.dialogViewPhoto(2));

        ImageButton imageTitle = findViewById(R.id.imageTitle);
        imageTitle.setOnClickListener(this::onBackPressed);

        imageCalculator.setOnClickListener((view)-> showDialogCalculator());
        spinnerCategory.setOnClickListener((view)-> showListCategories());
        spinnerAccount.setOnClickListener((view)-> showListAccounts());
        spinnerDate.setOnClickListener((view)-> showDialogCalendar());
        spinnerTime.setOnClickListener((view)-> dialog.dialogTime(spinnerTime));

        buttonCategories = theme.setButton(R.id.buttonCategories);
        buttonCategories.setOnClickListener((view)-> editCategories());

        Button buttonSave = theme.setButton(R.id.buttonSave);
        buttonSave.setOnClickListener((view)-> saveMovement());

        updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed(getWindow().getDecorView().findViewById(android.R.id.content));

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG,"requestCode: " + requestCode);

        switch (requestCode) {
            case CapturePhotos.REQUEST_PERMISSION_CAMERA:
                // Request permission camera.
                boolean deniedCamera = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED;
                if (deniedCamera) dialog.dialogPermission(CapturePhotos.REQUEST_CAMERA);
                else capture.dispatchIntentCamera();
                break;

            case CapturePhotos.REQUEST_PERMISSION_GALLERY:
                // Request permission gallery.
                boolean deniedGallery = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED;
                if (deniedGallery) dialog.dialogPermission(CapturePhotos.REQUEST_GALLERY);
                else capture.dispatchIntentGallery();
                break;

            default:
                // Others request permission.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initialization Google Analytics.
        new SetAnalytics(this);

        // Set Ad Banner.
        setBanner();
    }
}
