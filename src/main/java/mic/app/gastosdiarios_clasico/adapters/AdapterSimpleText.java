/*
 * Binds ModelSimpleText items to row_simple_text rows for a text-only pick list. The title and the
 * check mark are both tinted with the theme's dialog text colour, and the check is visible only
 * for the selected item.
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
import mic.app.gastosdiarios_clasico.models.ModelSimpleText;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Text pick list with a check mark on the current choice.
 */
public class AdapterSimpleText extends ArrayAdapter<ModelSimpleText> {

    public AdapterSimpleText(Context context, List<ModelSimpleText> list) {
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated only when there is no recycled row to reuse.
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_simple_text, parent, false);
        }

        ModelSimpleText item = getItem(position);
        int color = new Theme(getContext(), view).getDialogTextColor();

        TextView textTitle = view.findViewById(R.id.textTitle);
        textTitle.setText(item.getText());
        textTitle.setTextColor(color);

        ImageView imageCheck = view.findViewById(R.id.imageCheck);
        imageCheck.setColorFilter(color);
        // Visibility is set both ways so that a reused row drops the previous item's check.
        imageCheck.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

        return view;
    }
}
