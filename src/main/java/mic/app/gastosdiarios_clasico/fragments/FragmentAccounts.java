/*
 * Lists the accounts in table_accounts, keeps each account's stored income, expense and balance up
 * to date, and shows per-currency totals above the list. Tapping a row stores its _id in pointer
 * and moves the shared cursor to that row; the edit, delete, details, reset and change-icon
 * actions then read that row. Edits are held in the account* fields until SaveAccount writes them.
 * Transfers write a pair of opposite movements, going through a currency converter first when the
 * two accounts use different currencies. Changes are followed by asyncUpdate, which recomputes
 * every balance in the background and then refreshes the totals and the list.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.adapters.AdapterAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterCurrencies;
import mic.app.gastosdiarios_clasico.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterSimpleText;
import mic.app.gastosdiarios_clasico.adapters.ItemClickSupport;
import mic.app.gastosdiarios_clasico.dialogfragments.DialogFragmentCalculator;
import mic.app.gastosdiarios_clasico.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.models.ModelSimpleText;
import mic.app.gastosdiarios_clasico.models.Section;
import mic.app.gastosdiarios_clasico.utils.AddNewCurrencies;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.RequestExchange;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Menu actions, the edit dialog and the save task all share one list cursor, one pointer and one
 * set of account* working fields, so they act on whichever account was tapped or opened most
 * recently.
 */
public class FragmentAccounts extends Fragment
{

    //--------------------------------------
    // Variables
    //--------------------------------------

    private static final String TAG             = "ACCOUNT_TAG";

    /**
     * Compared with the tapped row's position in the action list built by showMenuActions; reset
     * and change-icon are appended after whatever func.getListActions(true) returns, so they land
     * on 3 and 4 only when that list has three entries.
     */
    private static final int ACCOUNT_EDIT       = 0;
    private static final int ACCOUNT_DELETE     = 1;
    private static final int ACCOUNT_DETAILS    = 2;
    private static final int ACCOUNT_RESET      = 3;
    private static final int ACCOUNT_CHANGE_ICON= 4;

    /**
     * Values of the "account_selection" preference; here they only decide whether a newly created
     * account starts with its selected flag set.
     */
    private static final int SELECTION_ONE_ACCOUNT   = 1;
    private static final int SELECTION_ALL_ACCOUNTS  = 3;

    private Activity      activity;
    private Context       context;
    private Dialog        dlgEdit;
    private SetAnalytics  analytics;
    private SharedPreferences preferences;
    private CustomDialog  dialogo;
    private Currency      currency;
    private IconFactory   iconFactory;
    private Function      func;
    /**
     * Static, so every instance shares it; each onCreateView replaces it with a new Database built
     * on that fragment's context.
     */
    private static Database    database;

    private AdapterAccounts adapter;

    /**
     * Set by editAccount and read by SaveAccount to choose between the plain duplicate-name check
     * and the check that skips the row at pointer.
     */
    private boolean isNewAccount;
    /**
     * Stops two asyncUpdate runs from reading and writing balances at the same time; see
     * doInBackground.
     */
    private boolean isWorking = false;
    private CheckBox checkDelete;
    private EditText editAccountName, editDetail, editAmount, editInitialBalance, editLimitPositive, editLimitNegative;
    private Button spinnerType, spinnerCurrency, buttonSave, spinnerDate, spinnerTime, spinnerSource, spinnerTarget;
    private ImageView imageAccount, imageBalance, imageTotal;
    private LinearLayout layoutPositive, layoutNegative, layoutProgress, layoutLine1, layoutLine2;
    private ListView listAccounts;
    private String appIsoCode, accountIsoCode, accountIcon, accountName, accountDescription, accountSign, currentDate;
    /**
     * Cursor behind the account list, replaced by updateAdapter. getString, getDouble and
     * getBoolean read whatever row it is on, so its position matters to every menu action.
     */
    private Cursor cursor;
    private TextView textTotal1, textTotal2, textTotal3, textTotal4;

    /**
     * _id of the row tapped in showMenuActions, or 0 after editAccount(true). SaveAccount, delete,
     * the icon change and getAvailableBalance all use it as the account id.
     */
    private int pointer;
    private boolean accountIsBalancePositive;
    private boolean accountIsIncludeForTotal;
    private boolean accountIsSelected;
    private double accountInitialBalance;
    private double accountPositiveMax;
    private double accountNegativeMax;
    /**
     * accountRate is 1 for a new account or the stored rate when editing, and is passed to
     * writeAccount as it is.
     */
    private double accountRate, accountIncome, accountExpense, accountBalance;

    //--------------------------------------
    // Methods Lifecycle
    //--------------------------------------

    public FragmentAccounts() {
    }

    /**
     * The cast needs the host context to be an Activity; both references are kept for the helpers
     * built in onCreateView and for the icon gallery's grid.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
    }

    /**
     * Builds the helpers, creates the default accounts when the accounts table is empty, binds the
     * list to an ordered cursor, wires the new, transfer and rate-update buttons, and then starts
     * an asyncUpdate so the stored balances and totals are recomputed before the list is shown.
     * database must exist before getCursorAccount runs, which is why it is created first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_accounts, container, false);

        // Instantiating utils
        currency  = new Currency(context);
        func      = new Function(context);
        dialogo   = new CustomDialog(context);
        database  = new Database(context);
        Theme mytheme = new Theme(context, rootView);

        // Defining variables
        preferences = func.getSharedPreferences();
        appIsoCode  = database.getISOCode();
        // Read from ActivityMain's static field, so that activity has to have set it before this
        // view is built; the adapter and the icon gallery both use it.
        iconFactory = ActivityMain.iconFactory;

        // Customizing theme
        mytheme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        textTotal1 = mytheme.setTotalText(R.id.textTotal1);
        textTotal2 = mytheme.setTotalText(R.id.textTotal2);
        textTotal3 = mytheme.setTotalText(R.id.textTotal3);
        textTotal4 = mytheme.setTotalText(R.id.textTotal4);
        layoutLine1 = rootView.findViewById(R.id.layoutTotalLine1);
        layoutLine2 = rootView.findViewById(R.id.layoutTotalLine2);

        layoutProgress = rootView.findViewById(R.id.layoutProgress);
        mytheme.setTextView(R.id.textProgress);
        Button buttonNew = mytheme.setButton(R.id.buttonNewAccount);
        Button buttonTransfer = mytheme.setButton(R.id.buttonTransfer);
        ImageButton imageButtonUpdate = rootView.findViewById(R.id.imageButtonUpdate);
        mytheme.changeDrawableColor(imageButtonUpdate, mytheme.getDialogTextColor());
        imageButtonUpdate.setBackgroundResource(mytheme.getButtonBackground());

        // Creating accounts
        if (database.isEmpty("table_accounts")) {
            // Seeding the table here means the list and readingDatabase have rows to work with on
            // first use.
            database.createAccounts(false);
        }

        // Creating and updating cursor...
        cursor  = getCursorAccount();

        // Creating adapter, listview and action
        adapter = new AdapterAccounts(context, cursor, database, currency, preferences, iconFactory);
        listAccounts = mytheme.setListView(R.id.listAccounts);
        listAccounts.setAdapter(adapter);
        // The row id given to the listener becomes pointer and is then used as the account's _id
        // in queries; the position is used to move the shared cursor back to the tapped row.
        listAccounts.setOnItemClickListener((parent, view, position, id) -> showMenuActions(view, position, id));

        //----------------------------------
        // Listens button
        //----------------------------------

        buttonNew.setOnClickListener(v -> editAccount(true));

        buttonTransfer.setOnClickListener(v -> dialogTransfer());

        imageButtonUpdate.setOnClickListener(v -> updateRates());

        // Updating total balance
        new asyncUpdate().execute();

        return rootView;
    }

    /**
     * analytics is created here rather than in onCreateView, so save() depends on onResume having
     * run before a transfer is written.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Instantiating analitycs
        analytics = new SetAnalytics(context);
    }

    //--------------------------------------
    // Methods custom
    //--------------------------------------

    private Cursor getCursorAccount() {
        // Included accounts come first (include_total DESC), then by name. List positions follow
        // this order, which is what lets showMenuActions move the cursor to the tapped position.
        return database.getCursorOrder("table_accounts", "*", "include_total DESC, account");
    }

    /**
     * Returns the account on the first row of an unordered query, or the localized cash label when
     * the table has no rows. delete uses it to pick another account after removing one.
     */
    private String getFirstAccount() {
        String account = "";
        Cursor cursor  = database.getCursorOrder("table_accounts", "account","");
        if (cursor.moveToFirst()) {
            account  = cursor.getString(0);
        } else {
            account  = func.getstr(R.string.cash);
        }
        cursor.close();
        return account;
    }

    private void scrollListCurrencies(final ListView listView) {

        // Posted 200 ms later so the dialog list is attached and laid out before scrolling. The
        // loop walks the dialog's currencies and scrolls to the one flagged selected.
        Handler handler = new Handler();
        Runnable mRunnableUpdate = () -> {

            for (int i = 0; i < listView.getCount(); i++) {

                if (((ModelCurrency) listView.getItemAtPosition(i)).isSelected()) {
                    listView.smoothScrollToPosition(i);
                }

            }

        };
        handler.postDelayed(mRunnableUpdate, 200);
    }

    /**
     * Re-queries so the list shows the latest writes; from then on the cursor field points at the
     * new cursor, so any earlier position on it is lost.
     */
    private void updateAdapter() {
        cursor  = getCursorAccount();
        adapter.changeCursor(cursor);
    }

    /**
     * Each total is formatted with its own entry's ISO code and symbol, so totals in different
     * currencies appear side by side without conversion.
     */
    private String getTotalFrom(int position, List<ModelAccounts> listBalance) {
        ModelAccounts model = listBalance.get(position);
        double total   = model.getTotal();
        String isoCode = model.getIsoCode();
        String symbol  = model.getSymbol();
        return currency.format(total, isoCode, symbol);
    }

    /**
     * Starts one RequestExchange per account whose currency differs from the app currency, then
     * waits a fixed time before recomputing balances. The wait grows with the number of such
     * accounts: 3 foreign accounts give 3000 ms, and none gives the default 1000 ms. When offline,
     * only an attention dialog is shown.
     */
    private void updateRates() {

        // If is onlie...
        if (func.isOnline()) {

            // Instantiating objects
            Dialog dlgProgress = dialogo.buildDialog(R.layout.dialog_progress, false);
            TextView textMessage = dialogo.setTextDialog(R.id.textMessage);
            textMessage.setText(R.string.message_progress_08);
            dlgProgress.setCancelable(false);
            dlgProgress.show();

            // Accounts with a currency different from the app currency
            Cursor cursor = database.getCursorWhere("table_accounts", "*", "iso_code<>'"+appIsoCode+"'", "");

            // Delay depends in total accounts and apply new account rates
            int delay = 1000;
            // The cursor stays open until the delayed runnable closes it, because the runnable
            // captures it.
            if (cursor.moveToFirst()) {
                delay = (cursor.getCount() * 1000);
                do {

                    // Getting values from database
                    String account  = database.getString(cursor, "account");
                    String isoCode  = database.getString(cursor, "iso_code");

                    // Repeats the SQL condition, so every row reaching this point already passes
                    // it.
                    if (!isoCode.equals(appIsoCode)) {

                        // Getting exchange rates for new account...
                        RequestExchange newExchange = new RequestExchange(isoCode, appIsoCode);
                        newExchange.setAccount(database, account, func);
                        newExchange.execute();
                    }

                }while (cursor.moveToNext());
            }

            // Delaying action
            Handler handler = new Handler();
            // Runs after the delay whether or not the requests have finished; it refreshes
            // balances, hides the progress dialog and closes the cursor.
            Runnable mRunnableUpdate = () -> {
                new asyncUpdate().execute();
                dlgProgress.dismiss();
                cursor.close();
            };
            handler.postDelayed(mRunnableUpdate, delay);
        } else {
            dialogo.createDialog(R.string.message_attention_40, "", R.layout.dialog_attention);
        }
    }

    /**
     * Offers income and expense, flagging the one that matches the current sign. Position 0 maps
     * to "+" and position 1 to "-", so the order of the two add calls must stay in step with the
     * listener.
     */
    private void getListTypes() {

        List<ModelSimpleText> types = new ArrayList<>();

        // Getting income and expense types
        if (accountSign.equals("+")) {
            types.add(new ModelSimpleText(func.getstr(R.string.income), true));
            types.add(new ModelSimpleText(func.getstr(R.string.expense), false));
        } else {
            types.add(new ModelSimpleText(func.getstr(R.string.income), false));
            types.add(new ModelSimpleText(func.getstr(R.string.expense), true));
        }

        // Showing Dialog...
        Dialog      dialog  = dialogo.buildDialog(R.layout.dialog_listview, true);
        ListView listview   = dialogo.setListViewDialog(R.id.listView);
        AdapterSimpleText adapter = new AdapterSimpleText(context, types);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener((adapterView, view, pos, l) -> {
            ModelSimpleText item = types.get(pos);
            spinnerType.setText(item.getText());
            // Only accountSign changes here; updateAccount switches which limit field is visible,
            // and the sign is stored only when the account is saved.
            if (pos == 0) accountSign = "+";
            else accountSign = "-";
            updateAccount();
            dialog.dismiss();
        });
    }

    /**
     * Builds the edit dialog and fills it either with defaults for a new account or with the
     * values from the shared cursor's current row. The chosen values go into the account* fields,
     * which the listeners change and SaveAccount reads, so nothing reaches the database until Save
     * is pressed. For example, a new account starts with sign "+", the app currency, rate 1 and
     * both limits at 1000.
     */
    private void editAccount(boolean isNewAccount) {

        dlgEdit = dialogo.buildDialog(R.layout.dialog_edit_account, true);

        // Getting dialog elements
        TextView titleDialog = dialogo.setTitleDialog(R.id.titleDialog);
        TextView textType   = dialogo.setTextDialog(R.id.textType);
        TextView textCurrency = dialogo.setTextDialog(R.id.textCurrency);
        TextView textInitialBalance = dialogo.setTextDialog(R.id.textInitialBalance);
        TextView textLimitNegative = dialogo.setTextDialog(R.id.textLimitNegative);
        TextView textLimitPositive = dialogo.setTextDialog(R.id.textLimitPositive);
        TextView textTotal  = dialogo.setTextDialog(R.id.textTotal);
        TextView textBalance= dialogo.setTextDialog(R.id.textBalance);

        imageAccount = dlgEdit.findViewById(R.id.imageAccount);
        editAccountName = dialogo.setEditDialog(R.id.editAccountName);
        editDetail  = dialogo.setEditDialog(R.id.editDescription);

        // Spinners of dialog account
        spinnerType     = dialogo.setSpinnerDialog(R.id.spinnerType);
        spinnerCurrency = dialogo.setSpinnerDialog(R.id.spinnerCurrency);
        editInitialBalance  = dialogo.setEditDialog(R.id.editInitialBalance);
        editLimitNegative   = dialogo.setEditDialog(R.id.editLimitNegative);
        editLimitPositive   = dialogo.setEditDialog(R.id.editLimitPositive);
        layoutNegative      = dlgEdit.findViewById(R.id.layoutNegative);
        layoutPositive      = dlgEdit.findViewById(R.id.layoutPositive);
        imageBalance= dlgEdit.findViewById(R.id.imageInitialBalance);
        imageTotal  = dlgEdit.findViewById(R.id.imageIncludeTotal);

        // Buttons
        buttonSave      = dialogo.setButtonDialog(R.id.buttonSave);
        Button buttonCancel= dialogo.setButtonDialog(R.id.buttonCancel);

        // Stored in the field so SaveAccount, which runs later, knows which duplicate check to
        // apply.
        this.isNewAccount = isNewAccount;

        // If new account
        if (isNewAccount) {
            titleDialog.setText(R.string.account_text_01);
            // Save starts disabled for a new account; the watcher added to the name field below is
            // handed the button.
            buttonSave.setEnabled(false);
            layoutNegative.setVisibility(View.GONE);

            // pointer 0 is the id written for a new account, replacing whatever row was tapped
            // earlier.
            pointer  = 0;
            accountIcon = "cash";
            accountName = "";
            accountDescription = "";
            accountSign = "+";
            accountInitialBalance = 0;
            accountIsoCode = appIsoCode;
            accountRate = 1;
            accountPositiveMax = 1000;
            accountNegativeMax = 1000;
            accountIsBalancePositive = true;
            accountIsIncludeForTotal = true;
            // With the default preference value 1 this is false; a new account starts selected
            // only when the preference holds 3.
            accountIsSelected = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT) == SELECTION_ALL_ACCOUNTS;
        } else {
            // Editing reads every value from the shared cursor row that showMenuActions
            // positioned, and pointer still holds that row's _id, so saving writes back to the
            // same row.
            titleDialog.setText(R.string.account_text_02);

            // Getting account values
            accountIcon = getString("icon");
            accountName = getString("account");
            accountDescription = getString("detail");
            accountSign = getString("sign");
            accountIsoCode = getString("iso_code");
            accountRate = getDouble("rate");
            accountInitialBalance = getDouble("initial_balance");
            accountPositiveMax = getDouble("positive_max");
            accountNegativeMax = getDouble("negative_max");
            accountIsSelected  = getBoolean("selected");
            accountIsBalancePositive = getBoolean("value_type");
            accountIsIncludeForTotal = getBoolean("include_total");
        }

        // Setting values in dialog
        imageAccount.setImageResource(iconFactory.getAccountResource(accountIcon));
        editAccountName.setText(accountName);
        // A new dialog and EditText are built on each call, so each watcher is attached to a fresh
        // field.
        editAccountName.addTextChangedListener(func.getWatcher(editAccountName, buttonSave));
        editDetail.setText(accountDescription);
        spinnerCurrency.setText(accountIsoCode);
        editInitialBalance.setText(func.roundDouble(accountInitialBalance));
        editLimitPositive.setText(func.roundDouble(accountPositiveMax));
        editLimitNegative.setText(func.roundDouble(accountNegativeMax));
        setSwitch(imageBalance, accountIsBalancePositive);
        setSwitch(imageTotal,   accountIsIncludeForTotal);
        // Applies the sign to the type label and shows only the limit field that belongs to that
        // sign.
        updateAccount();

        // Click listens
        imageBalance.setOnClickListener(v -> {
            // The switches only flip the working booleans; the new state is stored when the
            // account is saved.
            accountIsBalancePositive = !accountIsBalancePositive;
            setSwitch(imageBalance, accountIsBalancePositive);
        });
        imageTotal.setOnClickListener(v -> {
            accountIsIncludeForTotal = !accountIsIncludeForTotal;
            setSwitch(imageTotal, accountIsIncludeForTotal);
        });
        textType.setOnClickListener(v -> showToast());
        imageAccount.setOnClickListener(v -> showGalleryIcons(true));
        spinnerType.setOnClickListener(v -> getListTypes());
        spinnerCurrency.setOnClickListener(v -> showListCurrencies());
        // A new task runs on each press; it reads the dialog's fields in onPreExecute on the UI
        // thread before doing its database work in the background.
        buttonSave.setOnClickListener(v -> new SaveAccount().execute());
        buttonCancel.setOnClickListener(v -> dlgEdit.dismiss());

    }

    /**
     * Any sign other than "+" is treated as expense, showing the negative-limit field.
     */
    private void updateAccount() {
        if (accountSign.equals("+")) {
            // Showing layout income
            spinnerType.setText(R.string.income);
            layoutPositive.setVisibility(View.VISIBLE);
            layoutNegative.setVisibility(View.GONE);
        } else {
            // Showing layout expense
            spinnerType.setText(R.string.expense);
            layoutNegative.setVisibility(View.VISIBLE);
            layoutPositive.setVisibility(View.GONE);
        }
    }

    /**
     * Explains the current type in a long toast; the message follows accountSign, including
     * changes made in the dialog that have not been saved.
     */
    private void showToast() {
        if (accountSign.equals("+")) {
            Toast.makeText(context, R.string.account_for_income, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.account_for_expense, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The small on or off switch drawable stands in for a toggle; the boolean lives in the
     * caller's field.
     */
    private void setSwitch(ImageView image, boolean isOn) {
        image.setImageResource((isOn ? R.drawable.switch_on_small : R.drawable.switch_off_small));
    }

    /**
     * Lists the currencies from the database with accountIsoCode as the reference value and
     * scrolls to the entry flagged as selected. A pick only changes accountIsoCode and the button
     * text; the currency is stored when the account is saved.
     */
    private void showListCurrencies() {

        // Adding new currencies
        AddNewCurrencies addNewCurrencies = new AddNewCurrencies(context);

        // Getting list of currencies
        List<ModelCurrency> itemList = database.getListRowCurrencies(accountIsoCode);

        // Showing Dialog...
        Dialog dlgListview = dialogo.buildDialog(R.layout.dialog_listview, true);
        ListView listView = dialogo.setListViewDialog(R.id.listView);
        AdapterCurrencies myadapter = new AdapterCurrencies(context, itemList);
        listView.setAdapter(myadapter);

        // itemList is the same list given to the adapter, so pos indexes it directly.
        listView.setOnItemClickListener((adapterView, view, pos, l) -> {
            ModelCurrency item = itemList.get(pos);
            accountIsoCode = item.getIsoCode();
            spinnerCurrency.setText(accountIsoCode);
            dlgListview.dismiss();

        });

        // Do scroll in listview
        scrollListCurrencies(listView);

    }

    /**
     * The tasks can finish after the fragment has left its activity or lost its view;
     * onPostExecute checks this before touching any view.
     */
    private boolean isFragmentSafe() {
        return !isRemoving()
                && getActivity() != null
                && !isDetached()
                && isAdded()
                && getView() != null;
    }

    /**
     * Like getString, this reads the shared cursor's current row.
     */
    private double getDouble(String value) {
        return database.getDouble(cursor, value);
    }

    /**
     * Reads the row the shared list cursor currently points at, not a row looked up by pointer.
     * editAccount(false), dialogDetailsAccount and reset all rely on that row being the one that
     * was picked, where showMenuActions puts the cursor.
     */
    private String getString(String value) {
        return database.getString(cursor, value);
    }

    /**
     * Like getString, this reads the shared cursor's current row.
     */
    private boolean getBoolean(String value) {
        return database.getBoolean(cursor, value);
    }

    /**
     * Runs on asyncUpdate's background thread. For each account it sums income and expense
     * movements, forms the balance from the initial balance, and writes income, expense and
     * balance back to the row with writeAccount. Accounts with include_total add their balance to
     * a running total per ISO code. For example, sign "-", initial 200, income 50 and expense 80
     * give -200 + 50 - 80 = -230; two included EUR accounts at 100 and -30 share one EUR total of
     * 70.
     */
    private List<ModelAccounts> readingDatabase() {

        List<ModelAccounts> list = new ArrayList<>();

        // Instantiating array and default values
        String app_symbol = database.getSymbolFromIsoCode(appIsoCode);
        // The app currency is always entry 0, starting at 0.00, so it appears first even when no
        // included account uses it.
        list.add(0, new ModelAccounts(0.00, appIsoCode, app_symbol));

        // Creating and updating cursor...
        Cursor cursorAccounts = getCursorAccount();

        // Total balance in different currencies...
        double totalBalance;

        // Getting initial account information from database
        if (cursorAccounts.moveToFirst()) {
            do {

                // Getting values from database
                String account  = database.getString(cursorAccounts, "account");
                String sign  = database.getString(cursorAccounts, "sign");
                String isoCode  = database.getString(cursorAccounts, "iso_code");
                double initial_balance  = database.getDouble(cursorAccounts, "initial_balance");

                // Getting incomes, expenses and balance from diferent accounts
                double accountIncome  = getSum(account, "+", "");
                double accountExpense = getSum(account, "-", "");
                double accountBalance = accountIncome - accountExpense;

                // Setting negative sign
                if (sign.equals("-")) {
                    // For an expense-signed account the stored initial balance counts as money
                    // owed, so it is subtracted.
                    initial_balance = initial_balance * (-1);
                }

                // Balance in local currency...
                accountBalance = initial_balance + accountIncome - accountExpense;

                // An empty ISO code is written back as the app currency so the row is grouped
                // correctly now and on later runs.
                if (isoCode != null) {
                    if (isoCode.isEmpty()) {
                        // If isoCode from account is empty, we value this account for the default application value
                        database.update("table_accounts", "iso_code", appIsoCode, "account='" + account + "'");
                        isoCode = appIsoCode;
                        Log.i(TAG, "Updating account with empty iso code: " + account);
                    }
                }

                // Calculating totalBalance, if include_total...
                if (database.getBoolean(cursorAccounts, "include_total")) {

                    // Totals are grouped by ISO code; a new currency adds an entry whose symbol
                    // comes from the account, while a known currency adds to its existing entry.
                    int index = search(isoCode, list);
                    if (index == -1) {
                        String simbol = database.getSymbolFromAccount(account);
                        totalBalance = accountBalance;
                        // Added to array...
                        list.add(new ModelAccounts(totalBalance, isoCode, simbol));
                    } else {
                        // Getting and calculating accounts from array
                        ModelAccounts model = list.get(index);
                        totalBalance = model.getTotal();
                        totalBalance = totalBalance + accountBalance;
                        // Values are replaces in array
                        model.setTotal(totalBalance);
                        list.set(index, model);
                    }
                }

                // Update Database
                database.writeAccount(account, accountIncome, accountExpense, accountBalance);

            }while (cursorAccounts.moveToNext());
        }

        // Closing cursor
        cursorAccounts.close();
        return list;
    }

    /**
     * Linear scan returning the first entry with an equal ISO code, or -1 when none matches.
     */
    private int search(String isoCode, List<ModelAccounts> list) {

        for (int i = 0; i < list.size(); i++) {
            ModelAccounts account = list.get(i);
            if (account.getIsoCode().equals(isoCode)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Fills up to four total labels, in list order, with one formatted total per currency. Entries
     * past the fourth are not shown; for example, five currencies display the first four.
     */
    private void updateBalances(List<ModelAccounts> list) {

        int size = list.size();

        // Reached when asyncUpdate skipped reading and passed on its empty list.
        if (size == 0) {
            // No currencies...
            layoutLine1.setVisibility(View.INVISIBLE);
            layoutLine2.setVisibility(View.INVISIBLE);
            Log.i(TAG, "No currencies...");
        } else if (size == 1) {
            // One currency...
            textTotal1.setText(getTotalFrom(0, list));
            layoutLine2.setVisibility(View.GONE);
            textTotal2.setVisibility(View.INVISIBLE);
            Log.i(TAG, "One currency...");
        } else if (size == 2) {
            // Two currencies...
            textTotal1.setText(getTotalFrom(0, list));
            textTotal2.setText(getTotalFrom(1, list));
            layoutLine2.setVisibility(View.GONE);
            textTotal2.setVisibility(View.VISIBLE);
            Log.i(TAG, "Two currencies...");
        } else if (size == 3) {
            // Three currencies...
            textTotal1.setText(getTotalFrom(0, list));
            textTotal2.setText(getTotalFrom(1, list));
            textTotal3.setText(getTotalFrom(2, list));
            layoutLine2.setVisibility(View.VISIBLE);
            textTotal1.setVisibility(View.VISIBLE);
            textTotal2.setVisibility(View.VISIBLE);
            textTotal3.setVisibility(View.VISIBLE);
            textTotal4.setVisibility(View.INVISIBLE);
            Log.i(TAG, "Three currencies...");
        } else if (size >= 4) {
            // Four currencies or more...
            textTotal1.setText(getTotalFrom(0, list));
            // Only the first four entries are read, so lists longer than four never index past
            // what is shown.
            textTotal2.setText(getTotalFrom(1, list));
            textTotal3.setText(getTotalFrom(2, list));
            textTotal4.setText(getTotalFrom(3, list));
            layoutLine2.setVisibility(View.VISIBLE);

            textTotal1.setVisibility(View.VISIBLE);
            textTotal2.setVisibility(View.VISIBLE);
            textTotal3.setVisibility(View.VISIBLE);
            textTotal4.setVisibility(View.VISIBLE);
            Log.i(TAG, "Four currencies or more...");
        }

    }

    /**
     * Builds a filter from the account clause plus an optional extra clause that begins with AND,
     * then sums movements of the given sign. Names are placed between single quotes, which is why
     * SaveAccount refuses names that contain a quote.
     */
    private double getSum(String account, String sign, String addFilter) {
        String filter = "account='"+account+"' "+addFilter;
        return database.getSum(sign, filter, getClass().getSimpleName()+" (926)");
    }

    // Async Task to update balances
    private class asyncUpdate extends AsyncTask<Void, Void, Boolean> {

        /**
         * One task per refresh: it shows the progress layout, reads balances in the background,
         * then shows the list, the totals and a re-queried cursor. listBalances starts empty, so a
         * run that skips reading sends updateBalances down its empty branch.
         */
        List<ModelAccounts> listBalances;

        public asyncUpdate() {
            listBalances = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list stays hidden while balances are rewritten, since its rows would show stale
            // values.
            layoutProgress.setVisibility(View.VISIBLE);
            listAccounts.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // When another update is already reading, this run skips reading and keeps the empty
            // list from the constructor. The flag is cleared as soon as the reading ends.
            if (!isWorking) {
                isWorking = true;
                listBalances = readingDatabase();
                isWorking = false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The view fields belong to the fragment's view, which may be gone by the time the
            // background work ends.
            if (!isFragmentSafe()) return;
            if (isCancelled()) return;

            layoutProgress.setVisibility(View.GONE);
            listAccounts.setVisibility(View.VISIBLE);
            updateBalances(listBalances);
            // Re-queried after readingDatabase has written balances, so the list shows the fresh
            // values.
            updateAdapter();
        }
    }

    /**
     * onPreExecute copies the dialog's inputs into fields; doInBackground checks for a duplicate
     * name first, then for an empty name, then for a quote. It then writes the row at pointer,
     * renames the account in five related tables when an edited name changed, and sets the ISO
     * code of all the account's movements. onPostExecute closes the dialog on success, or shows
     * the chosen error message on failure.
     */
    private class SaveAccount extends AsyncTask<String, Void, Boolean> {
        ProgressDialog dlgProgress;
        /**
         * 0 means no message; onPostExecute shows the attention dialog only when this is set.
         */
        int      messageError = 0;
        String   newAccountName;

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute()");
            dlgProgress  = ProgressDialog.show(context, func.getstr(R.string.dialog_progress), func.getstr(R.string.message_progress_05));
            dlgProgress.setCancelable(false);
            buttonSave.setEnabled(false);
            // Only the name is trimmed, so surrounding spaces never reach the duplicate check or
            // the database, while the description is kept as typed.
            newAccountName = editAccountName.getText().toString().trim();
            accountDescription = editDetail.getText().toString();
            accountInitialBalance = func.strToDouble(editInitialBalance.getText().toString());
            accountNegativeMax  = func.strToDouble(editLimitNegative.getText().toString());
            accountPositiveMax  = func.strToDouble(editLimitPositive.getText().toString());
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.i(TAG, "doInBackground()");
            Boolean isInvalid = false;
            // Names are placed inside quoted SQL strings across this file, so any apostrophe marks
            // the name as invalid.
            int index = newAccountName.indexOf("'");

            // Check for quotes...
            if (index > -1)  isInvalid = true;

            // The duplicate lookup runs before the empty and quote checks, so a name containing a
            // quote is still looked up and reported as a duplicate if one exists.
            if (isNewAccount) {

                // Found duplicates...
                if (database.existAccount(newAccountName)) {
                    messageError = R.string.message_exist_account;
                    return false;
                }

            } else {

                // Found duplicates...
                if (database.existAccount(newAccountName, pointer)) {
                    messageError = R.string.message_exist_account;
                    return false;
                }

            }

            // The checks run in this order, so only the first failing rule sets messageError.
            if (newAccountName.isEmpty()) {

                // Writing dialog text account empty...
                messageError = R.string.message_attention_31;
                return false;

            } else if (isInvalid) {

                // Writing dialog text account with quotes
                messageError = R.string.message_attention_27;
                return false;

            } else {

                // Inserting data in database...
                database.writeAccount(pointer, newAccountName, accountDescription, accountInitialBalance, accountSign, accountIsoCode,
                        accountRate, accountIcon, accountIncome, accountExpense, accountBalance,
                        accountNegativeMax, accountPositiveMax, accountIsBalancePositive, accountIsIncludeForTotal, accountIsSelected);

                // Renaming account in all database
                if (!isNewAccount) {
                    // accountName holds the name loaded into the dialog; references in other
                    // tables are renamed only when the saved name differs from it.
                    if (!accountName.equals(newAccountName)) {
                        // Updating all accounts...
                        String oldAccount = accountName;
                        // If one update throws, the error is logged and the tables after it in
                        // this sequence are left unrenamed, while the account row itself has
                        // already been written.
                        try {
                            database.update("table_categories", "account", newAccountName, "account='"+oldAccount+"'");
                            database.update("table_movements", "account", newAccountName, "account='"+oldAccount+"'");
                            database.update("table_automatics", "account", newAccountName, "account='"+oldAccount+"'");
                            database.update("table_records", "account", newAccountName, "account='"+oldAccount+"'");
                            database.update("table_budgets", "account", newAccountName, "account='"+oldAccount+"'");
                        } catch (Exception e) {
                            Log.i(TAG, "Error: " + e.getMessage());
                        }
                    }
                }

                // Updating movements with the account currency, under the name they now carry
                database.update("table_movements", "iso_code", accountIsoCode, "account='"+newAccountName+"'");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Returns before dismissing the progress dialog, so a cancelled task leaves it on
            // screen.
            if (isCancelled()) return;

            dlgProgress.dismiss();
            buttonSave.setEnabled(true);

            // On failure the edit dialog stays open with Save enabled again, so the user can
            // correct the input.
            if (result) {
                // Updating...
                dlgEdit.dismiss();

                // Updating rate and accounts...
                if (!appIsoCode.equals(accountIsoCode)) {
                    // For a foreign currency the rate request starts and the refresh waits a fixed
                    // 1000 ms, not a completion signal, before showing the toast and recomputing
                    // balances.
                    RequestExchange newExchange = new RequestExchange(accountIsoCode, appIsoCode);
                    newExchange.setAccount(database, newAccountName, func);
                    newExchange.execute();
                    // Delaying 1000ms
                    Handler handler = new Handler();
                    Runnable mRunnableUpdate = () -> {
                        func.toast(R.string.message_toast_01);
                        new asyncUpdate().execute();
                    };
                    handler.postDelayed(mRunnableUpdate, 1000);
                } else {
                    func.toast(R.string.message_toast_01);
                    new asyncUpdate().execute();
                }

            } else {
                // Showing error message...
                if (messageError != 0) {
                    dialogo.createDialog(messageError, "", R.layout.dialog_attention);
                }
            }

        }
    }

    /**
     * Asks for confirmation before deleting the account at pointer. When it has movements, the
     * dialog shows their count and offers the checkbox that also removes its data; otherwise both
     * are hidden. Confirming deletes the account, plays the delete animation on the tapped row,
     * and refreshes balances once the animation delay has passed.
     */
    private void deleteAccount(final View view) {

        // Counts movements by account name, looked up from pointer's row.
        int     records = getAccountCount(pointer);

        final Dialog dlgDelete = dialogo.buildDialog(R.layout.dialog_delete_account, true);

        // Getting dialog elements
        dialogo.setTextDialog(R.id.textBody);
        TextView textMessage01= dialogo.setTextDialog(R.id.textMessage1);
        TextView textMessage02= dialogo.setTextDialog(R.id.textMessage2);
        checkDelete   = dialogo.setCheckBoxDialog(R.id.checkDelete);
        Button   buttonOk     = dialogo.setButtonDialog(R.id.buttonOk);
        Button   buttonCancel = dialogo.setButtonDialog(R.id.buttonCancel);

        if (records > 0) {
            textMessage01.setText(R.string.message_attention_25);
            textMessage02.setText(func.getstr(R.string.database_table_1)+" "+records);
        } else {
            textMessage01.setText(R.string.message_attention_24);
            textMessage02.setVisibility(View.GONE);
            checkDelete.setVisibility(View.GONE);
        }

        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        //Clicks listens
        buttonOk.setOnClickListener(v -> {
            // Reads checkDelete, which this dialog has just set, so delete must not run before
            // deleteAccount has built the dialog.
            delete(pointer);
            func.toast(R.string.message_toast_02);
            dlgDelete.dismiss();

            // Animation
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));

            // Update
            Handler handler = new Handler();
            // Delaying by the animation length lets the row finish animating before asyncUpdate
            // hides and re-queries the list.
            handler.postDelayed(() -> new asyncUpdate().execute(), func.getAnimationDelay());
        });

        buttonCancel.setOnClickListener(v -> dlgDelete.dismiss());
    }

    /**
     * Looks up the account name from the _id, deletes that row, and, when the checkbox is ticked,
     * also deletes the account's categories, movements and records. It does nothing when no row
     * has that id. checkDelete must have been set by deleteAccount, as it is read here without a
     * check.
     */
    public void delete(int id) {

        // Getting account name select from list
        Cursor cursorAccount = database.getCursorWhere("table_accounts", "*", "_id='"+id+"'",  "account");
        if (cursorAccount.moveToFirst()) {
            accountName = database.getString(cursorAccount, "account");
            // Deleting account selected...
            database.delete("table_accounts", "_id='"+id+"'");

            // Deleting the account's data too, if checked
            if (checkDelete.isChecked()) {
                // Only these three tables are cleared; automatics and budgets that name the
                // account are not touched here.
                database.delete("table_categories", "account='"+accountName+"'");
                database.delete("table_movements", "account='"+accountName+"'");
                database.delete("table_records", "account='"+accountName+"'");
            }
            // Selects some remaining account, or the cash label when none are left, so a selection
            // never points at the deleted name.
            database.selectAccount(getFirstAccount());
        }

        cursorAccount.close();
    }

    /**
     * Returns the number of movements for the account with this _id, going from id to name and
     * then counting by name. It returns 0 when the id has no row or the account has no movements.
     */
    private int getAccountCount(int id) {

        Cursor cursor = database.getCursorWhere("table_accounts", "account", "_id='"+id+"'", "");
        String account = "";
        int    records = 0;

        if (cursor.moveToFirst()) {
            account = cursor.getString(0);
        }
        cursor.close();

        // An id with no matching row leaves the name empty, so no movement query runs.
        if (!account.isEmpty()) {
            cursor = database.getCursorWhere("table_movements", "*", "account='"+account+"'", "");
            // Read movements...
            if (cursor.moveToFirst()) {
                records = cursor.getCount();
            }
        }

        cursor.close();
        return records;
    }

    /**
     * Shows the action menu for a tapped row. pointer takes the row id at once, while position is
     * kept to move the shared cursor back before any action runs, since the actions read that
     * cursor row.
     */
    private void showMenuActions(View view, int position, long id) {

        pointer = (int) id;

        // Showing Dialog...
        Dialog dlgListview  = dialogo.buildDialog(R.layout.dialog_listview, true);
        // Two entries are appended after the list's own actions; their indexes must match
        // ACCOUNT_RESET and ACCOUNT_CHANGE_ICON.
        List<ModelImageText> list = func.getListActions(true);
        list.add(new ModelImageText(R.drawable.option_reset_account, R.string.account_reset));
        list.add(new ModelImageText(R.drawable.option_change_icon, R.string.change_icon));
        ListView listView = dialogo.setListViewDialog(R.id.listView);
        AdapterImageText myadapter = new AdapterImageText(context, func.isTablet(), list, true);
        listView.setAdapter(myadapter);

        listView.setOnItemClickListener((adapterView, v, pos, l) -> {

            // Drawing the list moves the shared cursor, so it is put back on the tapped row
            cursor.moveToPosition(position);
            // With no break, an unmatched position simply falls through to the dismiss.
            switch (pos) {
                case ACCOUNT_EDIT:
                    editAccount(false);
                    break;

                case ACCOUNT_DELETE:
                    deleteAccount(view);
                    break;

                case ACCOUNT_DETAILS:
                    dialogDetailsAccount();
                    break;

                case ACCOUNT_RESET:
                    resetAccount();
                    break;

                case ACCOUNT_CHANGE_ICON:
                    showGalleryIcons(false);
            }

            dlgListview.dismiss();
        });
    }

    /**
     * Shows icons from the purchased packs plus the free pack, in a five-column grid. With edit
     * true, a pick only updates the edit dialog's image and accountIcon, which SaveAccount stores
     * later. With edit false, it writes the icon straight to the row at pointer and re-queries the
     * list.
     */
    private void showGalleryIcons(boolean edit) {
        Dialog dialog  = dialogo.buildDialog(R.layout.dialog_gallery, true);

        List<Section> sections = iconFactory.getSectionsFromPurchasedPacks();
        // The free pack is added after the purchased packs, so it appears last.
        sections.add(new Section(func.getstr(R.string.pack_free), iconFactory.getListAccountModel()));

        RecyclerView recyclerView = dialogo.setRecyclerViewDialog(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 5));
        recyclerView.setHasFixedSize(true);

        AdapterGallerySectioned adapter = new AdapterGallerySectioned(activity, sections, recyclerView);
        recyclerView.setAdapter(adapter);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, v) -> {

            // The position comes from the sectioned adapter and is turned into an icon by that
            // adapter.
            ModelIcon item = adapter.getItem(position);

            // Updating dialog...
            accountIcon = item.getName();
            if (edit) imageAccount.setImageResource(item.getResource());
            else {
                database.update("table_accounts", "icon", accountIcon, "_id='"+pointer+"'");
                updateAdapter();
            }

            dialog.dismiss();
        });

    }

    /**
     * Fills the details table for the shared cursor's current row with income, expense and their
     * difference for today, this week, this month and this year, each filtered on top of the
     * account clause. It also shows the stored balance, which readingDatabase last wrote, and the
     * available balance.
     */
    private void dialogDetailsAccount() {

        Dialog dlgDetails  = dialogo.buildDialog(R.layout.dialog_account_details, true);

        // Headers
        dialogo.setHeaderDialog(R.id.textHeader01);
        dialogo.setHeaderDialog(R.id.textHeader02);
        dialogo.setHeaderDialog(R.id.textHeader03);
        dialogo.setHeaderDialog(R.id.textHeader04);
        dialogo.setCellDialog(R.id.labelIncome01);
        dialogo.setCellDialog(R.id.labelIncome02);
        dialogo.setCellDialog(R.id.labelIncome03);
        dialogo.setCellDialog(R.id.labelIncome04);
        dialogo.setCellDialog(R.id.labelExpense01);
        dialogo.setCellDialog(R.id.labelExpense02);
        dialogo.setCellDialog(R.id.labelExpense03);
        dialogo.setCellDialog(R.id.labelExpense04);
        dialogo.setCellDialog(R.id.labelBalance01);
        dialogo.setCellDialog(R.id.labelBalance02);
        dialogo.setCellDialog(R.id.labelBalance03);
        dialogo.setCellDialog(R.id.labelBalance04);

        TextView textExpense01 = dialogo.setCellDialog(R.id.textExpense01);
        TextView textExpense02 = dialogo.setCellDialog(R.id.textExpense02);
        TextView textExpense03 = dialogo.setCellDialog(R.id.textExpense03);
        TextView textExpense04 = dialogo.setCellDialog(R.id.textExpense04);

        TextView textIncome01 = dialogo.setCellDialog(R.id.textIncome01);
        TextView textIncome02 = dialogo.setCellDialog(R.id.textIncome02);
        TextView textIncome03 = dialogo.setCellDialog(R.id.textIncome03);
        TextView textIncome04 = dialogo.setCellDialog(R.id.textIncome04);

        TextView textBalance01 = dialogo.setCellDialog(R.id.textBalance01);
        TextView textBalance02 = dialogo.setCellDialog(R.id.textBalance02);
        TextView textBalance03 = dialogo.setCellDialog(R.id.textBalance03);
        TextView textBalance04 = dialogo.setCellDialog(R.id.textBalance04);

        // Available balance
        LinearLayout layoutAvailableBalance = dlgDetails.findViewById(R.id.layoutAvailableBalance);
        // Read through pointer rather than the cursor, so it relies on pointer and the cursor
        // being on the same account, as showMenuActions arranges.
        double availableBalance = getAvailableBalance();
        dialogo.setCellDialog(R.id.labelAvailableBalance);
        dialogo.setCellDialog(R.id.textAvailableBalance).setText(currency.format(availableBalance));

        // -1 marks an income account without limit
        if (availableBalance == -1.0) {
            // getAvailableBalance returns -1.0 for income accounts, so the available-balance row
            // is hidden for them.
            layoutAvailableBalance.setVisibility(View.GONE);
        }

        // Total balance
        double totalBalance = database.getDouble(cursor, "balance");
        // This is the value stored by the last asyncUpdate; movements added since then are not
        // included until the next refresh.
        dialogo.setCellDialog(R.id.labelCurrentBalance);
        dialogo.setCellDialog(R.id.textCurrentBalance).setText(currency.format(totalBalance));

        String currentDate = func.getDate();

        // accountName is set here as well, so the last account shown in details becomes the one
        // later compared against in SaveAccount.
        String account = getString("account");
        accountName = account;
        TextView title = dlgDetails.findViewById(R.id.titleDialog);
        title.setText(account);

        // Getting and setting income and expenses from date in database
        String   filter = "AND date='"+currentDate+"'";
        // Today's filter matches the date column against func.getDate() exactly, so it only works
        // if movement dates are stored in that same format.
        double dbIncome = getSum(account, "+", filter);
        double dbExpense= getSum(account, "-", filter);

        // Setting income and expenses...
        textIncome01.setText(currency.format(dbIncome));
        textExpense01.setText(currency.format(dbExpense));

        double dbBalance = dbIncome - dbExpense;
        textBalance01.setText(currency.format(dbBalance));

        // Getting and setting income and expenses from week in database
        String week = "" + func.getWeekNumber(currentDate);
        // Week numbers repeat every year, so the year is added to keep the week filter within the
        // current year.
        String year = "" + func.getYearNumber(currentDate);
        filter = "AND week='"+week+"' AND year='"+year+"'";
        dbIncome = getSum(account, "+", filter);
        dbExpense= getSum(account, "-", filter);

        // Setting income and expenses...
        textIncome02.setText(currency.format(dbIncome));
        textExpense02.setText(currency.format(dbExpense));

        dbBalance = dbIncome - dbExpense;
        textBalance02.setText(currency.format(dbBalance));

        // Getting and setting income and expenses from month in database
        String month = "" + func.getMonthNumber(currentDate);
        year = "" + func.getYearNumber(currentDate);
        // The month filter is paired with the year for the same reason as the week filter.
        filter = "AND month='"+month+"' AND year='"+year+"'";
        dbIncome = getSum(account, "+", filter);
        dbExpense= getSum(account, "-", filter);

        // Setting income and expenses...
        textIncome03.setText(currency.format(dbIncome));
        textExpense03.setText(currency.format(dbExpense));

        dbBalance = dbIncome - dbExpense;
        textBalance03.setText(currency.format(dbBalance));

        // Getting and setting income and expenses from year in database
        year = "" + func.getYearNumber(currentDate);
        // The year filter has no smaller unit, so it covers every movement of the current year.
        filter = "AND year='"+year+"'";
        dbIncome = getSum(account, "+", filter);
        dbExpense= getSum(account, "-", filter);

        // Setting income and expenses...
        textIncome04.setText(currency.format(dbIncome));
        textExpense04.setText(currency.format(dbExpense));

        dbBalance = dbIncome - dbExpense;
        textBalance04.setText(currency.format(dbBalance));

        Button buttonClose = dialogo.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> dlgDetails.dismiss());

    }

    /**
     * For an expense account, returns the negative limit plus the stored balance: a limit of 1000
     * and a balance of -230 leave 770. For an income account it returns -1.0, and when no row has
     * pointer's id it returns 0.00.
     */
    private double getAvailableBalance() {

        double availableBalance  = 0.00;

        // Getting selected account
        Cursor cAccount = database.getCursorWhere("table_accounts", "*", "_id='"+pointer+"'", "");
        if (cAccount.moveToFirst()) {
            String  sign = database.getString(cAccount, "sign");
            double balance = database.getDouble(cAccount, "balance");
            // -1.0 is the marker dialogDetailsAccount checks in order to hide the row.
            if (sign.equals("+")) availableBalance = -1.0;
            else availableBalance = database.getDouble(cAccount, "negative_max") + balance;
        }
        cAccount.close();

        return availableBalance;
    }

    /**
     * Asks for confirmation; only the yes button runs reset, which removes movements.
     */
    private void resetAccount() {
        Dialog dialog = dialogo.buildDialog(R.layout.dialog_confirm, true);

        // Getting dialog elements
        ImageView imageView = dialog.findViewById(R.id.imageView);
        TextView textBody   = dialogo.setTextDialog(R.id.textBody);
        Button   buttonOk   = dialogo.setButtonDialog(R.id.buttonOk);
        Button   buttonCancel=dialogo.setButtonDialog(R.id.buttonCancel);

        imageView.setImageResource(R.drawable.icon_attention);
        textBody.setText(R.string.account_reset_confirmation);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        // Clicks listens
        buttonOk.setOnClickListener(v -> reset(dialog));
        // No refresh on cancel, since nothing changed.
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Deletes every movement of the account on the shared cursor's row, keeping the account row
     * and its categories; the following asyncUpdate then recomputes its balance from the initial
     * balance alone.
     */
    private void reset(Dialog dialog) {

        // Getting account name select from list and deleting movements
        String account  = getString("account");
        // The name is read before the refresh replaces the cursor, as the cursor is only valid
        // here.
        database.delete("table_movements", "account='"+account+"'");
        func.toast(R.string.message_toast_02);

        // Updating...
        new asyncUpdate().execute();
        dialog.dismiss();
    }

    //--------------------------------------
    // Methods transfer
    //--------------------------------------

    private void dialogTransfer() {

        // Define dialog
        Dialog dlgTransfer  = dialogo.buildDialog(R.layout.dialog_transfer, true);

        // Builds the transfer dialog with today's date and the current time. editDetail is
        // reassigned to this dialog's field, so it no longer refers to the edit dialog's field. Ok
        // stays disabled until the amount watcher enables it.
        ImageView imageCalculator = dlgTransfer.findViewById(R.id.imageCalculator);
        editAmount  = dlgTransfer.findViewById(R.id.editAmount);
        spinnerSource = dialogo.setSpinnerDialog(R.id.spinnerSource);
        spinnerTarget = dialogo.setSpinnerDialog(R.id.spinnerTarget);
        // currentDate is the field that the calendar updates and save() writes, so each opening
        // resets it to today.
        editDetail = dlgTransfer.findViewById(R.id.editDetail);
        TextView text1 = dialogo.setTextDialog(R.id.text1);
        TextView text2 = dialogo.setTextDialog(R.id.text2);
        TextView text3 = dialogo.setTextDialog(R.id.text3);
        spinnerDate = dialogo.setSpinnerDialog(R.id.spinnerDate);
        spinnerTime = dialogo.setSpinnerDialog(R.id.spinnerTime);
        Button buttonOk = dialogo.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialogo.setButtonDialog(R.id.buttonCancel);

        // Setting date in dialog
        currentDate = func.getDate();
        spinnerDate.setText(func.getDateToDisplay(currentDate));

        // Setting time in dialog
        spinnerTime.setText(func.getTimeToDisplay(func.getTime()));

        // Listens
        editAmount.addTextChangedListener(func.getWatcher(editAmount, buttonOk));
        // Disabled after the watcher is attached, so the amount field starts empty with Ok off.
        buttonOk.setEnabled(false);

        // Click listens
        imageCalculator.setOnClickListener(v -> showDialogCalculator());
        spinnerSource.setOnClickListener(v -> showListAccounts(spinnerSource));
        spinnerTarget.setOnClickListener(v -> showListAccounts(spinnerTarget));
        spinnerDate.setOnClickListener(v -> showDialogCalendar());
        spinnerTime.setOnClickListener(v -> dialogo.dialogTime(spinnerTime));
        buttonOk.setOnClickListener(v -> saveTransfer(dlgTransfer));
        buttonCancel.setOnClickListener(v -> dlgTransfer.dismiss());
    }

    /**
     * The target's current text is passed as the default, and picking a row writes that account's
     * name into the given spinner, which saveTransfer reads later.
     */
    private void showListAccounts(final TextView target) {

        // Getting list of accounts
        String accountDefault = target.getText().toString();
        // When nothing has been picked, the text is still the placeholder that saveTransfer checks
        // for.
        List<ModelAccounts> itemList = database.getListRowAccounts(accountDefault);

        // Showing Dialog...
        Dialog dlgListview = dialogo.buildDialog(R.layout.dialog_listview, true);
        ListView listView = dialogo.setListViewDialog(R.id.listView);
        AdapterListAccounts adapter = new AdapterListAccounts(context, func.isTablet(), itemList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, pos, l) -> {
            ModelAccounts item = itemList.get(pos);
            String account  = item.getAccount();
            target.setText(account);
            dlgListview.dismiss();
        });

    }

    /**
     * Opens the calculator with the current amount; an empty result leaves the field unchanged.
     */
    private void showDialogCalculator() {
        String value  = editAmount.getText().toString();
        DialogFragmentCalculator calculator = DialogFragmentCalculator.newInstance(context, value,
                result -> {
                    if (!result.isEmpty()) {
                        editAmount.setText(result);
                    }
                });
        calculator.show(getFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * Only a non-empty date replaces currentDate, which both the label and save() use.
     */
    private void showDialogCalendar() {
        DialogFragmentCalendar calendar = DialogFragmentCalendar.newInstance(context, currentDate, date -> {

            if (!date.isEmpty()) {
                currentDate = date;
                spinnerDate.setText(func.getDateToDisplay(currentDate));
            }
        });
        calendar.show(getFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Checks, in order, that a source is picked, that a target is picked, that the two differ, and
     * that the amount is valid. Accounts with the same currency save the formatted amount on both
     * sides; different currencies hand over to the converter dialog instead. detail_from is the
     * typed detail, a space only when that detail is not empty, then "(" transfer, from-label,
     * source "->" to-label, target ")".
     */
    private void saveTransfer(Dialog dialog) {

        // Getting data for SQL
        String statement_validate = func.getstr(R.string.spinner_text);
        String account_source = spinnerSource.getText().toString();
        String account_target = spinnerTarget.getText().toString();
        String account_source_iso = database.getISOCodeFromAccount(account_source);
        String account_target_iso = database.getISOCodeFromAccount(account_target);
        String amount = editAmount.getText().toString();
        String detalles = editDetail.getText().toString();
        String detail_from = detalles+((detalles.isEmpty())?"":" ")+"("+func.getstr(R.string.transfer)+" "+ func.getstr(R.string.account_text_05)+" "+account_source+" -> "+ func.getstr(R.string.account_text_06)+" "+account_target+")";

        // Validating data
        boolean can_save = false;
        String  message_validate = "";

        // An unpicked spinner still shows the placeholder text, so equality with it means no
        // account was chosen.
        if (account_source.equals(statement_validate)) {
            dialogo.createDialog(R.string.message_attention_16, "", R.layout.dialog_attention);
        } else if (account_target.equals(statement_validate)) {
            dialogo.createDialog(R.string.message_attention_17, "", R.layout.dialog_attention);
        } else if (account_source.equals(account_target)) {
            // If accounts are equals
            dialogo.createDialog(R.string.message_attention_18, "", R.layout.dialog_attention);
        } else if (!func.isNotValidDouble(amount)) {
            // isNotValidDouble is negated here, so this branch is taken for a valid amount.
            can_save = true;
        } else {
            // If no correct value to save
            message_validate = func.getstr(R.string.message_attention_46);
            dialogo.createDialog(R.string.message_attention_01, message_validate, R.layout.dialog_attention);
        }

        // Checking if statements are valid
        if (can_save) {
            // Calling currency converter if currencies are different
            if (!account_source_iso.equals(account_target_iso)) {
                // The converter dialog saves on its own Ok, so the direct save below must be
                // skipped.
                can_save = false;
                dialogCurrencyConverter(account_source, account_target, amount, detail_from, dialog);
            }
        }

        // Writting item
        if (can_save) {

            // Formatting happens only on the same-currency path; the converter path saves the
            // amounts as they are typed.
            amount = func.getFormattedValue(amount);

            save(account_source, account_target, amount, amount, detail_from, dialog);
        }

    }

    /**
     * Shows the source amount and both ISO codes, wires the rate refresh and apply buttons, and
     * sends one rate request straight away. Ok stays disabled until the target field has text,
     * whether the user types it or the request fills it. When offline, only an info message is
     * shown.
     */
    private void dialogCurrencyConverter(final String account_source, final String account_target, final String amount, final String detail_from, final Dialog rootDialog) {

        final String source_iso = database.getISOCodeFromAccount(account_source);
        final String target_iso = database.getISOCodeFromAccount(account_target);

        final Dialog dialog = dialogo.buildDialog(R.layout.dialog_currency_converter, true);
        TextView textInfo = dialogo.setTextDialog(R.id.textInfo);
        TextView textSourceIso = dialog.findViewById(R.id.textSourceIsoCode);
        TextView textTargetIso = dialog.findViewById(R.id.textTargetIsoCode);
        ImageView   imageLoading = dialog.findViewById(R.id.imageLoading);
        final EditText editSource= dialogo.setEditDialog(R.id.editSourceAmount);
        final EditText editTarget= dialogo.setEditDialog(R.id.editTargetAmount);

        if (!func.isOnline()) {
            textInfo.setText(R.string.message_attention_40);
        }

        textSourceIso.setText(source_iso);
        textTargetIso.setText(target_iso);
        editSource.setText(amount);

        final Button buttonOk   = dialogo.setButtonDialog(R.id.buttonOk);
        final Button buttonClose= dialogo.setButtonDialog(R.id.buttonClose);

        // The target field starts empty, so Ok starts disabled.
        if (editTarget.getText().toString().isEmpty()) buttonOk.setEnabled(false);
        editTarget.addTextChangedListener(func.getWatcher(editTarget, buttonOk));

        // Listens clicks
        imageLoading.setOnClickListener(v -> startConversion(source_iso, target_iso, imageLoading, editSource, editTarget, v));

        buttonOk.setOnClickListener(v -> applyConversion(dialog, rootDialog, editTarget, account_source, account_target, amount, detail_from, v));

        buttonClose.setOnClickListener(v -> dialog.dismiss());

        // Star converter request
        imageLoading.performClick();

        // performClick on imageLoading sends the first request before the dialog is shown, running
        // the same handler as a tap.
        dialog.show();

    }

    /**
     * Builds a RequestExchange for the two currencies and gives it the loading image with a rotate
     * animation and both amount fields, then starts it; tapping the image again starts a new
     * request.
     */
    public void startConversion(String isoFrom, String isoTo, ImageView imageLoading, EditText editSource, EditText editTarget, View view) {
        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        final RequestExchange ratio = new RequestExchange(isoFrom, isoTo);
        ratio.setImageLoading(imageLoading, rotateAnimation);
        ratio.setEditText(editSource, editTarget, func);
        ratio.execute();
    }

    /**
     * Closes both the converter and the transfer dialogs, then saves the source amount as typed
     * and the target amount from the field. null is passed because both dialogs are already
     * dismissed.
     */
    public void applyConversion(Dialog dialog, Dialog rootDialog, EditText editTarget, String account_source, String account_target, String amount, String detail_from, View view) {
        dialog.dismiss();
        rootDialog.dismiss();

        String targetAmount = editTarget.getText().toString();
        save(account_source, account_target, amount, targetAmount, detail_from, null);
    }

    /**
     * Writes a transfer as two movements with the same detail, date and time: "-" on the source
     * with sourceAmount and "+" on the target with targetAmount. analytics must have been set by
     * onResume. updateAdapter runs at once, and asyncUpdate re-queries again once balances are
     * recomputed.
     */
    private void save(String account_source, String account_target, String sourceAmount, String targetAmount, String detail_from, Dialog dialog) {
        analytics.setTracker("new_record", "transfer");

        // Saving the data
        String time  = func.getTimeApp(spinnerTime.getText().toString());
        // The date is currentDate as set by dialogTransfer or the calendar, not necessarily today.
        database.writeMovement(0, account_source, func.getstr(R.string.transfer), sourceAmount, "-", detail_from, currentDate, time, "", "", true, true);
        database.writeMovement(0, account_target, func.getstr(R.string.transfer), targetAmount, "+", detail_from, currentDate, time, "", "", true, true);
        func.toast(R.string.message_toast_01);
        if (dialog != null) dialog.dismiss();
        new asyncUpdate().execute();
        // This runs before the background recompute finishes, so the list briefly shows the old
        // stored balances until asyncUpdate's onPostExecute.
        updateAdapter();
    }

}
