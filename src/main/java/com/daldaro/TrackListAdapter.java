/*
 * Binds a Playlist to RecyclerView rows. Each bind reads the item and checks whether it is the
 * current index and what the playlist's playerState is. Rows forward taps and context-menu
 * creation to the two listeners with the row's adapter position, which is the playlist index
 * because rows map one to one to items. Swapping playlists through setPlaylist redraws every row.
 */
package com.daldaro;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track in bold with its player state.
 * A tap selects the track, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int listIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int listIndex);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Public and reassignable; assigning it directly skips notifyDataSetChanged, so the list only
     * refreshes through setPlaylist.
     */
    public Playlist playlist;

    TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, since the old and new playlists may differ in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent for layout params but with attachToRoot false, since
        // RecyclerView attaches rows itself.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Typeface, status text and visibility are set on every bind, because recycled views keep
        // whatever their previous row set.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        int status = 0;
        // Only the current row shows a status, and only while the player is Playing or Paused; any
        // other state hides the status view.
        if (current && playlist.playerState == AudioService.State.Playing) status = R.string.status_playing;
        if (current && playlist.playerState == AudioService.State.Paused) status = R.string.status_paused;
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
        if (status != 0) holder.status.setText(status);
    }

    /**
     * Non-static so that its handlers can reach the adapter's listeners.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            status = itemView.findViewById(R.id.status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) while the row is being removed or before
            // layout catches up, and that value is passed on unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
