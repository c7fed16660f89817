/*
 * Shows the app's development page: a list of contributors and three buttons that open the FAQ,
 * email a general suggestion, or email a proposed translation of one app string. onAttach stores
 * the context, and onCreateView then builds the shared Function and CustomDialog helpers, so every
 * dialog method depends on the view having been created first. The suggestion path always passes
 * through a FAQ confirmation, where OK leads to the email form and Cancel opens the FAQ instead.
 * The translation path runs from a string picker to a validation step before sending, and the
 * picker records the chosen original in originalString for that later comparison. Both send paths
 * hand a prepared ACTION_SEND intent to a system chooser and close their dialog only after it is
 * launched.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterContribution;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelContribution;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentDevelopment extends Fragment {


    //VARIABLES
    private Context context;
    /**
     * Created in onCreateView. It supplies string lookups, device info, the app name and version,
     * the text watcher and the FAQ opener to every dialog method.
     */
    private Function func;
    /**
     * One CustomDialog serves all dialogs here. sendSuggestion and sendSuggestionTranslation take
     * a parameter that is also named dialog, so they must reach this field as this.dialog.
     */
    private CustomDialog dialog;

    /**
     * Last string picked from the string list, "" until one is picked. It is only set by
     * getListStrings.
     */
    private String originalString = "";

    //CONSTRUCTOR
    public FragmentDevelopment() {
    }

    //METHOD - ASK TO READ FAQ BEFORE SENDING SUGGESTIONS
    private void dialogReadFAQ() {

        // The text view and buttons are fetched through the same CustomDialog straight after
        // buildDialog, so they belong to the dialog just built.
        Dialog dialogRead = dialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = dialog.setTextDialog(R.id.textBody);
        Button buttonOk = dialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_14);

        // OK means the user has already read the FAQ, so the suggestion form opens. Cancel skips
        // the form and sends the user to the FAQ.
        buttonOk.setOnClickListener(v -> {
            dialogRead.dismiss();
            dialogSuggestions();
        });

        buttonCancel.setOnClickListener(v -> {
            dialogRead.dismiss();
            func.openFAQ();
        });

    }

    //METHOD - SEND SUGGESTIONS
    private void dialogSuggestions() {

        Dialog dialogSend = dialog.buildDialog(R.layout.dialog_send_gmail, true);
        dialog.setTextDialog(R.id.textSendTo);
        // The subject row is hidden because sendSuggestion always uses the app name and version as
        // the subject.
        dialogSend.findViewById(R.id.layoutSubject).setVisibility(View.GONE);
        EditText editSentTo = dialogSend.findViewById(R.id.editSendTo);
        // The recipient is fixed and the field is disabled. sendSuggestion reads the address from
        // the resource again, not from this field.
        editSentTo.setText(R.string.support_email);
        editSentTo.setEnabled(false);
        EditText editBody = dialogSend.findViewById(R.id.editBody);
        Button buttonSend = dialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        // Send starts disabled. The watcher from func.getWatcher receives both editBody and this
        // button.
        buttonSend.setEnabled(false);
        editBody.addTextChangedListener(func.getWatcher(editBody, buttonSend));

        // The dialog is passed along so sendSuggestion can dismiss it once the chooser has
        // started.
        buttonSend.setOnClickListener(v -> sendSuggestion(editBody, dialogSend));

        buttonCancel.setOnClickListener(v -> dialogSend.dismiss());

    }

    //METHOD - SEND SUGGESTIONS TRANSLATIONS
    private void dialogTranslations() {

        //CREATE DIALOG
        Dialog dialogSend = dialog.buildDialog(R.layout.dialog_translate, true);

        //SET ITEMS
        dialog.setTextDialog(R.id.text1);
        dialog.setTextDialog(R.id.text2);
        // The picker writes the chosen string into editString and records it in originalString.
        // Sending later compares the edited text against that value.
        Button buttonString = dialog.setSpinnerDialog(R.id.buttonString);
        EditText editString = dialogSend.findViewById(R.id.editString);
        Button buttonSend = dialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = dialog.setButtonDialog(R.id.buttonCancel);

        //EVENT - BUTTON SPINNER STRINGS
        buttonString.setOnClickListener(v -> getListStrings(editString));

        //EVENT - BUTTON SEND
        buttonSend.setOnClickListener(v -> sendSuggestionTranslation(editString, dialogSend));

        //EVENT - BUTTON CANCEL
        buttonCancel.setOnClickListener(v -> dialogSend.dismiss());

    }



    //METHOD - CONTRIBUTIONS FOR TRANSLATIONS
    private List<ModelContribution> getListContributions() {

        // Order matters for display: the collaborator entry comes first, then the translation
        // entries from 09 down to 01.
        List<ModelContribution> list = new ArrayList<>();
        list.add(new ModelContribution(func.getstr(R.string.development_collaborator)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_09)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_08)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_07)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_06)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_05)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_04)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_03)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_02)));
        list.add(new ModelContribution(func.getstr(R.string.development_translation_01)));
        return list;

    }

    //METHOD - SHOW LIST OF STRINGS
    private void getListStrings(EditText editText) {

        //BUILD ITEM_DIALOG
        Dialog dialogList = dialog.buildDialog(R.layout.dialog_listview, true);

        //LOAD ITEMS
        List<String> list = func.getListStrings();
        // The click listener uses the same list instance that backs the adapter, so a row position
        // indexes straight into it.
        ListView listView = dialog.setListViewDialog(R.id.listView);

        //LOAD ADAPTER
        listView.setAdapter(new ArrayAdapter<>(dialogList.getContext(), android.R.layout.simple_list_item_1, list));

        //ON ITEM CLICK LISTENER
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Stores the untranslated text so sendSuggestionTranslation can quote it and can
            // reject a text that was never changed.
            originalString = list.get(position);
            editText.setText(originalString);
            dialogList.dismiss();
        });
    }

    //METHOD - SEND SUGGESTION
    private void sendSuggestion(EditText editText, Dialog dialog) {

        //GET SUGGESTION
        String message = editText.getText().toString() + "\n \n" + func.getDeviceInfo();

        //SEND EMAIL WITH INTENT
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects a String array, even for a single recipient.
        intent.putExtra(Intent.EXTRA_EMAIL,new String[]{func.getstr(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, func.getAppNameAndVersion());
        intent.putExtra(Intent.EXTRA_TEXT, message);    //Email's Message
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, func.getstr(R.string.app_name)));
        // Dismissed right after the chooser starts. Whether the email is actually sent is not
        // tracked.
        dialog.dismiss();

    }

    //METHOD - SEND SUGGESTION TRANSLATION
    private void sendSuggestionTranslation(EditText editText, Dialog dialog) {

        // The checks run in order: empty text shows attention 36, unchanged text shows attention
        // 15, and anything else sends. For example, picking "Save" and leaving it as "Save" hits
        // the second branch. If nothing was picked, originalString is "", so any typed text passes
        // and is quoted as ''.
        if (editText.getText().toString().isEmpty()) {
            this.dialog.createDialog(R.string.message_attention_36, "", R.layout.dialog_attention);
        } else if (originalString.equals(editText.getText().toString())) {
            // No email is sent in this branch, and the translate dialog stays open so the user can
            // edit the text.
            this.dialog.createDialog(R.string.message_attention_15, "", R.layout.dialog_attention);
        } else {

            //GET SUGGESTION
            String message = func.getstr(R.string.language) + "\n'" +
                    originalString + "' \n->\n'" + editText.getText().toString() + "'";

            //SEND EMAIL WITH INTENT
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL,new String[]{func.getstr(R.string.support_email)});
            // The subject adds a suffix to tell translation mails apart. The body reads as the
            // language string, then 'Save' -> 'Guardar' split across lines.
            intent.putExtra(Intent.EXTRA_SUBJECT, func.getAppNameAndVersion() + " translation suggestion");
            intent.putExtra(Intent.EXTRA_TEXT, message);    //Email's Message
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, func.getstr(R.string.app_name)));
            // Only reached after both checks pass. In the other branches the dialog stays open for
            // correction.
            dialog.dismiss();
        }

    }

    // - GOOGLE ANALYTICS - //

    @Override
    public void onResume() {
        super.onResume();
        // A new SetAnalytics is built with the attached context on every resume, and the instance
        // is not kept.
        new SetAnalytics(context);
    }

    // - FRAGMENT LIFECYCLE - //

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This context is what onCreateView uses to build Function and CustomDialog, so attach
        // must come before view creation.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        //INITIALIZE VIEW
        View view = inflater.inflate(R.layout.fragment_development, container, false);

        //INITIALIZE CLASSES
        func = new Function(context);
        // Must exist before any button listener below can fire, because every dialog method uses
        // it.
        dialog = new CustomDialog(context);

        //THEME
        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);
        Button buttonFAQ = theme.setButton(R.id.buttonFAQ);
        Button buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
        Button buttonTranslations = theme.setButton(R.id.buttonTranslations);
        theme.setHeaderText(R.id.textContributions);

        //LIST
        ListView listView = theme.setListView(R.id.listContributions);
        // AdapterContribution receives the list built by getListContributions, one
        // ModelContribution per string resource.
        listView.setAdapter(new AdapterContribution(context, getListContributions()));

        //EVENT - OPEN FAQ WEB
        buttonFAQ.setOnClickListener(v -> func.openFAQ());

        //EVENT - SEND SUGGESTIONS
        buttonSuggestions.setOnClickListener(v -> dialogReadFAQ());

        //EVENT - SEND TRANSLATIONS
        buttonTranslations.setOnClickListener(v -> dialogTranslations());

        // The listeners capture func, so they work only while this fragment's helpers stay set.
        return view;
    }

}
