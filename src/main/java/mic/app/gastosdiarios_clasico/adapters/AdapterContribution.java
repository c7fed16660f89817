/*
 * Shows each contribution's text in a stock single-line list row, styled by Theme.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelContribution;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Names of the people who contributed to the app, one per row, in list order.
 */
public class AdapterContribution extends ArrayAdapter<ModelContribution> {

    public AdapterContribution(Context context, List<ModelContribution> list) {
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates only when no recycled view is offered; a recycled row gets its text and style
        // set again below.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        // setTextView styles text1 and returns it, so the item's text is set on the styled view.
        new Theme(getContext(), view).setTextView(android.R.id.text1).setText(getItem(position).getText());

        return view;
    }
}
