/*
 * Rows are inflated from the layout id the screen passes in and bound from whatever Playlist the
 * adapter holds, which may be null and then shows as an empty list. Cache state is read from
 * AudioService's cache map each time a row is bound or its menu is built, so a row's label changes
 * only when the row is rebound. A long-press fills the menu in two passes, the screen's own
 * entries first and then addStateEntries, both keyed by the row's current adapter position.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * An audio screen's rows: each track's title, description and cache state, the current track
 * marked. A tap plays the track; a long-press raises the screen's context menu, to which the
 * adapter adds the cache and playback entries that fit the row (group = action, item id = position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, because any row's text, state or highlight may differ in the new
		// list.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		// Returns Object rather than AudioItem, so callers cast, as the test does; it is null when
		// no playlist is set.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only reached for positions below getItemCount, which is 0 without a playlist, so
		// playlist is not null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		CacheItem.CacheState state = cacheState(item);
		// NONE shows an empty label, and any other state shows its enum name in lower case, e.g.
		// DOWNLOADED becomes "downloaded".
		holder.state.setText(state == CacheItem.CacheState.NONE ? "" : state.name().toLowerCase());
		// Colour 0 is transparent. It is set on every bind so that a recycled view that last
		// showed the current track loses its highlight.
		holder.itemView.setBackgroundColor(position == playlist.getCurrentIndex()
				? ContextCompat.getColor(context, R.color.row_current) : 0);
	}

	private static CacheItem.CacheState cacheState(AudioItem item) {
		AudioCacheMap map = AudioService.findCacheMap();
		// Falls back to NONE when there is no cache map, the item has no uri, or the map has no
		// entry for it, so getStatus is only asked about known entries.
		return map != null && item.hasUri() && map.hasEntry(item.uri) ? map.getStatus(item.uri) : CacheItem.CacheState.NONE;
	}

	/** The cache and playback entries that fit the row's state. */
	private void addStateEntries(ContextMenu menu, int position) {
		AudioItem item = playlist.getItem(position);
		if (item == null) {
			return;
		}
		CacheItem.CacheState state = cacheState(item);
		// Items that are not cacheable get playback entries only. A download in flight offers
		// cancel, a finished or already cached file offers delete, and anything else offers both
		// download choices.
		if (item.isCacheable()) {
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (state == CacheItem.CacheState.DOWNLOADED || AudioService.findCacheMap().isInCache(item.uri)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		// Example: with row 2 current and paused, row 2 gets resume, stop and restart, while row 0
		// gets play alone.
		boolean current = position == playlist.getCurrentIndex();
		AudioService.PlaybackState playback = playlist.playbackState;
		if (current && playback == AudioService.PlaybackState.Playing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else if (current && playback == AudioService.PlaybackState.Paused) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (current && playback != AudioService.PlaybackState.Stopped) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			state = view.findViewById(R.id.cache_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives where the row sits now, not where it was first bound.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
			addStateEntries(menu, getAdapterPosition());
		}
	}
}
