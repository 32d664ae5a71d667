/*
 * Binds each track of a Playlist to a row with title, description and one status label. The
 * current row is marked activated and shows the player state; other rows show their offline-cache
 * state, looked up by URI in AudioCacheService's current cache at bind time. Taps go to the click
 * listener with the row's adapter position. A long press first calls the context-menu listener and
 * then adds the download and playback actions that fit the track's cache and play state.
 */
package com.torlelor.foxsounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks: title, description, and the track's cache and play state, the
 * current track marked. A tap plays a row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is needed here: with no playlist getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // playStateLabel never returns 0, so the current row always shows its play state and only
        // other rows fall back to the cache state.
        int state = current ? playStateLabel() : 0;
        if (state == 0) {
            state = cacheStateLabel(item);
        }
        // 0 means no label and leaves the status text empty.
        holder.status.setText(state == 0 ? "" : context.getString(state));
    }

    private int playStateLabel() {
        switch (playlist.playerState) {
            case Playing:
                return R.string.status_playing;
            case Paused:
                return R.string.status_paused;
            case Preparing:
                return R.string.status_preparing;
            default:
                // Stopped and any other state show the plain current-track label.
                return R.string.status_current;
        }
    }

    private static int cacheStateLabel(AudioItem item) {
        CacheItem cached = cacheItem(item);
        switch (cached.status) {
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case CANCELLED:
                return R.string.status_cancelled;
            case ERROR:
                return R.string.status_error;
            default:
                // Every other status, DOWNLOADED and READY included, shows the downloaded label
                // only when saved is set; otherwise there is no label.
                return cached.saved ? R.string.status_downloaded : 0;
        }
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.currentCache();
        // Without a current cache the shared empty CacheItem is used: status NONE, not saved,
        // position 0, so it yields no cache label.
        return cache == null ? CacheItem.empty() : cache.getItem(item.uri);
    }

    /** Offers the download and playback actions that apply to the row's track. */
    private void addActions(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        CacheItem cached = cacheItem(item);
        // Live streams and tracks that can't be cached get no download actions.
        if (item.isCacheable() && !item.type.isLiveStream()) {
            if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING) {
                // Each action passes its own group id and the row position as item id, so the menu
                // handler can tell both the action and the row.
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (cached.saved) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        boolean current = playlist.isCurrentIndex(position);
        // Rows other than the current one count as stopped.
        AudioService.State state = current ? playlist.playerState : AudioService.State.Stopped;
        if (state != AudioService.State.Playing) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (state == AudioService.State.Playing || state == AudioService.State.Paused) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Example: a stopped track with a saved position of 30000 ms gets Play and Restart but not
        // Stop.
        if (state != AudioService.State.Stopped || cached.position > 0) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            status = view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing;
            // the listener receives it unchecked.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener runs for any position, including -1; actions are added only for a valid
            // index.
            contextMenuListener.onItemContextMenu(menu, position);
            if (playlist != null && playlist.isValidIndex(position)) {
                addActions(menu, position);
            }
        }
    }
}
