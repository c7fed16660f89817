package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterCurrencies;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * First intro page, where the user chooses the currency for all accounts.
 */
public class FragmentIntro01 extends Fragment {

    //VARIABLES
    private Context context;

    /**
     * Created in onCreateView before setCurrency or the list dialog use it.
     */
    private Database database;
    private TextView spinnerCurrency;

    //METHOD - GET LIST CURRENCIES
    private void getListCurrencies() {

        CustomDialog customDialog = new CustomDialog(context);

        List<ModelCurrency> list = database.getListRowCurrencies("USD");
        Dialog dialogList = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);

        //LOAD ADAPTER
        listView.setAdapter(new AdapterCurrencies(context, list));

        //ON ITEM CLICK LISTENER
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A pick applies at once. setCurrency clears all currency selections, rewrites the
            // currency of every existing account, then selects this code and shows it.
            setCurrency(list.get(position).getIsoCode());
            dialogList.dismiss();
        });

    }

    //METHOD - SET CURRENCY
    private void setCurrency(String isoCode) {

        //UNSELECT ALL CURRENCIES
        database.unSelectAllCurrencies();

        //UPDATE CURRENCY IN EVERY SINGLE EXISTING ACCOUNT
        database.updateCurrencyAccounts(isoCode);

        //SELECT CURRENCY
        database.setISOCode(isoCode);

        //UPDATE SPINNER
        spinnerCurrency.setText(isoCode);

    }

    // - FRAGMENT LIFECYCLE - //

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The first view creation selects USD. A view created again keeps the currency already picked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        //INITIALIZE VIEW
        View view = inflater.inflate(R.layout.fragment_intro_01, container, false);

        //THEME
        Theme theme = new Theme(context, view);

        //BUTTON
        spinnerCurrency = theme.setSpinner(R.id.spinnerCurrency);

        //EVENT - BUTTON
        spinnerCurrency.setOnClickListener(v -> getListCurrencies());

        //INITIALIZE CALSSES
        database = new Database(context);

        //ONLY CREATE CURRENCIES AFTER A FRESH INSTALL
        if (database.isEmpty("table_currencies")) {
            // Seeds the currency table only when it is empty, so recreating this page does not add
            // the rows twice.
            database.createCurrencies();
        }

        //LOAD USD AS DEFAULT, OR KEEP THE CURRENCY ALREADY PICKED
        String isoCode = database.getISOCode();
        setCurrency(isoCode.isEmpty() ? "USD" : isoCode);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
