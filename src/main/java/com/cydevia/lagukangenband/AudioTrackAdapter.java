/*
 * Binds one row per track of the current Playlist into a RecyclerView, and forwards row taps and
 * context-menu requests to the two listeners with the row's adapter position. Each bind reads the
 * track by position and tints the row when it is the playlist's current index. It then looks the
 * track's URL up in the audio cache map to pick a download-state label. Swapping playlists goes
 * through setPlaylist, which redraws every row; a null playlist shows no rows.
 */
package com.cydevia.lagukangenband;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title, the current track marked, and the track's
 * download state when the cache has one.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioTrackAdapter(Context context, OnTrackClickListener clickListener,
                             OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row may differ after a swap, so all rows are rebound rather than a range.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Rows are recycled, so a row that is not current is reset to 0, a transparent background,
        // instead of keeping an earlier tint.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_track) : 0);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
        // A missing item or cache map falls back to an empty entry, not cached and with status
        // NONE, which yields label 0 and hides the status.
        CacheItem cacheItem = item != null && cacheMap != null ? cacheMap.getItem(item.url) : CacheItem.empty();
        int label = cacheStateLabel(cacheItem);
        holder.status.setVisibility(label != 0 ? View.VISIBLE : View.GONE);
        if (label != 0) {
            holder.status.setText(label);
        }
    }

    /** The label of a track's download state, or 0 when there is nothing to show. */
    private static int cacheStateLabel(CacheItem cacheItem) {
        // Checked before status, so a fully downloaded file shows as downloaded whatever its
        // status holds, for example PLAYING.
        if (cacheItem.cached) {
            return R.string.status_downloaded;
        }
        switch (cacheItem.status) {
            case QUEUED:
            case DOWNLOADING:
                return R.string.status_downloading;
            case ERROR:
                return R.string.status_download_failed;
            default:
                return 0;
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            status = itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION (-1) while an update is pending;
            // getItem(-1) then returns null.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
