/*
 * Settings screen for how money amounts are displayed, plus management of the stored list of
 * currencies. Five display settings (separator style, symbol side, fraction digits, and whether
 * the symbol and the ISO code are shown) are read from shared preferences in onCreateView and
 * changed by click listeners. Every change goes through updateSample, which renders the sample
 * amount 6785 and writes all five settings back. The currency list runs on one Cursor field that
 * the adapter, the row-action handlers and the scroll walk all share, so handlers reposition it
 * before reading a row, and updateAdapter swaps in a fresh query after every database write.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterCurrenciesCursor;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterSimpleText;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.models.ModelSimpleText;
import mic.app.gastosdiarios_clasico.utils.AddNewCurrencies;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentCurrencyFormat extends Fragment {

    /**
     * Host held as an Activity because the action-list adapter and the delete animation take one;
     * onAttach sets it.
     */
    private Activity activity;
    private Context context;
    private Database database;
    private Function func;
    private CustomDialog dialog;
    private SharedPreferences preferences;

    /**
     * Shared by the list adapter, the row actions and scrollListCurrencies, so its position is not
     * stable between calls; updateAdapter replaces it and onDestroyView closes whichever one is
     * current.
     */
    private Cursor cursor;
    private AdapterCurrenciesCursor adapter;

    /**
     * A Button styled as a spinner: its text shows the current decimals value, and a click opens
     * showListDecimals.
     */
    private Button spinnerDecimals;
    private TextView textSample, textFormat1, textFormat2, textLeft, textRight;
    private boolean isVisibleSymbol, isVisibleIsoCode;
    private String symbol, isoCode;
    /**
     * format 0 groups with commas and uses a period for decimals, 1 swaps them; gravity is
     * GRAVITY_LEFT or GRAVITY_RIGHT; decimals is the number of fraction digits, which the picker
     * limits to 0 or 2 through 6.
     */
    private int decimals, gravity, format;
    /**
     * Item id of the last tapped row; saveCurrency and delete use it as the row's _id.
     */
    private int pointer;

    /**
     * These values must match the order in which showListActions adds its three options, because
     * the click handler switches on the list position.
     */
    private static final int CURRENCY_EDIT = 0;
    private static final int CURRENCY_DELETE = 1;
    private static final int CURRENCY_APPLY = 2;

    /**
     * Stored as-is under "currency_gravity", so changing these values would reinterpret saved
     * preferences.
     */
    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity, otherwise this cast throws.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_currency_format, container, false);
        func = new Function(context);
        dialog = new CustomDialog(context);
        preferences = func.getSharedPreferences();
        database = new Database(context);

        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        // Without saved values, the symbol and ISO code are hidden, the symbol sits on the left,
        // commas are used for grouping and two decimals are shown.
        isVisibleSymbol = preferences.getBoolean("symbol_visible", false);
        isVisibleIsoCode = preferences.getBoolean("iso_code_visible", false);
        gravity = preferences.getInt("currency_gravity", GRAVITY_LEFT);
        format = preferences.getInt("currency_format", 0);
        decimals = preferences.getInt("decimals_number", 2);

        new AddNewCurrencies(context);
        isoCode = database.getISOCode();
        symbol = database.getSymbol();

        // With no currency selected in the database, USD with "$" becomes the default and is
        // written back as the only selected currency.
        if (isoCode.isEmpty()) {
            isoCode = "USD";
            symbol = "$";
            database.unSelectAllCurrencies();
            database.setISOCode(isoCode);
        }

        // SAMPLE
        textSample = theme.setTextView(R.id.textSample);
        textSample.setTextColor(theme.getAccentColor());
        // Safe to call before the selectors are wired because it only touches textSample. It also
        // saves preferences, so opening the screen persists the loaded or default values.
        updateSample();

        // SELECT FORMAT
        LinearLayout layoutFormat = view.findViewById(R.id.layoutFormat);
        layoutFormat.setBackgroundResource(R.color.grey_800);
        textFormat1 = theme.setSelector(view, R.id.textFormat1);
        textFormat2 = theme.setSelector(view, R.id.textFormat2);

        // SELECT GRAVITY
        LinearLayout layoutDirection = view.findViewById(R.id.layoutDirection);
        layoutDirection.setBackgroundResource(R.color.grey_800);
        textLeft = theme.setSelector(view, R.id.textLeft);
        textRight = theme.setSelector(view, R.id.textRight);

        // The gravities array must hold at least two entries, the left label first and the right
        // label second.
        List<String> gravities = func.getListFromResource(R.array.gravities);
        textLeft.setText(gravities.get(0));
        textRight.setText(gravities.get(1));
        // Must run after all four selector TextViews are assigned, since it sets the background of
        // each one.
        updateSelectors();

        // SELECT DECIMALS
        spinnerDecimals = theme.setSpinner(R.id.spinnerDecimals);
        spinnerDecimals.setText(String.valueOf(decimals));

        // SWITCHES
        ImageView imageSwitchSymbol = view.findViewById(R.id.imageSwitchSymbol);
        ImageView imageSwitchIsoCode = view.findViewById(R.id.imageSwitchIsoCode);
        setSwitch(imageSwitchSymbol, isVisibleSymbol);
        setSwitch(imageSwitchIsoCode, isVisibleIsoCode);

        // LISTENERS
        textFormat1.setOnClickListener(v -> {
            format = 0;
            updateSelectors();
            updateSample();
        });
        textFormat2.setOnClickListener(v -> {
            format = 1;
            updateSelectors();
            updateSample();
        });
        textLeft.setOnClickListener(v -> {
            gravity = GRAVITY_LEFT;
            updateSelectors();
            updateSample();
        });
        textRight.setOnClickListener(v -> {
            gravity = GRAVITY_RIGHT;
            updateSelectors();
            updateSample();
        });
        spinnerDecimals.setOnClickListener(v -> showListDecimals());

        imageSwitchSymbol.setOnClickListener(v -> {
            isVisibleSymbol = !isVisibleSymbol;
            setSwitch(imageSwitchSymbol, isVisibleSymbol);
            updateSample();
        });
        imageSwitchIsoCode.setOnClickListener(v -> {
            isVisibleIsoCode = !isVisibleIsoCode;
            setSwitch(imageSwitchIsoCode, isVisibleIsoCode);
            updateSample();
        });

        // LIST VIEW
        ListView listView = theme.setListView(R.id.listCurrencies);
        // The cursor is ordered by iso_code, so list positions follow that order;
        // scrollListCurrencies and showListActions rely on cursor positions matching list
        // positions.
        cursor = getCursor();
        adapter = new AdapterCurrenciesCursor(context, cursor, database);
        listView.setAdapter(adapter);
        scrollListCurrencies(listView);

        listView.setOnItemClickListener((adapterView, v, position, id) -> {
            // The adapter's item id, not the list position; the position is passed separately so
            // the cursor can be moved back to this row later.
            pointer = (int) id;
            showListActions(v, position);
        });

        // BUTTON ADD NEW
        theme.setImageButton(R.id.buttonAddCurrency).setOnClickListener(v -> editCurrency(true));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // El cursor de la lista se cierra con su vista; la vista nueva abre otro
        cursor.close();
    }

    private Cursor getCursor() {
        return database.getCursorOrder("table_currencies",
                "*", "iso_code");
    }

    /**
     * Builds the zero digits after the decimal point: it appends decimals + 1 zeros, for example
     * "000" for 2. updateSample then caps the maximum fraction digits at decimals, which also
     * lowers the minimum, so 2 still prints two digits.
     */
    private String getDecimals(int decimals) {

        StringBuilder decimalDigit = new StringBuilder();
        for (int i = 0; i <= decimals; i++) {
            decimalDigit.append("0");
        }

        // For 0 the pattern gets "00", but the cap of 0 fraction digits removes both digits and
        // the separator, giving "6,785".
        if (decimals == 0) {
            return "00";
        }

        return decimalDigit.toString();
    }

    private void setSwitch(ImageView imageView, boolean isOn) {
        imageView.setImageResource(isOn ? R.drawable.switch_on_small : R.drawable.switch_off_small);
    }

    /**
     * row is the list position, and v is the tapped row view, which deleteCurrency animates on
     * removal.
     */
    private void showListActions(final View v, final int row) {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        list.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        list.add(new ModelImageText(R.drawable.option_change_icon, R.string.select_currency));

        ListView listView = dialog.findViewById(R.id.listView);
        AdapterImageText adapterActions = new AdapterImageText(activity, func.isTablet(), list, true);
        listView.setAdapter(adapterActions);
        listView.setOnItemClickListener((parent, view, position, id) -> {

            // Drawing the list moves the shared cursor, so it is put back on the tapped row
            cursor.moveToPosition(row);
            // Each action reads the cursor at its current position, which the line above has just
            // set to the tapped row.
            switch (position) {

                case CURRENCY_EDIT:
                    editCurrency(false);
                    break;

                case CURRENCY_DELETE:
                    deleteCurrency(v);
                    break;

                case CURRENCY_APPLY:
                    applyCurrency();
                    break;

            }

            dialog.dismiss();
        });
    }

    /**
     * For an edit, the fields are filled from the cursor's current row, so this relies on
     * showListActions having positioned it first.
     */
    private void editCurrency(boolean isNewCurrency) {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_edit_currency, true);

        TextView textDialogTitle = this.dialog.setTitleDialog(R.id.titleDialog);
        textDialogTitle.setText(isNewCurrency ? R.string.currency_new : R.string.currency_edit);

        this.dialog.setTextDialog(R.id.text1);
        this.dialog.setTextDialog(R.id.text2);

        EditText editISOCode = this.dialog.setEditDialog(R.id.editISOCode);
        // Typed letters are converted to upper case, so ISO codes are stored in capitals.
        editISOCode.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        EditText editSymbol = this.dialog.setEditDialog(R.id.editSymbol);

        Button buttonSave = this.dialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        if (isNewCurrency) {
            editISOCode.setText("");
            editSymbol.setText("");
        } else {
            editISOCode.setText(database.getString(cursor, "iso_code"));
            editSymbol.setText(database.getString(cursor, "symbol"));
        }

        buttonSave.setOnClickListener(view -> saveCurrency(isNewCurrency, editISOCode, editSymbol, dialog));
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Checks run in order: duplicate ISO code, empty code, empty symbol. Each failure shows an
     * attention dialog and returns with the editor still open so the user can correct it.
     */
    private void saveCurrency(boolean isNewCurrency, EditText isoCode, EditText symbol, Dialog dialog){

        String newISOCode = isoCode.getText().toString().trim();
        String newSymbol = symbol.getText().toString().trim();

        // EXISTING ISO CODE IN THE DATABASE
        if (isNewCurrency) {
            // For a new currency, any existing row with this code counts as a duplicate.
            if (database.existISOCode(newISOCode)) {
                this.dialog.createDialog(R.string.message_exist_iso_code, "", R.layout.dialog_attention);
                return;
            }
        } else {
            // For an edit, the row's own id is passed along with the code.
            if (database.existISOCode(newISOCode, pointer)) {
                this.dialog.createDialog(R.string.message_exist_iso_code, "", R.layout.dialog_attention);
                return;
            }
        }

        // EMPTY ISO CODE FIELD
        if (newISOCode.isEmpty()) {
            this.dialog.createDialog(R.string.message_attention_43, "", R.layout.dialog_attention);
            return;
        }

        // EMPTY SYMBOL FIELD
        if (newSymbol.isEmpty()) {
            this.dialog.createDialog(R.string.message_attention_44, "", R.layout.dialog_attention);
            return;
        }

        // Id 0 marks an insert; otherwise the tapped row's _id is overwritten. The list is then
        // re-queried so the change appears.
        database.writeCurrency(isNewCurrency ? 0 : pointer, newISOCode, newSymbol, "");
        updateAdapter();
        dialog.dismiss();
    }

    private void deleteCurrency(final View v) {

        // The selected (applied) currency cannot be deleted; the user must apply another one
        // first.
        if (database.getBoolean(cursor, "selected")) {
            dialog.createDialog(R.string.message_attention_45, "", R.layout.dialog_attention);
            return;
        }

        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = this.dialog.setTextDialog(R.id.textBody);
        Button buttonOk = this.dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_01);

        // The confirmation is dismissed before delete runs, and delete uses pointer, which still
        // holds the tapped row's id.
        buttonOk.setOnClickListener(view -> {
            dialog.dismiss();
            delete(v);
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void applyCurrency() {
        // The values are copied into fields before updateAdapter replaces the cursor, so the
        // sample and the accounts prompt use the applied row.
        isoCode = database.getString(cursor, "iso_code");
        symbol = database.getString(cursor, "symbol");
        database.unSelectAllCurrencies();
        database.setISOCode(isoCode);
        // Asks whether existing accounts should switch to the new code; the list and the sample
        // refresh without waiting for the answer.
        dialogUpdateCurrencyAccounts(isoCode);
        updateAdapter();
        updateSample();
    }

    private void delete(final View v) {

        // Deletes by the tapped row's _id.
        database.delete("table_currencies", "_id='" + pointer + "'");
        func.toast(R.string.message_toast_02);
        v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.delete));
        // The list re-query is delayed by the animation delay so the row's delete animation can
        // play before the row disappears.
        new Handler().postDelayed(this::updateAdapter, func.getAnimationDelay());
    }

    /**
     * Yes applies the code to the accounts and closes the dialog; No only closes it.
     */
    private void dialogUpdateCurrencyAccounts(final String newISOCode) {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView body = this.dialog.setTextDialog(R.id.textBody);
        Button yes = this.dialog.setButtonDialog(R.id.buttonOk);
        Button no = this.dialog.setButtonDialog(R.id.buttonCancel);
        body.setText(R.string.message_question_17);
        yes.setOnClickListener(view -> updateCurrencyAccounts(newISOCode, dialog));
        no.setOnClickListener(view -> dialog.dismiss());
    }

    private void updateCurrencyAccounts(String newISOCode, final Dialog dialog) {
        database.updateCurrencyAccounts(newISOCode);
        Toast.makeText(context, R.string.message_toast_01, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }

    private void scrollListCurrencies(final ListView listView) {

        // Runs 200 ms later on the main thread and walks the whole shared cursor, which leaves it
        // past the last row; this is why showListActions repositions it.
        new Handler().postDelayed(() -> {

            // POSITION FROM CURSOR, unless the view and its cursor are already gone
            if (!cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    if (database.getBoolean(cursor, "selected")) {
                        // Called for every selected row, so if several are marked, the last one in
                        // iso_code order is where the list ends up.
                        listView.smoothScrollToPosition(cursor.getPosition());
                    }
                } while (cursor.moveToNext());
            }

        }, 200);
    }

    private void showListDecimals() {

        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        List<ModelSimpleText> list = new ArrayList<>();
        // Marks the current value as checked; a stored value of 1 matches none of the options.
        list.add(new ModelSimpleText("0", decimals == 0));
        list.add(new ModelSimpleText("2", decimals == 2));
        list.add(new ModelSimpleText("3", decimals == 3));
        list.add(new ModelSimpleText("4", decimals == 4));
        list.add(new ModelSimpleText("5", decimals == 5));
        list.add(new ModelSimpleText("6", decimals == 6));
        ListView listView = dialog.findViewById(R.id.listView);
        AdapterSimpleText adapterDecimals = new AdapterSimpleText(context, list);
        listView.setAdapter(adapterDecimals);
        listView.setOnItemClickListener((parent, view, position, id) -> {

            // List positions map to 0, 2, 3, 4, 5 and 6, with 1 skipped, so a position is not the
            // digit count.
            switch (position) {
                case 0:
                    decimals = 0;
                    break;

                case 1:
                    decimals = 2;
                    break;

                case 2:
                    decimals = 3;
                    break;

                case 3:
                    decimals = 4;
                    break;

                case 4:
                    decimals = 5;
                    break;

                case 5:
                    decimals = 6;
                    break;

            }

            spinnerDecimals.setText(String.valueOf(decimals));
            updateSample();
            dialog.dismiss();
        });
    }

    private void updateAdapter() {
        // The field is reassigned so that later reads and onDestroyView use the adapter's new
        // cursor.
        cursor = getCursor();
        adapter.changeCursor(cursor);
    }

    private void updateSample() {

        // Starts from the default locale's symbols; only the separators, and the currency symbol
        // when shown, are overridden.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        // Used as char codes, 44 is the comma and 46 is the period. Format 1 swaps them: 6785 with
        // 2 decimals shows as "6,785.00" in format 0 and "6.785,00" in format 1.
        int grouping = 44;
        int decimal = 46;

        if (format == 1) {
            grouping = 46;
            decimal = 44;
        }

        String model = "#,##0." + getDecimals(decimals);
        if (isVisibleSymbol) {
            symbols.setCurrencySymbol(symbol);
            model = "\u00A4 #,##0." + getDecimals(decimals);
            if (gravity == GRAVITY_RIGHT) {
                model = "#,##0." + getDecimals(decimals) + " \u00A4";
            }
        }

        symbols.setGroupingSeparator((char) grouping);
        symbols.setDecimalSeparator((char) decimal);
        symbols.setMonetaryDecimalSeparator((char) decimal);
        // Desde Android 14 el patrón con símbolo usa su propio separador de miles
        if (Build.VERSION.SDK_INT >= 34) {
            symbols.setMonetaryGroupingSeparator((char) grouping);
        }

        DecimalFormat decimalFormat = new DecimalFormat(model, symbols);
        // Trims the extra zero that getDecimals adds; see the worked example there.
        decimalFormat.setMaximumFractionDigits(Math.max(decimals, 0));
        String sample = decimalFormat.format(6785.00);

        // The ISO code is added outside the formatted number, on the same side as the symbol. With
        // both shown on the left this gives "USD $ 6,785.00"; on the right it gives "6,785.00 $
        // USD".
        if (isVisibleIsoCode) {
            if (gravity == GRAVITY_RIGHT) {
                sample = decimalFormat.format(6785.00) + " " + isoCode;
            } else {
                sample = isoCode + " " + decimalFormat.format(6785.00);
            }
        }

        textSample.setText(sample);

        // Every sample refresh saves all five settings, so there is no separate save step on this
        // screen.
        savePreferences();
    }

    private void updateSelectors() {
        // Exactly one option in each pair gets the highlight drawable; background resource 0
        // clears the other one.
        if (format == 0) {
            textFormat1.setBackgroundResource(R.drawable.button_gradient_blue);
            textFormat2.setBackgroundResource(0);
        } else {
            textFormat1.setBackgroundResource(0);
            textFormat2.setBackgroundResource(R.drawable.button_gradient_blue);
        }

        if (gravity == GRAVITY_LEFT) {
            textLeft.setBackgroundResource(R.drawable.button_gradient_blue);
            textRight.setBackgroundResource(0);
        } else {
            textLeft.setBackgroundResource(0);
            textRight.setBackgroundResource(R.drawable.button_gradient_blue);
        }
    }

    /**
     * These keys must match the ones read in onCreateView, or the settings reset to their defaults
     * the next time the screen opens.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("decimals_number", decimals);
        editor.putBoolean("symbol_visible", isVisibleSymbol);
        editor.putBoolean("iso_code_visible", isVisibleIsoCode);
        editor.putInt("currency_gravity", gravity);
        editor.putInt("currency_format", format);
        editor.apply();
    }

}
