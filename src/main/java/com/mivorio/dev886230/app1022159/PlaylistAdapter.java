/*
 * Binds a Playlist to RecyclerView rows that are single TextViews. Each bind sets the title, the
 * highlight colour and the cached icon. Taps and long presses go back to the two listeners as
 * track indexes. The screen swaps in a new playlist or cache later through setPlaylist and
 * setCache, and each of those rebinds every row.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, the current one highlighted and a cached one marked with a
 * download-done icon. A tap plays a track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Resolved once from R.color.current_track in the constructor, so binding does no resource
     * lookup.
     */
    private final int currentColor;
    private Playlist playlist;
    private AudioCacheApi cache;

    PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
    }

    AudioItem getItem(int position) {
        // Null while no playlist is set; otherwise whatever the playlist holds at that position.
        return (playlist != null) ? playlist.get(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The screen's bound cache, which tells the rows whose tracks are cached; null before binding.
     */
    void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero while no playlist is set, so onBindViewHolder, which reads playlist without a null
        // check, is not called then.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root view of rowLayout must be a TextView, because the inflated row is cast to one
        // and becomes the holder's title.
        return new TrackHolder((TextView) inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.get(position);
        holder.title.setText((item != null) ? item.title : "");
        // Rows are recycled, so the colour is set on every bind: 0 clears a highlight left from
        // the row's previous track.
        holder.title.setBackgroundColor(playlist.isCurrentTrack(position) ? currentColor : 0);
        boolean cached = (cache != null) && (item != null) && cache.isInCache(item.uri);
        // The end drawable is also set on every bind, and 0 removes an icon that a recycled row
        // still shows.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, cached ? android.R.drawable.stat_sys_download_done : 0, 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(TextView row) {
            super(row);
            title = row;
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position in the current data, so the index
            // follows inserts and moves made since the bind.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu being built for this row.
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
