/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist field,
 * and each row is inflated from the layout id that was passed to the constructor. Each bind wires
 * the row's tap and its long-press menu to the two listeners, along with the row's position.
 * setPlaylist swaps in a new source and redraws the rows. With a null playlist the list has no
 * rows and getItem returns null.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (a screen's row layout), with the current track marked;
 * a tap plays a track and a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	/**
	 * Receives the adapter position of the row that was tapped.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks up the row's two text views once, by id, so that each later bind can set them
	 * directly.
	 */
	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Not final because setPlaylist replaces it; null means the list has no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this call, rows bound from the old playlist would stay on screen;
		// notifyDataSetChanged rebinds every row.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, final int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a null or empty description takes no space in the row.
		holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
		// The current track is marked by the activated state. It is set on every bind because a
		// recycled row may still carry the state from the position it showed before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
		// Set again on each bind because a recycled holder keeps the listener from its last
		// position; the callback receives the position of this bind.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onItemClick(position);
			}
		});
		// Runs when a long press makes the row build its context menu; the listener fills the menu
		// for this position.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		});
	}
}
