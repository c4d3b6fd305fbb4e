/*
 * Shows a Playlist in a RecyclerView, one row per track, and reports taps and long presses back by
 * track index. Rows are read straight from the held playlist on each bind, so setPlaylist must be
 * used to swap it for the rows to be redrawn. Each TrackHolder sets itself as its row's click and
 * context-menu listener and forwards its current adapter position to the listeners given to the
 * constructor.
 */
package com.dravonex.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title; the current track is marked. A tap plays the track and a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int trackIndex);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * Package-private and may be null; the row count treats null as an empty list.
	 */
	Playlist playlist;

	public PlaylistAdapter(final Context context, final OnTrackClickListener clickListener,
			final OnTrackContextMenuListener contextMenuListener, final Playlist playlist) {
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the size and the current track may both differ in the new
		// playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackHolder holder, final int position) {
		final AudioItem item = playlist.getItem(position);
		final boolean current = playlist.isCurrent(position);
		// A null or empty title falls back to the track's uri.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// The current track is marked twice: bold type above and the row's activated state here.
		holder.itemView.setActivated(current);
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		TrackHolder(final View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			// The adapter position equals the playlist index, as rows map one to one onto playlist
			// items.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
