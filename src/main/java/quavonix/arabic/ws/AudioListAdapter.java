/*
 * Binds a Playlist's items to RecyclerView rows, reading the playlist field afresh on each call so
 * setPlaylist takes effect on the next layout. Rows come from the layout id given at construction,
 * and each holder registers itself as click and context menu listener, passing its current adapter
 * position on to the two callbacks.
 */
package quavonix.arabic.ws;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per track, inflated from the screen's row layout with
 * the title in {@code android.R.id.text1}. A tap on a row goes to the {@link ItemClickListener},
 * a long press builds the row's context menu through the {@link ContextMenuListener}; the chosen
 * menu item then reaches the activity's {@code onContextItemSelected}.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** A row was tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at {@code position}. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Replaced by setPlaylist; null shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist (maybe null: no rows). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the old and new playlists may differ in every row.
        notifyDataSetChanged();
    }

    /** The item of a row, or null when there is no such row. */
    public AudioItem getItem(int position) {
        Playlist p = playlist;
        // Out-of-range positions give null instead of throwing, which onBindViewHolder relies on.
        return p != null && p.isValidIndex(position) ? p.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Copied to a local so the null check and the size call see the same playlist.
        Playlist p = playlist;
        return p != null ? p.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A row layout without text1 still works; its rows just show no title.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
    }

    /** One row; it reports taps and long presses with its current position. */
    public class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(View itemView) {
            super(itemView);
            // findViewById returns null when the row layout has no text1.
            title = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at tap time, so a row moved since binding reports its current place;
            // NO_POSITION, while a change is pending, is dropped.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // With no listener or no valid position the menu is left empty.
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
