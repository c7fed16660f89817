/*
 * Adds row clicks to a RecyclerView. addTo registers an attach listener that puts a click listener
 * on each child as it is attached. setOnItemClickListener stores the one callback that all those
 * clicks call. The adapter position is looked up at click time, so it follows later inserts and
 * moves.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item clicks for a RecyclerView: every attached row gets a click listener that reports its
 * adapter position.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    /**
     * Must be set before the first click, because the row listeners call it without checking for
     * null.
     */
    private OnItemClickListener listener;

    private ItemClickSupport(RecyclerView recyclerView) {
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // This replaces any click listener the row's view already had.
                view.setOnClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    // Una fila que se está quitando ya no tiene posición
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClicked(recyclerView, position, v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    /**
     * Build it with this, then chain setOnItemClickListener on the result.
     */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    /**
     * Returns this so that it can be chained directly after addTo.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }
}
