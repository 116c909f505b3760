/*
 * Shows a Playlist's tracks in a RecyclerView, one code-built row of title over description per
 * track, and passes taps and long presses to the two listeners by adapter position. The adapter
 * reads the playlist on each bind rather than copying it, so swapping lists goes through
 * setPlaylist, which refreshes every row. A null playlist shows no rows.
 */
package com.torlelor.whaleorcasounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnContextMenuListener contextListener;
	/**
	 * May be null; getItem then returns null and getItemCount returns 0.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds all rows, since any track may have changed, including which one is marked
		// current.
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
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// A row shows the title above the description
		int padding = (int)(8 * context.getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(context);
		TextView description = new TextView(context);
		row.addView(title);
		row.addView(description);
		return new ViewHolder(row, title, description);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// An index outside the playlist leaves the recycled row's views as they were.
		if (item == null) return;
		// The current track is marked
		holder.title.setText(playlist.isCurrentIndex(position) ? "▶ " + item.title : item.title);
		holder.description.setText(item.description);
		// A tap plays the track, a long press opens its context menu
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the position captured when this row was last bound.
				clickListener.onItemClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The listener fills the menu for this row's track by the same bound position.
				contextListener.onCreateContextMenu(menu, position);
			}
		});
	}

	/**
	 * Holds the row's two text views so that binding needs no view lookups.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View row, TextView title, TextView description) {
			super(row);
			this.title = title;
			this.description = description;
		}
	}
}
