/*
 * Binds each ListItem to a reused row layout, hiding any text view whose value is null and hiding
 * the switch when the item has none. Switch changes are written back into the item before the
 * optional listener hears of them, so a re-bound row shows the new state.
 */
package com.evderio.minitar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.minitar.R;
import com.evderio.minitar.model.ListItem;

import java.util.List;

/**
 * Rows of ListItem: title, description, hint, value and switch, each shown only when set. A row
 * click and a switch change go to the listener with the row's position.
 */
public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.ViewHolder> {

    public interface DetailListener {

        void onItemClick(int position);

        void onItemChecked(int position, boolean isChecked);

    }

    private Context context;
    private List<ListItem> items;
    /**
     * May stay null; both callbacks are then skipped.
     */
    private DetailListener listener;

    public DetailAdapter(Context context, List<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(DetailListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final ListItem item = items.get(position);
        showText(holder.title, item.getTitle());
        showText(holder.description, item.getDescription());
        showText(holder.hint, item.getHint());
        showText(holder.value, item.getValue());

        // Cleared before setChecked so that binding a reused row does not fire the previous item's
        // listener with this item's state.
        holder.itemSwitch.setOnCheckedChangeListener(null);
        holder.itemSwitch.setVisibility(item.hasSwitch() ? View.VISIBLE : View.GONE);
        holder.itemSwitch.setChecked(item.isChecked());
        holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The item is updated in place, so scrolling away and back shows the new state.
                item.setChecked(isChecked);
                if (listener != null) {
                    // The position is read at event time because rows may have moved since
                    // binding; it is -1 (NO_POSITION) once the row is no longer in the adapter.
                    listener.onItemChecked(holder.getAdapterPosition(), isChecked);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Only null hides the view; an empty string still shows it.
     */
    private void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks each child view up once per inflated row, so binds need no searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        TextView hint;
        TextView value;
        Switch itemSwitch;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            hint = view.findViewById(R.id.hint);
            value = view.findViewById(R.id.value);
            itemSwitch = view.findViewById(R.id.itemSwitch);
        }
    }
}
