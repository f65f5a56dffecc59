/*
 * Binds a Playlist to podcast episode rows. Each bind looks the item up by position, formats its
 * date through DateParser and DateUtils, and asks the StatusCallback for the cache state of the
 * item's uri. Both playlist and cache can be replaced at any time, and each setter rebinds every
 * row. Taps and long presses pass the row's adapter position to two listeners, either of which may
 * be null.
 */
package net.ixrevio.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode rows of a podcast list: title, date and the episode's cache status. A tap opens the
 * episode; a long press asks the screen for the row's context menu.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.RowHolder> {

    public interface OnItemClickListener {
        void openEpisode(int trackIndex);
    }

    public interface OnItemContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * A null playlist shows an empty list: getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;
    private StatusCallback cache;

    public AudioAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, StatusCallback cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache the status column reads; null shows no status. */
    public void setAudioCache(StatusCallback cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** Null for a position out of range. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audio_list_row_podcast37022, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // Returns without touching the views, so a recycled row keeps the previous item's
            // text.
            return;
        }
        holder.title.setText(item.title);
        String date = "";
        if (item.date != null && item.date.length() > 0) {
            // A date that DateParser can't read is shown as its raw text rather than dropped.
            Date parsed = DateParser.parse(item.date);
            date = parsed == null ? item.date : DateUtils.formatDateTime(context, parsed.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }
        holder.date.setText(date);
        // An empty date hides the field with GONE, so the row keeps no blank space for it.
        holder.date.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);
        String status = "";
        if (cache != null) {
            CacheItem.CacheState state = cache.getStatus(item.uri);
            // STOPPED and READY show no text, just as when there is no cache; every other state
            // shows its display text.
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                status = state.getDisplayText(context);
            }
        }
        holder.status.setText(status);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition() is passed on unchecked; RecyclerView returns NO_POSITION
                // (-1) when the row's position isn't known, such as while it is being removed.
                clickListener.openEpisode(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (contextMenuListener != null) {
                // The screen fills the menu for the same adapter position that a tap would report.
                contextMenuListener.populateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
