package com.mivorio.dev658544.app671843;

import static com.mivorio.dev658544.app671843.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save intents one at a time on a worker thread; cancel is handled
 * separately in onStartCommand. The status is persisted so other components can read it.
 */
public class Audio198201_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev658544.app671843";

	// Shared pref containing manager status
	private static final String PREFS_FILE = PACKAGE_NAME + ".Audio198201.PlaylistManager";

	// Shared pref key for manager status
	private static final String STATUS_KEY = "STATUS";

	// Send this action to tell manager to load a playlist
	private static final String ACTION_LOAD = PACKAGE_NAME + ".Audio198201.PlaylistManager.action.LOAD";

	// Send this action to tell manager to expand the current playlist
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio198201.PlaylistManager.action.EXPAND";

	// Send this action to tell manager to save the current playlist
	private static final String ACTION_SAVE = PACKAGE_NAME + ".Audio198201.PlaylistManager.action.SAVE";

	// Send this action to tell manager to cancel loading/expanding/saving
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio198201.PlaylistManager.action.CANCEL";

	// Action broadcast when the playlist has been loaded
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio198201.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Action broadcast when the playlist could not be loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio198201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Action broadcast when the playlist has been expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio198201.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Action broadcast when the playlist has been saved
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio198201.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Action broadcast when manager encounters an error
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".Audio198201.PlaylistManager.broadcast.ERROR";

	// (String) File that the service is loading or saving
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

	// (Long) Max allowable age in milliseconds for a saved playlist; an
	// older one is reported as stale. Zero or less accepts any age.
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	// (Int) Id of a string array resource holding the files of the
	// different items
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";

	// (Int) Id of a string array resource holding the titles of the
	// different items - corresponds to EXTRA_FILES_RES_ID
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";

	// (Int) Id of a string array resource holding the descriptions of the
	// different items - corresponds to EXTRA_FILES_RES_ID
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// (Int) Id of a string array resource holding the track types of the
	// different items - corresponds to EXTRA_FILES_RES_ID
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// (Boolean) After expanding the playlist, immediately save it
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras for broadcasts
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	// Other fields
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so the playlist outlives each service instance; later EXPAND and SAVE intents work on
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent reads and
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Static methods for getting things out of manager or off intents
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio198201_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age. If the extra is absent, the 24-hour
		// default applies instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Tries to load the playlist from the given file. If it is available and
	 * not too old, the status is set to FRESH and the playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader was cancelled or failed, abandon the playlist
				if (loader.isCancelled() || loader.hasFailed()) {
					// Status is not changed here, so a failed load leaves whatever status the
					// caller set.
					return playlist;
				}

				// Example: saved 90000 ms before now with max age 60000 gives age 90000, so STALE.
				// A negative age is also STALE unless max age is below 1.
				long age = now - loader.timestamp;
				if (maxAgeMillisecs < 1 || (age >= 0 && age <= maxAgeMillisecs)) {
					// Either we're not looking for a "max age", or the saved
					// playlist was young enough
					playlist = loader.getPlaylist(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// We were looking for a max age, and the saved playlist
					// isn't within range
					setStatus(STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so no service instance is needed. A stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".Audio198201.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filePath) {
		// A null playlist or a null or empty path goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filePath);
				setStatus(SAVED);
				broadcastPlaylistSaved(filePath);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * Keeps the in-memory field and the persisted preference in step; every status change goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String keyAttr, PlaylistStatus newVal) {
		// Save the status
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(keyAttr, newVal.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which operation failed; filename and playlist id are added
		// only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * Creates the PlaylistManager service
	 */
	public Audio198201_PlaylistManager() {
		super("Audio198201_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left to finish; otherwise unfinished loader
		// work and any pending or running expander are cancelled.
		if (status != SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent sentIntent) {
		Playlist playlist = null;

		if (sentIntent != null) {
			final String action = sentIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);

				// Get the name of the playlist file
				final String filePath = sentIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = sentIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default is 24 hours

				if (filePath != null && !"".equals(filePath)) {
					// Load from playlist file
					playlist = loadPlaylist(filePath, maxAge);

					// Cancellation is checked first and wins over a playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (playlist != null) {
						if (playlist != null)
						{
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success; a failed load keeps the
							// previous one.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, filePath);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(intent);
						}
					} else {
						// Broadcast that the playlist could not be loaded
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filePath);
						localBroadcastManager.sendBroadcast(intent);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);

				// Expand the current playlist with items from resources
				Playlist current = currentPlaylist;

				if (current != null) {
					String playlistId = current.id;
					// All four resource-id extras are needed; the default 0 is not a valid
					// resource id, and getStringArray throws NotFoundException for it.
					int filesResId = sentIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = sentIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = sentIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = sentIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = sentIntent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null and passes this check; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filePath) && sentIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel before the start reads nothing; the outcome below reports it.
					if (!cancelled && current != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.preferredAlbumArtist = current.preferredAlbumArtist;
								expander.ownerClassName = current.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(intent);
						}

						if (saveAfterExpanding) {
							// Saving runs within this same intent, so status moves on from
							// EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filePath);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				savePlaylist(currentPlaylist, sentIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle the cancel action here rather than queueing it like other
		// actions, so that it takes effect while another intent is being
		// handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set on the main thread while onHandleIntent may still be running; the worker sees it
			// through the volatile fields.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
