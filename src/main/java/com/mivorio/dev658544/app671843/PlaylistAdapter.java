/*
 * Binds a Playlist's tracks to RecyclerView rows and builds each row's context menu. RowHolder
 * inflates rowLayout once per holder and sets itself as the row's click and context-menu listener.
 * It passes the holder's adapter position on for a tap and for building the menu. The menu is
 * filled in a fixed order: the screen's listener first, then addPlayAndCacheEntries. That method
 * reads the cache map for CACHE_FILE and the playlist's player state. The playlist is the one
 * shared state: setPlaylist swaps it and redraws every row, and a null playlist reads as an empty
 * list.
 */
package com.mivorio.dev658544.app671843;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: a title and a description per track, in the screen's row layout.
 * A tap goes to the screen's OnItemClickListener. A row's context menu gets the screen's own
 * entries, then the play and cache entries that fit the row's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	/** The cache file that every screen selects. */
	private static final String CACHE_FILE = "audio_cache.dat";

	// The screens' context menu groups for the play and cache entries.
	private static final int MODE_CACHE_AND_PLAY = 11;
	private static final int MODE_DOWNLOAD = 12;
	private static final int MODE_CANCEL_DOWNLOAD = 13;
	private static final int MODE_PLAY = 14;
	private static final int MODE_PLAY_NOW = 15;
	private static final int MODE_PAUSE = 16;
	private static final int MODE_STOP = 17;
	private static final int MODE_PLAY_FROM_BEGINNING = 18;
	private static final int MODE_DELETE_DOWNLOAD = 19;

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Not final, because setPlaylist replaces it; null means no rows and no entries from this
	 * adapter.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * notifyDataSetChanged rebinds every row, since the new list may differ in size and order and
	 * there is no finer change to report.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null. */
	public Object getItem(int position) {
		// The return type is Object, so callers cast it; with no playlist every position gives
		// null.
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, which is 0 with no playlist, so a
		// playlist is set whenever this runs.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
	}

	/** Adds the entries that fit the track's state: where it is in the cache, and in the player. */
	private void addPlayAndCacheEntries(ContextMenu menu, int position) {
		// A missing playlist or track leaves the menu with only the screen's own entries.
		AudioItem item = playlist == null ? null : playlist.getItem(position);
		if (item == null) {
			return;
		}
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// With no map for CACHE_FILE, CacheItem.empty() is used, so the checks below need no null
		// test.
		CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
		boolean current = playlist.isCurrentIndex(position);
		// Player state counts only for the current track; any other row gets null, which leads to
		// Play now and no Stop. For example, the current track Paused gives Play, Stop and Play
		// from beginning, while another row with positive cached progress gives Play now and Play
		// from beginning.
		AudioService.PlayerState state = current ? playlist.playerState : null;

		if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
			// Each entry carries its MODE group id and the row position as item id, so the
			// screen's handler learns both the action and the row from the chosen MenuItem.
			menu.add(MODE_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
		} else if (state == AudioService.PlayerState.Paused) {
			menu.add(MODE_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
		} else {
			menu.add(MODE_PLAY_NOW, position, Menu.NONE, R.string.audio_context_menu_play_now);
		}
		if (state != null && state != AudioService.PlayerState.Stopped) {
			menu.add(MODE_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
		}
		if ((state != null && state != AudioService.PlayerState.Stopped) || cached.progress > 0) {
			menu.add(MODE_PLAY_FROM_BEGINNING, position, Menu.NONE, R.string.audio_context_menu_play_from_beginning);
		}

		// A track that is not downloadable gets no cache entries at all.
		if (!item.isDownloadable()) {
			return;
		}
		// Exactly one cache branch applies. An active or queued download can only be cancelled,
		// and a saved or downloaded file can only be deleted. Anything else is offered both
		// caching-and-playing and downloading.
		if (cached.state == CacheItem.CacheState.DOWNLOADING || cached.state == CacheItem.CacheState.QUEUED) {
			menu.add(MODE_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
		} else if (cached.saved || cached.state == CacheItem.CacheState.DOWNLOADED) {
			menu.add(MODE_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
		} else {
			menu.add(MODE_CACHE_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_cache_and_play);
			menu.add(MODE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
		}
	}

	/**
	 * An inner class, not a static one, so it reaches the adapter's listeners and
	 * addPlayAndCacheEntries.
	 */
	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition follows inserts and removals made since binding, so the listener
			// gets the row's current index.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int position = getAdapterPosition();
			// The screen's entries go in first, so they come before the play and cache entries in
			// the menu.
			contextMenuListener.onItemContextMenu(menu, position);
			addPlayAndCacheEntries(menu, position);
		}
	}
}
