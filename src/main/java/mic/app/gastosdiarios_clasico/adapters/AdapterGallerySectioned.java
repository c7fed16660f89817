/*
 * Flattens a list of sections into one row list (a title string, then that section's ModelIcon
 * items) and serves it to a RecyclerView grid. The view type is chosen by each row's class, and a
 * span lookup set in the constructor makes headers fill a whole grid line.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.Section;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Icon gallery in sections: each section's title as a full-width header, then its icons. The
 * RecyclerView must already have its GridLayoutManager; headers span all of its columns.
 */
public class AdapterGallerySectioned extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ICON = 1;

    private Context context;

    // Filas en orden: el título (String) de cada sección seguido de sus iconos (ModelIcon)
    private List<Object> rows = new ArrayList<>();

    public AdapterGallerySectioned(Context context, List<Section> sections, RecyclerView recyclerView) {
        this.context = context;

        // For sections A with three icons and B with two, rows become A, a1, a2, a3, B, b1, b2:
        // seven rows, with headers at positions 0 and 4.
        for (Section section : sections) {
            rows.add(section.getTitle());
            rows.addAll(section.getIcons());
        }

        // The cast needs the RecyclerView's layout manager to be a GridLayoutManager already; a
        // null or other manager fails here.
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a span count of 4, a header takes 4 spans and an icon 1, so each section
                // starts on a new line.
                return getItemViewType(position) == TYPE_HEADER ? manager.getSpanCount() : 1;
            }
        });
    }

    /** The icon at an adapter position; headers are not icons. */
    public ModelIcon getItem(int position) {
        // Casting a header position throws ClassCastException, so callers must pass icon positions
        // only.
        return (ModelIcon) rows.get(position);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any row that is not a ModelIcon counts as a header.
        return rows.get(position) instanceof ModelIcon ? TYPE_ICON : TYPE_HEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.row_gallery_header : R.layout.row_gallery_icon;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        // An empty anonymous ViewHolder is enough because binding finds its views through itemView
        // on every bind.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            TextView textSection = holder.itemView.findViewById(R.id.textSection);
            textSection.setText((String) rows.get(position));
            textSection.setTextColor(new Theme(context, holder.itemView).getDialogTextColor());
        } else {
            // The root view of row_gallery_icon must itself be an ImageView for this cast to work.
            ImageView imageIcon = (ImageView) holder.itemView;
            imageIcon.setImageResource(getItem(position).getResource());
        }
    }
}
