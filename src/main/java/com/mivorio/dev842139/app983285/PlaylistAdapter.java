/*
 * Binds each track of a Playlist to a row inflated from the given layout. Each row shows the title
 * or a fallback string, the description when there is one, and a play or pause icon on the current
 * track that follows playerState. A null playlist gives an empty list, and setPlaylist swaps lists
 * and redraws every row. Row clicks and context menus reach the page's listeners with the row's
 * adapter position, and cacheable tracks gain four download entries.
 */
package com.mivorio.dev842139.app983285;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Lists a playlist's tracks, one row each, and hands row clicks and context menus to the page. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; getItem and getItemCount treat that as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, @LayoutRes int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since no change details are known.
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
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		// false inflates with the parent's layout params but leaves attaching to RecyclerView.
		return new Holder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		AudioItem item = getItem(position);
		// getItem gives null for a position the current playlist lacks.
		if(item == null) {
			return;
		}
		if(TextUtils.isEmpty(item.title)) {
			holder.title.setText(R.string.track_has_no_title);
		}
		else {
			holder.title.setText(item.title);
		}
		holder.subtitle.setText(item.description);
		// Both branches set visibility because rows are recycled and would otherwise keep another
		// track's state.
		holder.subtitle.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		if(position == playlist.getCurrentIndex()) {
			holder.icon.setImageResource(playlist.playerState == AudioService.PlaybackState.Playing
					? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.icon.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the icon's space, so titles line up on every row.
			holder.icon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Finds the views and sets the listeners once per row; the position is read when an event
	 * fires, so a recycled row reports the track it shows now.
	 */
	class Holder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final TextView title;
		final TextView subtitle;

		Holder(View row) {
			super(row);
			icon = (ImageView) row.findViewById(R.id.row_icon);
			title = (TextView) row.findViewById(R.id.row_title);
			subtitle = (TextView) row.findViewById(R.id.row_subtitle);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is
					// pending; the listener gets it unchanged.
					clickListener.onItemClick(getAdapterPosition());
				}
			});
			row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
					int position = getAdapterPosition();
					menuListener.onCreateItemContextMenu(menu, position);
					// The pages handle the cache groups in onContextItemSelected; the row offers them
					// for the tracks that can be downloaded.
					AudioItem item = getItem(position);
					// The item id carries the row position, so the page's handler can find the
					// track; a position of -1 gives a null item and no entries.
					if(item != null && item.isCacheable()) {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					}
				}
			});
		}
	}
}
