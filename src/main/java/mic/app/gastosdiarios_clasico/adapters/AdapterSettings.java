/*
 * Binds ModelSettings items to one row_settings layout that holds both a header part and an option
 * part. Each bind shows exactly one of the two parts, chosen by isHeader, and fills only that
 * part. The header background and all text colours come from a Theme built on the row. Option rows
 * also set an icon resource and a subtitle.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelSettings;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Settings list: header rows show their title only, option rows show icon, title and subtitle.
 * Theme colours are read on every bind, so notifyDataSetChanged after a theme change repaints.
 */
public class AdapterSettings extends ArrayAdapter<ModelSettings> {

    public AdapterSettings(Context context, List<ModelSettings> list) {
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_settings, parent, false);
        }

        ModelSettings item = getItem(position);
        Theme theme = new Theme(getContext(), view);

        LinearLayout layoutHeader = view.findViewById(R.id.layoutHeader);
        LinearLayout layoutItem = view.findViewById(R.id.layoutItem);
        // Both visibilities are set on every bind, because a recycled row that held a header may
        // now hold an option, and the other way round.
        layoutHeader.setVisibility(item.isHeader() ? View.VISIBLE : View.GONE);
        layoutItem.setVisibility(item.isHeader() ? View.GONE : View.VISIBLE);

        if (item.isHeader()) {
            // Only header rows get a background from the theme here; the option part keeps what
            // the layout gives it.
            layoutHeader.setBackgroundResource(theme.getSettingsHeaderBackground());
            TextView textHeader = view.findViewById(R.id.textHeader);
            textHeader.setText(item.getTitle());
            textHeader.setTextColor(theme.getSettingsHeaderTextColor());
        } else {
            // getImage is read only for option rows, so it must be a valid drawable resource for
            // every non-header item.
            ImageView imageIcon = view.findViewById(R.id.imageIcon);
            imageIcon.setImageResource(item.getImage());
            TextView textTitle = view.findViewById(R.id.textTitle);
            textTitle.setText(item.getTitle());
            textTitle.setTextColor(theme.getSettingsTitleTextColor());
            TextView textSubtitle = view.findViewById(R.id.textSubtitle);
            textSubtitle.setText(item.getSubtitle());
            textSubtitle.setTextColor(theme.getSettingsCommentTextColor());
        }

        return view;
    }
}
