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
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Icon + text rows of a dialog list, with a check mark on checked items. With tintIcon the
 * icon takes the dialog text colour (monochrome option icons); coloured logos pass false.
 */
public class AdapterImageText extends ArrayAdapter<ModelImageText> {

    private boolean isTablet;
    private boolean tintIcon;

    public AdapterImageText(Context context, boolean isTablet, List<ModelImageText> list, boolean tintIcon) {
        super(context, 0, list);
        this.isTablet = isTablet;
        this.tintIcon = tintIcon;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_image_text, parent, false);
        }

        ModelImageText item = getItem(position);
        int color = new Theme(getContext(), view).getDialogTextColor();

        ImageView imageIcon = view.findViewById(R.id.imageIcon);
        imageIcon.setImageResource(item.getResource());
        if (tintIcon) {
            imageIcon.setColorFilter(color);
        } else {
            imageIcon.clearColorFilter();
        }

        // El texto viene como cadena o como recurso de cadena
        TextView textTitle = view.findViewById(R.id.textTitle);
        textTitle.setText(item.getText() != null ? item.getText() : getContext().getString(item.getString()));
        textTitle.setTextColor(color);
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 20 : 16);

        ImageView imageCheck = view.findViewById(R.id.imageCheck);
        imageCheck.setColorFilter(color);
        imageCheck.setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);

        return view;
    }
}
