/*
 * Binds each ModelCategories to a reused row_image_text row for a category pick list. The item
 * gives the icon resource and the category name. The theme's dialog text colour tints the title
 * and the check, and the check is shown only where isSelected is true. Every bind sets every view
 * of the row, so recycled rows keep nothing from earlier items.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Category pick list: icon, name and a check mark on the current category.
 */
public class AdapterListCategories extends ArrayAdapter<ModelCategories> {

    /**
     * True gives a 20 sp title, false a 16 sp one.
     */
    private boolean isTablet;

    public AdapterListCategories(Context context, boolean isTablet, List<ModelCategories> list) {
        super(context, 0, list);
        this.isTablet = isTablet;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // New rows are inflated only when the list has none to recycle; attaching is left to the
        // parent.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_image_text, parent, false);
        }

        ModelCategories item = getItem(position);
        // A Theme is built on this row for each bind, and its dialog colour is used for both the
        // text and the check tint.
        int color = new Theme(getContext(), view).getDialogTextColor();

        ImageView imageIcon = view.findViewById(R.id.imageIcon);
        imageIcon.setImageResource(item.getResource());

        TextView textTitle = view.findViewById(R.id.textTitle);
        textTitle.setText(item.getCategory());
        textTitle.setTextColor(color);
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 20 : 16);

        ImageView imageCheck = view.findViewById(R.id.imageCheck);
        imageCheck.setColorFilter(color);
        // Set both ways so that a row reused from a selected category does not keep its check.
        imageCheck.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

        return view;
    }
}
