/*
 * Lets the user list, add, rename, re-icon, delete and copy the rows of table_categories. Rows are
 * split into income (sign '+') and expense (sign '-') and filtered by one account or by the
 * all-accounts entry. The tab in index and the account in accountName together drive getCursor,
 * and each change ends in updateAdapter, which hands the list adapter a fresh cursor. A tap on a
 * row opens an action menu; on PRO builds a long press enters a select mode that toggles the
 * selected column, and copy and delete then walk the current cursor for marked rows. The acted-on
 * row is kept in pointer, and the edit dialog shares iconName, iconResource, imageCategory and
 * accountEdit with the icon gallery and the account picker.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterEditCategories;
import mic.app.gastosdiarios_clasico.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.ItemClickSupport;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.models.Section;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityEditCategories extends Activity {

    /**
     * True while long-press selection is active. Row taps then toggle selection instead of opening
     * the action menu, and the add button is swapped for copy, delete and undo.
     */
    private boolean selectMode = false;
    /**
     * Current tab, either CATEGORIES_FOR_INCOME (0) or CATEGORIES_FOR_EXPENSE (1). It sets the
     * sign returned by getSign, so it scopes every list cursor, existence check and new row. It is
     * restored from and saved to the fragment_categories_list preference.
     */
    private int index;
    private static final int CATEGORIES_FOR_INCOME = 0;
    private static final int CATEGORIES_FOR_EXPENSE = 1;

    /**
     * Icon name and drawable for the category open in the edit dialog. They are set from the
     * edited row, or to empty_image for a new one, and are overwritten when the gallery picks an
     * icon.
     */
    private String iconName;
    /**
     * Name of the row as it was before editing, kept so saveCategory can carry the rename into
     * other tables.
     */
    private String oldCategory;
    /**
     * Account that filters the list, or the all-accounts label. It starts as the first selected
     * account from the database and changes through the account spinner or after a copy.
     */
    private String accountName;
    /**
     * Account chosen inside the edit dialog. It is kept apart from accountName so the list filter
     * stays put while a category is created in, or moved to, another account.
     */
    private String accountEdit;

    private ImageButton buttonAdd, buttonCopy, buttonDelete, buttonUndo;
    private Button spinnerAccount;
    private TextView textSelectIncome, textSelectExpense;
    /**
     * Modes for showListAccounts. NORMAL changes the list filter and offers all accounts; SHORT
     * only fills in a copy target and leaves out the account being listed.
     */
    private static final int GET_ACCOUNT_NORMAL = 0;
    private static final int GET_ACCOUNT_SHORT = 1;
    /**
     * pointer holds the _id of the row last tapped or long-pressed, or 0 for a new category; every
     * per-row action reads it.
     */
    private int pointer, iconResource;
    private ImageView imageCategory;

    private AdapterEditCategories adapter;
    private SharedPreferences preferences;
    private Theme theme;
    private CustomDialog dialog;
    private Function func;
    private Database database;
    private IconFactory iconFactory;

    /**
     * Compared against the tapped position in showMenuActions, so they depend on the order of the
     * menu list built there.
     */
    private static final int CATEGORY_EDIT = 0;
    private static final int CATEGORY_DELETE = 1;
    private static final int CATEGORY_ICON_REMOVE = 2;
    private static final int CATEGORY_CHANGE_ICON = 3;

    private static final String TAG  = "ICON_STORE";

    /**
     * Back control handler, also called from onKeyDown; plays the slide-out transition after the
     * default back handling.
     */
    public void onBackPressed(View v) {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_categories);

        func = new Function(this);
        dialog = new CustomDialog(this);
        database = new Database(this);
        iconFactory = new IconFactory(this);
        preferences = func.getSharedPreferences();
        accountName = database.getFirstSelectedAccount();
        // Falls back to the expense tab when no tab has been stored yet.
        index = preferences.getInt("fragment_categories_list", CATEGORIES_FOR_EXPENSE);

        theme = new Theme(this, findViewById(android.R.id.content));
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        theme.setTextView(R.id.text1);

        // These theme setters return the styled views, which the activity keeps in fields for
        // later visibility changes.
        buttonAdd = theme.setImageButton(R.id.buttonAdd);
        buttonCopy = theme.setImageButton(R.id.buttonCopy);
        buttonDelete = theme.setImageButton(R.id.buttonDelete);
        buttonUndo = theme.setImageButton(R.id.buttonUndo);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);

        LinearLayout layoutTabs = findViewById(R.id.layoutTabs);
        layoutTabs.setBackgroundResource(theme.getCellNormalResource());

        textSelectIncome = theme.setTextView(R.id.textSelectIncome);
        textSelectExpense = theme.setTextView(R.id.textSelectExpense);
        // Hiding the tabs does not reset index, so the list stays on whichever tab was stored
        // last.
        if (preferences.getBoolean("hide_tab_layout", false)) {
            layoutTabs.setVisibility(View.GONE);
        }

        ListView listCategories = theme.setListView(R.id.listCategories);
        // This first cursor uses the stored index and the starting account; setSelectCategories
        // below replaces it through updateAdapter.
        Cursor cursor = getCursor();
        adapter = new AdapterEditCategories(this, cursor, database, iconFactory);
        listCategories.setAdapter(adapter);

        spinnerAccount.setText(accountName);
        // Starts outside select mode and clears selected flags left in the table, so marks from an
        // earlier visit are neither shown nor copied.
        setSelectMode(false);
        unSelectAllCategories();
        // Highlights the stored tab, writes it back and reloads the list.
        setSelectCategories(index);

        // View controller

        buttonAdd.setOnClickListener(v -> editCategory(true));

        buttonCopy.setOnClickListener(v -> dialogCopy());

        buttonDelete.setOnClickListener(v -> dialogDelete());

        buttonUndo.setOnClickListener(v -> {
            // Leaving select mode also drops every mark.
            setSelectMode(false);
            unSelectAllCategories();
        });

        spinnerAccount.setOnClickListener(v -> showListAccounts(spinnerAccount, GET_ACCOUNT_NORMAL));

        textSelectIncome.setOnClickListener(v -> setSelectCategories(CATEGORIES_FOR_INCOME));

        textSelectExpense.setOnClickListener(v -> setSelectCategories(CATEGORIES_FOR_EXPENSE));

        listCategories.setOnItemClickListener((l, v, position, id) -> {

            // The row id is cast to int and kept as the _id used by the per-row queries.
            pointer = (int) id;

            if (selectMode) {
                selectCategory();
            } else {
                showMenuActions(v);
            }
        });

        // Long-press selection and the account row exist only on PRO; otherwise the account row is
        // hidden and accountName keeps its starting value.
        if (func.isPRO()) {

            listCategories.setOnItemLongClickListener((l, v, position, id) -> {

                pointer = (int) id;

                // Selection is refused while all accounts are listed, so copy and delete only ever
                // run against rows of a single account.
                if (accountName.equals(func.getstr(R.string.account_all))) {
                    Log.e(TAG, "Selection is not possible!");
                } else {
                    setSelectMode(true);
                    selectCategory();
                }

                return true;

            });

        } else {
            findViewById(R.id.layoutAccount).setVisibility(View.GONE);
        }

        // Opens the icon store; packs bought there feed the sections of showGalleryIcons.
        Button buttonIconStore = theme.setButton(R.id.buttonIconStore);
        buttonIconStore.setOnClickListener(v -> {
            Intent i = new Intent(ActivityEditCategories.this, ActivityStore.class);
            startActivity(i);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });

    }

    /**
     * view is the tapped row, passed on so deleteCategory can animate it away.
     */
    private void showMenuActions(View view) {

        Dialog d = dialog.buildDialog(R.layout.dialog_listview, true);

        List<ModelImageText> items = func.getListActions(false);
        // The two icon actions are appended after the standard actions, and their positions have
        // to stay at CATEGORY_ICON_REMOVE and CATEGORY_CHANGE_ICON.
        items.add(new ModelImageText(func.getstr(R.string.remove_icon), R.drawable.option_remove_icon));
        items.add(new ModelImageText(func.getstr(R.string.change_icon), R.drawable.option_change_icon));

        ListView listActions = dialog.setListViewDialog(R.id.listView);
        listActions.setAdapter(new AdapterImageText(this, func.isTablet(), items, true));

        listActions.setOnItemClickListener((parent, v, pos, id) -> {
            switch (pos) {
                case CATEGORY_EDIT:
                    editCategory(false);
                    break;
                case CATEGORY_DELETE:
                    deleteCategory(view);
                    break;
                case CATEGORY_ICON_REMOVE:
                    removeIcon();
                    break;
                case CATEGORY_CHANGE_ICON:
                    // false makes the gallery write the picked icon straight into the row at
                    // pointer.
                    showGalleryIcons(false);
                    break;
            }
            // The menu closes after any choice; each action opens its own dialog if it needs one.
            d.dismiss();
        });

    }

    /**
     * Only 0 and 1 change the tab highlights, but the value is stored and the list reloaded either
     * way.
     */
    private void setSelectCategories(int value) {

        index = value;

        if (index == CATEGORIES_FOR_INCOME) {
            textSelectIncome.setBackgroundResource(theme.getCellSundayResource());
            // Resource 0 clears the other tab's background.
            textSelectExpense.setBackgroundResource(0);
        }

        if (index == CATEGORIES_FOR_EXPENSE) {
            textSelectExpense.setBackgroundResource(theme.getCellSundayResource());
            textSelectIncome.setBackgroundResource(0);
        }

        preferences.edit().putInt("fragment_categories_list", index).apply();

        updateAdapter();

    }

    private void updateAdapter() {
        // Tells the adapter whether rows from several accounts are mixed before giving it the new
        // cursor.
        boolean showAllAccounts = accountName.equals(func.getstr(R.string.account_all));
        adapter.setAllAccounts(showAllAccounts);
        adapter.changeCursor(getCursor());
    }

    /**
     * Returns the rows of the current sign, for one account or for all, ordered by category and
     * then account. For example, on the expense tab with account Cash the filter becomes
     * account='Cash' AND sign='-'.
     */
    private Cursor getCursor() {

        Cursor cursor;

        String sign = getSign();

        if (accountName.equals(func.getstr(R.string.account_all))) {
            cursor = database.getCursorWhere("table_categories", "*", "sign='" + sign + "'", "category, account");
        } else {
            cursor = database.getCursorWhere("table_categories", "*", "account='" + accountName + "' AND sign='" + sign + "'", "category, account");
        }

        return cursor;
    }

    private String getSign() {
        // Expense maps to '-' and any other index to '+'.
        return index == CATEGORIES_FOR_INCOME ? "+" : "-";
    }

    /**
     * Copy shows only when isScreenPRO. The spinner is disabled while selecting, so the cursor
     * that copy and delete later walk lists the same rows that were marked.
     */
    private void setSelectMode(boolean mode) {

        selectMode = mode;

        if (selectMode) {
            buttonAdd.setVisibility(View.GONE);
            if (func.isScreenPRO()) {
                buttonCopy.setVisibility(View.VISIBLE);
            }
            buttonDelete.setVisibility(View.VISIBLE);
            buttonUndo.setVisibility(View.VISIBLE);
            spinnerAccount.setEnabled(false);
        } else {
            buttonAdd.setVisibility(View.VISIBLE);
            buttonCopy.setVisibility(View.GONE);
            buttonDelete.setVisibility(View.GONE);
            buttonUndo.setVisibility(View.GONE);
            spinnerAccount.setEnabled(true);
        }
    }

    /**
     * Flips the selected column of the row at pointer and reloads. If no row has that id, nothing
     * changes, but the cursor is still closed.
     */
    private void selectCategory() {

        Cursor cursor = database.getCursorWhere("table_categories", "*", "_id='" + pointer + "'", "");

        if (cursor.moveToFirst()) {
            int id = database.getInteger(cursor, "_id");
            if (database.getBoolean(cursor, "selected")) {
                database.unSelectCategory(id);
            } else {
                database.selectCategory(id);
            }

            updateAdapter();
        }

        cursor.close();

    }

    private void unSelectAllCategories() {
        // Resets the selected column through database.update, then reloads so the marks disappear
        // from the list.
        database.update("table_categories", "selected", "0", "");
        updateAdapter();
    }

    private void dialogCopy() {

        // getSelectedItems has already warned when nothing is marked, so an empty result simply
        // ends here.
        String category = getSelectedItems();

        if (!category.isEmpty()) {

            Dialog d = dialog.buildDialog(R.layout.dialog_paste, true);
            Button buttonTarget = dialog.setSpinnerDialog(R.id.buttonTarget);
            TextView textName = dialog.setTextDialog(R.id.textBody);
            Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);
            dialog.setTextDialog(R.id.text1);

            textName.setText(category);

            buttonTarget.setOnClickListener(v -> showListAccounts(buttonTarget, GET_ACCOUNT_SHORT));

            buttonOk.setOnClickListener(v -> {
                String stringTarget = buttonTarget.getText().toString();
                // The target button shows the placeholder text until an account is picked, so that
                // text means no target was chosen and the dialog stays open.
                if (stringTarget.equals(func.getstr(R.string.spinner_text))) {
                    dialog.createDialog(R.string.message_attention_17, "", R.layout.dialog_attention);
                } else {
                    copyItems(stringTarget);
                    d.dismiss();
                }
            });

            buttonCancel.setOnClickListener(v -> d.dismiss());

        }

    }

    /**
     * Copies each selected row of the current list into account, skipping any name that already
     * exists there with the same sign. For example, with two expense rows marked and one already
     * in the target, one is written and the toast still shows. Afterwards the list switches to the
     * target account and all marks are cleared.
     */
    private void copyItems(String account) {

        Cursor cursor = getCursor();
        int numberItems = 0;

        if (cursor.moveToFirst()) {
            do {
                String currentCategory = database.getString(cursor, "category");
                String currentIcon = database.getString(cursor, "icon");
                String currentSign = database.getString(cursor, "sign");

                if (database.getBoolean(cursor, "selected") && !database.existCategory(currentCategory, account, getSign())) {
                    numberItems++;
                    // Passes 0 as the id, the same value saveCategory uses when it writes a new
                    // category.
                    database.writeCategory(0, account, currentCategory, currentIcon, currentSign, false);
                }

            } while (cursor.moveToNext());
        } else {
            // An empty list means there was nothing to copy, so only a warning is shown and the
            // reset below still runs.
            dialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }

        cursor.close();
        // The spinner and filter move to the target so the copied rows are visible at once.
        accountName = account;
        spinnerAccount.setText(accountName);
        unSelectAllCategories();
        setSelectMode(false);
        updateAdapter();

        if (numberItems > 0) {
            func.toast(R.string.message_toast_01);
        }

    }

    private void dialogDelete() {

        String category = getSelectedItems();

        if (!category.isEmpty()) {

            Dialog d = dialog.buildDialog(R.layout.dialog_confirm, true);
            TextView textName = dialog.setTextDialog(R.id.textBody);
            Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

            textName.setText(func.getstr(R.string.message_question_11) + " \n \n" + category);

            buttonOk.setOnClickListener(v -> {
                deleteItems();
                d.dismiss();
            });

            buttonCancel.setOnClickListener(v -> d.dismiss());

        }

    }

    /**
     * Deletes each selected row of the current list by _id, then leaves select mode and reloads.
     * The toast shows only if at least one row was removed.
     */
    private void deleteItems() {

        Cursor cursor = getCursor();
        int numberItems = 0;

        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");

                if (database.getBoolean(cursor, "selected")) {
                    numberItems ++;
                    database.delete("table_categories", "_id='" + id + "'");
                }
            } while (cursor.moveToNext());
        } else {
            // An empty list gets a warning instead of a silent no-op.
            dialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
        cursor.close();

        setSelectMode(false);
        updateAdapter();

        if (numberItems > 0) {
            func.toast(R.string.message_toast_02);
        }

    }

    /**
     * Joins the names of the selected rows with ", ", or returns an empty string after showing a
     * warning when none is marked. For example, Food and Rent marked give "Food, Rent", because
     * the last two characters of "Food, Rent, " are cut off.
     */
    private String getSelectedItems() {

        String categories = "";
        int counterItems;
        StringBuilder names = new StringBuilder();

        Cursor cursor = getCursor();

        if (cursor.moveToFirst()) {

            counterItems = 0;

            do {

                if (database.getBoolean(cursor, "selected")) {
                    counterItems += 1;
                    names.append(database.getString(cursor, "category"));
                    names.append(", ");
                }

            } while (cursor.moveToNext());

            cursor.moveToFirst();

        } else {
            counterItems = 0;
        }

        cursor.close();

        if (counterItems == 0) {
            dialog.createDialog(R.string.message_attention_30, "", R.layout.dialog_attention);
        } else if (counterItems > 0) {
            // Safe to cut two characters here because at least one name and its ", " were
            // appended.
            categories = names.substring(0, names.length() - 2);
        }

        return categories;

    }

    /**
     * Account picker for the edit dialog, working on accountEdit rather than on the list filter.
     * The all-accounts entry is appended and flagged as chosen when accountEdit already holds it.
     */
    private void showListAccounts(TextView textResult) {

        List<ModelAccounts> items = database.getListRowAccounts(accountEdit);
        String accountAll = func.getstr(R.string.account_all);
        boolean allAccountsIsSelected = accountEdit.equals(accountAll);
        items.add(new ModelAccounts(accountAll, R.drawable.acc_cards, allAccountsIsSelected));

        Dialog d = dialog.buildDialog(R.layout.dialog_listview, true);

        ListView listAccounts = dialog.setListViewDialog(R.id.listView);
        listAccounts.setAdapter(new AdapterListAccounts(this, func.isTablet(), items));

        listAccounts.setOnItemClickListener((parent, view, position, id) -> {
            // Only accountEdit and the dialog label change; the list keeps its filter until the
            // category is saved.
            accountEdit = items.get(position).getAccount();
            textResult.setText(accountEdit);
            d.dismiss();
        });

    }

    /**
     * Account picker for the list spinner (GET_ACCOUNT_NORMAL) or for the copy target
     * (GET_ACCOUNT_SHORT).
     */
    private void showListAccounts(TextView textViewAccount, int mode) {

        // mode: 0 select account, 1 paste items

        List<ModelAccounts> items = database.getListRowAccounts(accountName);
        Dialog d = dialog.buildDialog(R.layout.dialog_listview, true);

        // Only the list filter offers all accounts; a copy target has to be a real account.
        if (mode == GET_ACCOUNT_NORMAL) {
            // Add ALL ACCOUNTS.
            items.add(new ModelAccounts(func.getstr(R.string.account_all), R.drawable.acc_cards, false));
        }

        if (mode == GET_ACCOUNT_SHORT) {
            // Removes the account being listed, so categories cannot be copied onto themselves.
            int position = search(items);
            if (position > -1) {
                items.remove(position);
            }
        }

        ListView listAccounts = dialog.setListViewDialog(R.id.listView);
        listAccounts.setAdapter(new AdapterListAccounts(this, func.isTablet(), items));

        listAccounts.setOnItemClickListener((parent, view, position, id) -> {

            ModelAccounts value = items.get(position);

            if (mode == GET_ACCOUNT_NORMAL) {
                // Changing the filter reloads the list straight away; in copy mode only the label
                // is set, and dialogCopy reads it later.
                accountName = value.getAccount();
                textViewAccount.setText(accountName);
                updateAdapter();
            } else {
                textViewAccount.setText(value.getAccount());
            }

            d.dismiss();

        });

    }

    /**
     * Linear search for accountName by account text; returns -1 when the list is empty or no entry
     * matches.
     */
    private int search(List<ModelAccounts> items) {

        int pos = -1;

        if (!items.isEmpty()) {

            for (int i = 0; i < items.size(); i++) {

                ModelAccounts value = items.get(i);

                if (accountName.equals(value.getAccount())) {
                    pos = i;
                    break;
                }

            }

        }

        return pos;

    }

    /**
     * One dialog serves both adding (true) and editing the row at pointer (false). Name, icon and
     * account are loaded into the shared fields before the listeners are attached.
     */
    private void editCategory(boolean addCategory) {

        Dialog d = dialog.buildDialog(R.layout.dialog_edit_category, true);
        TextView textTitle = d.findViewById(R.id.titleDialog);
        imageCategory = d.findViewById(R.id.imageCategory);
        EditText editName = d.findViewById(R.id.editCategory);
        // This local view shadows the activity's spinnerAccount field and only shows and sets
        // accountEdit.
        TextView spinnerAccount = dialog.setSpinnerDialog(R.id.spinnerAccount);
        if (!func.isPRO()) {
            spinnerAccount.setVisibility(View.GONE);
        }
        Button buttonSave = dialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        if (addCategory) {
            // pointer 0 marks a new row for writeCategory.
            pointer = 0;
            iconName = "empty_image";
            iconResource = R.drawable.category_empty;
            editName.setText("");
            accountEdit = accountName;
            // Save starts disabled; the watcher added below controls it as the name is typed.
            buttonSave.setEnabled(false);
            textTitle.setText(R.string.category_new);
        } else {
            // getCategory also filters by the current sign, so these reads match the tab the row
            // was tapped on.
            oldCategory = getCategory(pointer, "category");
            iconName = getCategory(pointer, "icon");
            // A row stored with "empty_image" shows the empty drawable and keeps that name, so
            // saving without picking another icon leaves it without one.
            if (iconName.equals("empty_image")) {
                iconResource = R.drawable.category_empty;
            } else {
                iconResource = iconFactory.getCategoryResource(iconName);
            }
            editName.setText(oldCategory);
            accountEdit = getCategory(pointer, "account");
            textTitle.setText(R.string.category_edit);
        }

        imageCategory.setImageResource(iconResource);
        spinnerAccount.setText(accountEdit);

        editName.addTextChangedListener(func.getWatcher(editName, buttonSave));

        // true keeps the picked icon in the dialog until Save instead of writing it to the
        // database.
        imageCategory.setOnClickListener(v -> showGalleryIcons(true));

        spinnerAccount.setOnClickListener(v -> showListAccounts(spinnerAccount));

        buttonSave.setOnClickListener(v -> saveCategory(addCategory, editName, d));

        buttonCancel.setOnClickListener(v -> d.dismiss());

    }

    /**
     * Writes one row per account returned by getListAccounts, each with the current tab's sign and
     * id 0.
     */
    private void addCategoryAllAccounts(String category, String icon) {

        List<String> listAccounts = database.getListAccounts();

        for (String account : listAccounts) {
            database.writeCategory(0, account, category, icon, getSign(), false);
        }

    }

    /**
     * Checks run in this order: duplicate name, leading space, then apostrophe. Each failure shows
     * a warning and returns with the dialog still open. The dialog parameter shadows the field, so
     * warnings go through this.dialog.
     */
    private void saveCategory(boolean add, EditText editName, Dialog dialog) {

        String category = func.trimEnd(editName.getText().toString());

        boolean allAccounts = accountEdit.equals(func.getstr(R.string.account_all));
        boolean hasApostrophe = category.indexOf("'") > -1;
        // first stays empty for an empty name, so the space check below passes it by.
        String first = "";

        if (category.length() >= 1) {
            first = category.substring(0, 1);
        }

        if (add) {

            if (database.existCategory(category, accountEdit, getSign())) {
                this.dialog.createDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                return;
            }

        } else {

            // Editing uses the overload that also takes pointer, the row's own _id.
            if (database.existCategory(category, accountEdit, getSign(), pointer)) {
                this.dialog.createDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                return;
            }

        }

        if (first.equals(" ")) {
            this.dialog.createDialog(R.string.message_attention_03, "", R.layout.dialog_attention);
            return;
        }

        // Names are placed inside single-quoted filter strings, such as those in updateRecords, so
        // an apostrophe is refused.
        if (hasApostrophe) {
            this.dialog.createDialog(R.string.message_attention_19, "", R.layout.dialog_attention);
            return;
        }

        if (add) {

            if (allAccounts) {

                addCategoryAllAccounts(category, iconName);

            } else {

                // pointer is 0 here, because editCategory reset it for a new category.
                database.writeCategory(pointer, accountEdit, category, iconName, getSign(), false);

                // Stores the added name and its drawable id under new_category and icon_category.
                preferences.edit().putString("new_category", category).apply();
                preferences.edit().putInt("icon_category", iconResource).apply();

            }

        } else {

            // La cuenta de la fila antes de guardarla, por si el diálogo la cambió
            String oldAccount = allAccounts ? accountEdit : getCategory(pointer, "account");

            if (allAccounts) {
                // With all accounts chosen, updateCategories receives the old name, new name and
                // icon, instead of a single row being written.
                database.updateCategories(oldCategory, category, iconName);
            } else {
                database.writeCategory(pointer, accountEdit, category, iconName, getSign(), false);
            }

            // The rename is carried into movements, budgets, automatics and records. It is limited
            // to the category's original account unless all accounts is chosen.
            updateRecords(oldCategory, category, oldAccount);

        }

        func.toast(R.string.message_toast_01);
        updateAdapter();
        // Closes the edit dialog passed in, not the helper field.
        dialog.dismiss();

    }

    /**
     * Renames a category in four tables. An account other than the all-accounts label adds an
     * account filter; for example, Food renamed to Meals in Cash matches category='Food' AND
     * account='Cash'.
     */
    private void updateRecords(String oldName, String newName, String account) {

        String filterAccount = "";

        if (!account.equals(func.getstr(R.string.account_all))) {
            filterAccount = " AND account='" + account + "'";
        }

        database.update("table_movements", "category", newName, "category='" + oldName + "'" + filterAccount);
        database.update("table_budgets", "category", newName, "category='" + oldName + "'" + filterAccount);
        database.update("table_automatics", "category", newName, "category='" + oldName + "'" + filterAccount);
        database.update("table_records", "category", newName, "category='" + oldName + "'" + filterAccount);

    }

    /**
     * Asks for confirmation before removing the single row at pointer.
     */
    private void deleteCategory(View view) {

        Dialog d = dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textName = dialog.setTextDialog(R.id.textBody);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        textName.setText(R.string.message_question_01);

        buttonOk.setOnClickListener(v -> {
            // The confirm dialog is closed before the row animation starts.
            d.dismiss();
            delete(view);
        });

        buttonCancel.setOnClickListener(v -> d.dismiss());

    }

    /**
     * Sets new_category to the delete_category marker and removes the row at pointer. The tapped
     * view is animated, and the list reloads only after func.getAnimationDelay, so the animation
     * plays before the row disappears.
     */
    private void delete(View view) {

        preferences.edit().putString("new_category", "delete_category").apply();

        database.delete("table_categories", "_id='" + pointer + "'");
        func.toast(R.string.message_toast_02);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.delete);
        view.startAnimation(animation);

        Handler handler = new Handler();
        handler.postDelayed(this::updateAdapter, func.getAnimationDelay());

    }

    private void removeIcon() {

        Dialog d = dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textName = dialog.setTextDialog(R.id.textBody);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        textName.setText(R.string.message_question_06);

        buttonOk.setOnClickListener(v -> {
            remove();
            d.dismiss();
        });

        buttonCancel.setOnClickListener(v -> d.dismiss());

    }

    private void remove() {
        // The row keeps its name; only the icon becomes empty_image, which editCategory maps back
        // to the empty drawable.
        database.update("table_categories", "icon", "empty_image", "_id='" + pointer + "'");
        func.toast(R.string.message_toast_01);
        updateAdapter();
    }

    /**
     * Icons from purchased packs come first and the free pack last, five per grid row. newCategory
     * chooses between updating the open edit dialog and writing straight to the row at pointer.
     */
    private void showGalleryIcons(boolean newCategory) {

        Dialog d = dialog.buildDialog(R.layout.dialog_gallery, true);
        List<Section> sections = iconFactory.getSectionsFromPurchasedPacks();
        sections.add(new Section(func.getstr(R.string.pack_free), iconFactory.getListCategoryModel()));
        RecyclerView recyclerView = dialog.setRecyclerViewDialog(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.setHasFixedSize(true);
        AdapterGallerySectioned adapter = new AdapterGallerySectioned(this, sections, recyclerView);
        recyclerView.setAdapter(adapter);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, view) -> {
            ModelIcon value = adapter.getItem(position);

            iconName = value.getName();
            // Both values are kept, so saveCategory can store the name and, for a new category,
            // the drawable id in preferences.
            iconResource = value.getResource();

            if (newCategory) {
                imageCategory.setImageResource(iconResource);
            } else {
                database.update("table_categories", "icon", iconName, "_id='" + pointer + "'");
                updateAdapter();
            }

            d.dismiss();
        });

    }

    /**
     * Reads one column of the row with this _id and the current sign. It returns an empty string
     * when no row matches.
     */
    private String getCategory(int id, String columnCategories) {

        String result = "";

        Cursor cursor = database.getCursorWhere("table_categories", columnCategories, "_id='" + id + "' AND sign='" + getSign() + "'", "");

        if (cursor.moveToFirst()) {
            // Index 0 works because only the requested column is selected.
            result = cursor.getString(0);
        }

        cursor.close();

        return result;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed(View) so the transition plays. The method
        // returns false for every key, including back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View view = getWindow().getDecorView().findViewById(android.R.id.content);
            onBackPressed(view);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new SetAnalytics is created each time the activity comes to the front.
        new SetAnalytics(this);
    }

}
