/*
 * Shows a playlist as a RecyclerView list and builds each row's long-press menu. Both listeners
 * are set up once per row holder. They read the row's adapter position when the tap or long-press
 * happens. The playlist field is the state everything shares: row binding, item lookups and the
 * menu's play-state logic all read it. setPlaylist swaps it and redraws every row.
 */
package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen: a row per track with its title and description, the
 * current track marked. A tap tells the click listener. A long-press builds the row's context
 * menu: the screen's items through the context-menu listener, then, for a cacheable track that is
 * not live, the download and playback items that fit its cache and play state.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    /**
     * The position comes from getAdapterPosition at tap time, so it can be
     * RecyclerView.NO_POSITION (-1) when the row's data is being changed.
     */
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache every audio screen selects.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The three views are looked up once when a row is inflated, so binding a recycled row only
     * sets text and visibility.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            nowPlaying = row.findViewById(R.id.row_now_playing);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Can be null: getItemCount then gives 0, so onBindViewHolder and the menu are never reached,
     * although both read playlist without a null check.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a position outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners go here rather than in onBindViewHolder, so a recycled row keeps one pair.
        // Because they ask the holder for its position at event time, a row that moved since
        // binding still reports where it is now.
        final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The screen's own items are added first, so they appear above the track items
                // added next.
                menuListener.onCreateTrackContextMenu(menu, position);
                addTrackItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Bound positions are below getItemCount, so getItem returns an item here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.nowPlaying.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adds the screens' groups 11-19, each with the position as item id: download and play,
     * download, cancel download, play (14, or 15 to resume), pause, stop, restart and delete
     * download.
     */
    private void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // When no cache is loaded, the checks below read CacheItem.empty() instead.
        CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        // A queued or downloading track only gets cancel, even if a cached copy exists. A track
        // that is neither in progress nor cached gets both download items, 11 and 12.
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }

        // Any track other than the current one counts as Stopped, whatever the player is doing, so
        // it gets Play (14) and no stop or restart. For example, if the current track is paused,
        // it gets 15, 17 and 18.
        AudioService.PlayerState state = playlist.isCurrent(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlayerState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        } else if (state == AudioService.PlayerState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Stop and restart are added for every state except Stopped, including a state that gets
        // no play or pause item above.
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }
}
