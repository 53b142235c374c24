/*
 * Feeds a RecyclerView from a Playlist that may be null or swapped at any time. The count and
 * lookup answer 0 and null while there is no playlist, so rows are only bound while one is set.
 * Click and context-menu listeners are attached once per holder, when it is created, and read the
 * holder's live position when they fire, so a recycled row never reports a stale track. Taps go to
 * the OnTrackClickListener and long presses to the ContextMenuCreator, each given that adapter
 * position.
 */
package com.zenroZo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: one row per track in the screen's row layout, with the
 * track's title in android:id/text1 and its description in android:id/text2. The current track's
 * row is activated. A tap on a row selects its track; a long press opens the row's context menu,
 * whose items carry the row position as item id and the action as group id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told when a row is tapped. */
    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** One row's views. */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null means the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (null shows none). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in length, titles and current index.
        notifyDataSetChanged();
    }

    /** The track at the position, or null for a bad position. */
    public AudioItem getItem(int position) {
        // Without a playlist there is no track at any position.
        return (null != playlist) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (null != playlist) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout parameters.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, because
                // inserts or moves after binding shift it. NO_POSITION means the row is being
                // removed or the data changed before the next layout, so the tap is dropped.
                int position = holder.getAdapterPosition();
                if (RecyclerView.NO_POSITION != position) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Same rule as a tap: a row with no current position gets no menu items.
                int position = holder.getAdapterPosition();
                if (RecyclerView.NO_POSITION != position) {
                    menuCreator.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 while playlist is null, so
        // playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the row at the playlist's current index is activated; rebinding clears the flag on
        // a recycled row that showed it before.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }
}
