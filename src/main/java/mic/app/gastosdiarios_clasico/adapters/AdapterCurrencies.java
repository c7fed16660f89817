/*
 * Fills row_currency from an in-memory list of ModelCurrency for a dialog pick list, with all
 * parts in the dialog text colour.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Currency pick list: ISO code, symbol and a check mark on the selected currency.
 */
public class AdapterCurrencies extends ArrayAdapter<ModelCurrency> {

    public AdapterCurrencies(Context context, List<ModelCurrency> list) {
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_currency, parent, false);
        }

        ModelCurrency item = getItem(position);
        // One colour read from Theme is used for the code, the symbol and the check tint, so the
        // row matches the dialog theme.
        int color = new Theme(getContext(), view).getDialogTextColor();

        TextView textIsoCode = view.findViewById(R.id.textIsoCode);
        textIsoCode.setText(item.getIsoCode());
        textIsoCode.setTextColor(color);

        TextView textSymbol = view.findViewById(R.id.textSymbol);
        textSymbol.setText(item.getSymbol());
        textSymbol.setTextColor(color);

        ImageView imageCheck = view.findViewById(R.id.imageCheck);
        imageCheck.setColorFilter(color);
        // INVISIBLE keeps the check mark's width, so codes and symbols stay aligned whether or not
        // a row is selected.
        imageCheck.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);

        return view;
    }
}
