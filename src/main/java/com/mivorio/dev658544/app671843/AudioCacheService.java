/*
 * Keeps a map of audio items keyed by URI for a named cache file, and drives downloading, loading
 * and saving of those items by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater and reacting to their local broadcasts through four inner receivers registered
 * in onCreate. Requests arrive either as onStartCommand actions or as direct calls through the
 * binder, and each result is re-broadcast under this service's own actions. Maps are shared across
 * instances in a static registry keyed by file name, while currentCache and currentFileName pick
 * the active one. Comparing lastChangeTime with lastSaveTime decides whether a save is needed.
 * savingFileName and loadingFileName stop duplicate operations that are still in flight.
 * downloadCount holds the foreground notification up while started downloads run; when it drops to
 * zero, pending changes are saved and the notification is removed.
 */
package com.mivorio.dev658544.app671843;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding returns a ServiceBinder around this instance, so bound clients call the public methods
 * below directly on the main thread, while started clients go through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheBinding {
	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates, and
	 * exposed to other classes through defaultCacheSize().
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Static registry of maps by cache file name, created lazily by registerCache. Because it is
	 * static, it outlives any single service instance, which is why onDestroy detaches callbacks
	 * from every map in it. getCache returns null until something has been registered.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Cache file to load once the current save operation is complete
	 */
	private String pendingFileName = "";
	/**
	 * The file currently loading.
	 */
	private String loadingFileName;
	/**
	 * The file currently saving.
	 */
	private String savingFileName;
	/**
	 * Time of the last save operation: when the last confirmed save started
	 */
	private long lastSaveTime;
	/**
	 * When the save in flight started; a change after it is not in that save.
	 */
	private long saveStartTime;
	/**
	 * Time of the last change to the state of the cache
	 */
	private long lastChangeTime;
	/**
	 * The filename currently selected. The cache registered under this
	 * filename can be retrieved with getCache.
	 */
	private String currentFileName = "";
	private CacheBinding.CacheStatusListener listener;
	/**
	 * Each receiver is non-null exactly while it is registered; onCreate registers only when the
	 * field is null, and onDestroy unregisters and nulls it, so the two stay paired.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs with a download in flight. Created lazily and set back to null whenever it becomes
	 * empty, so null and empty both mean "nothing pending" to isPending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so none of them may run
	 * before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Built once by getNotificationBuilder and reused; callers overwrite its content text and
	 * progress on each use.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Raised by every download that startDownload starts. Lowered by finish, cancel and error
	 * broadcasts only for the current cache file or a pending uri. It is clamped at 0, and
	 * reaching 0 saves pending changes and drops the foreground notification.
	 */
	private int downloadCount;
	/**
	 * Given to every map this service creates or adopts: a successful delete becomes a DELETED
	 * broadcast, and a failed one becomes an ERROR broadcast with a formatted message.
	 */
	private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The status listener cannot be attached here because statusListener is declared below and is
	 * still null when this initializer runs; onCreate attaches it instead.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	/**
	 * Stamping lastChangeTime before anything else makes every item state change count as unsaved
	 * for hasUnsavedChanges, and the change is then both broadcast and forwarded to the optional
	 * listener.
	 */
	private CacheBinding.CacheStatusListener statusListener = new CacheBinding.CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChanged(key, state);
			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapper is made for each bind; it only carries this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, not onBind, when clients bind again after
		// all of them have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);

			int importance = NotificationManager.IMPORTANCE_LOW;
			// The id "audio_cache" must match the channel id that getNotificationBuilder passes to
			// NotificationCompat.Builder, or notifications on API 26+ have no channel.
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			// Register the channel with the system
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer already made a map; it is replaced only if it was cleared or set
		// to the shared EMPTY placeholder.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		// From here on, every state change in the current map goes through statusListener.
		currentCache.cacheStatusListener = statusListener;

		// Register for the particular broadcast based on ACTION string
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev658544.app671843.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev658544.app671843.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev658544.app671843.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev658544.app671843.FileDownloader.broadcast.ERROR");
			// An incoming intent matches only if each category it carries is listed in the filter,
			// so intents tagged with CATEGORY_DEFAULT are still accepted.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = this.new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev658544.app671843.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev658544.app671843.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = this.new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No save is in flight for a fresh receiver, so the next saveCache for any name
				// passes its duplicate check.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev658544.app671843.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev658544.app671843.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev658544.app671843.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = this.new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise, clearing this lets the first loadCache call through.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev658544.app671843.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev658544.app671843.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = this.new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so any result that arrives later is not delivered to this
		// destroyed instance.
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName before saveIfChanged keeps saveCache's duplicate check from
			// skipping the final save. Because the saver receiver is already gone, the SAVED reply
			// for this save is never applied here.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null) {
			// Maps in the static cacheMaps can outlive this service. Detaching both callbacks,
			// here and from every registered map below, stops them from calling into a
			// destroyed instance.
			currentCache.cacheStatusListener = null;
			currentCache.deleteCallback = null;
		}
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.cacheStatusListener = null;
				map.deleteCallback = null;
			}
		}
		// After this, the delegating getters below return their empty defaults.
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only gets the service created and running; it carries no other work.
		if (action.equals("com.mivorio.dev658544.app671843.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev658544.app671843.AudioCache.action.SAVE_CACHE")) {
			String requestedFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
			// An empty or missing FILENAME falls back to the selected file name; if both are
			// empty, requestSave does nothing.
			if ((requestedFilename == null || requestedFilename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				requestedFilename = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when a change happened after the last
			// confirmed save started.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				// requestSave always writes currentCache. Given a name other than currentFileName,
				// saveCache registers the current map under that name as well.
				requestSave(requestedFilename);
			}
		} else if (action.equals("com.mivorio.dev658544.app671843.AudioCache.action.LOAD_CACHE")) {
			String requestedFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
			if ((requestedFilename == null || requestedFilename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				requestedFilename = currentFileName;
			}
			// Uses the same fallback as SAVE_CACHE; loadCache ignores an empty name and a name
			// that is already loading.
			loadCache(requestedFilename);
		} else if (action.equals("com.mivorio.dev658544.app671843.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev658544.app671843.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY_INTENT");
			// A missing AUTOPLAY_INTENT arrives as null, and startDownload leaves it out of the
			// downloader intent.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev658544.app671843.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FROM_URI");
			// Deletion goes through deleteCachedFile, so its result is reported by DELETED or
			// ERROR broadcasts, not by a return value.
			deleteCachedFile(fromUri);
		}
		// Android does not recreate the service on its own after killing it; only new start
		// requests bring it back.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Saves under currentFileName. saveCache does nothing if that name is empty or a save of the
	 * same name is already in flight.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFileName, currentCache);
		}
	}

	/**
	 * Registering first means that getCache(currentFileName) still returns this map after
	 * selectFile switches away, so switching back adopts it instead of making a new empty map.
	 */
	private void flushCurrentCache() {
		registerCache(currentFileName, currentCache);
		requestSave(currentFileName);
	}

	/**
	 * @return true if there are unsaved changes, false otherwise
	 */
	private boolean hasUnsavedChanges() {
		// Both times start at 0, so a fresh service reports no unsaved changes. lastSaveTime is
		// set only when the saver confirms SAVED, to the time that save started.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Let the world know the current state of a cached item
	 * 
	 * @param key
	 *            URI of the item
	 * @param state
	 *            the new state of the item
	 */
	private void broadcastStatusChanged(String key, CacheItem.CacheState state) {
		// Sent for every item state change through statusListener.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as the enum constant's name string, not as a serialized enum.
		intent.putExtra("com.mivorio.dev658544.app671843.extra.STATUS", state.name());
		intent.putExtra("com.mivorio.dev658544.app671843.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Notify that the cache has been loaded from disk
	 * 
	 * @param filename
	 *            name of the file that has been loaded
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell the world that this file has been downloaded
	 * 
	 * @param fromUri
	 *            URI that is associated with the file
	 * @param toPath
	 *            path to the downloaded file
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell the world that this file has been deleted from disk
	 * 
	 * @param fromUri
	 *            URI that is associated with the file
	 * @param toPath
	 *            path to the file that has been deleted
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell the world that an operation on this file failed
	 * 
	 * @param fromUri
	 *            URI that is associated with the file
	 * @param reason
	 *            a description of the failure
	 */
	final void broadcastErrorMessage(String fromUri, String reason) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.ERROR_MESSAGE", reason);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell the world that there's an error performing a load or save
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Shares the ERROR action with broadcastErrorMessage, but carries an empty FILE and no
		// ERROR_MESSAGE, so listeners cannot link it to an item.
		intent.putExtra("com.mivorio.dev658544.app671843.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell the world that loading or saving this cache file has been cancelled
	 * 
	 * @param filename
	 *            name of the cache file
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tell the world that an item is already in the cache
	 * 
	 * @param fromUri
	 *            URI that is associated with the file
	 * @param absoluteFilename
	 *            full path to the file that has been downloaded
	 */
	private void broadcastAlreadyInCache(String fromUri, String absoluteFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev658544.app671843.extra.TO_PATH", absoluteFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Ongoing and alert-once, so repeated PROGRESS updates to the same notification id
			// refresh the content silently instead of alerting again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading))
			// The category to find the notification among the vast number of
			// notifications in the system
					.setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Handles loader results. A normal load is acted on only for the selected or in-flight file
	 * name. A merge-and-delete load, started by loadAndMerge, folds another file's map into the
	 * current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev658544.app671843.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loadedFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
				if (loadedFilename != null && loadedFilename.length() > 0) {
					// MERGE_AND_DELETE is set only by loadAndMerge, so this branch handles another
					// cache file being folded into the selected one.
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean loadedAndMergedThisFile = false;
						if (loadedFilename != null && loadedFilename.length() > 0 && !loadedFilename.equals(currentFileName)) {
							// Nothing happens, and no LOADED is broadcast, unless a map is
							// registered under the loaded name.
							AudioCacheMap otherCache = getCache(loadedFilename);
							if (otherCache != null) {
								if (otherCache != null) {
									// The adopted map gets this service's callbacks, because it
									// may still hold none or ones that onDestroy of another
									// instance cleared.
									otherCache.deleteCallback = deleteListener;
									otherCache.cacheStatusListener = statusListener;
									if (otherCache != currentCache && currentCache != null) {
										// The registered map absorbs the current map's entries
										// through mergeFrom and then becomes current.
										otherCache.mergeFrom(currentCache);
									}
									currentCache = otherCache;
									// Registering under currentFileName makes the merged data the
									// selected file's map; the loaded name is then dropped from
									// the registry.
									registerCache(currentFileName, currentCache);
								}
								File file = getFileStreamPath(loadedFilename);
								String absoluteFilename = file.getAbsolutePath();
								if (file.exists()) {
									// The merged file is deleted in the background from the app's
									// private files directory, and the result of the removal is
									// ignored.
									new FileRemovalTask(new FileRemovalTask.FileRemovalCallback() {
										@Override
										public void onRemoved(boolean success) {
										}
									}).execute(absoluteFilename);
								}
								// Recording the name as not found makes loadAndMerge skip it from
								// now on.
								markNotFound(AudioCacheService.this, loadedFilename);
								if (loadedFilename != null && loadedFilename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(loadedFilename);
								}
								loadedAndMergedThisFile = true;
							}
						}
						if (loadedAndMergedThisFile) {
							// The merge changed the current map, so it counts as unsaved and the
							// next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFilename);
						}
					} else {
						// A load finishing for a file that is no longer selected is ignored here.
						if (loadedFilename.equals(currentFileName)) {
							// copy=true merges any current entries into the loaded map.
							// loadingFileName still equals this name at this point, so a loadCache
							// reached inside selectCache is skipped by its duplicate check;
							// clearing it only afterwards prevents the same load from starting
							// again.
							selectCache(loadedFilename, true);
							if (loadedFilename.equals(pendingFileName)) {
								// Already loaded; no longer pending
								pendingFileName = "";
							}
							// The freshly loaded map counts as changed, so it will be written back
							// on the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFilename);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.mivorio.dev658544.app671843.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String loadedFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
				// Only a cancellation of the in-flight load is reported; stale ones are ignored.
				if (loadedFilename != null && loadedFilename.equals(loadingFileName)) {
					broadcastCancelled(loadedFilename);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev658544.app671843.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String requestedFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A file missing during a merge is recorded, so loadAndMerge will not request
					// it again. No error is broadcast for it.
					markNotFound(AudioCacheService.this, requestedFilename);
				} else {
					if (requestedFilename != null && requestedFilename.equals(loadingFileName)) {
						// failed for some reason
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev658544.app671843.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String requestedFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.MERGE_AND_DELETE", false);
				// Errors in merge-and-delete loads are dropped without any broadcast; only the
				// in-flight normal load reports a generic error.
				if (!mergeAndDelete && requestedFilename != null && requestedFilename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * The file name can differ from currentFileName; the current map is still what gets written.
	 */
	private void requestSave(String filename) {
		saveCache(filename, currentCache);
	}

	private void addPendingDownload(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(key);
	}

	/**
	 * Every outcome is applied only when it matches savingFileName. Each one clears that name and
	 * then starts a deferred load, because a load held in pendingFileName waits for the save to
	 * end.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev658544.app671843.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Using the start time keeps changes made during the save unsaved. Example:
					// save starts at t=100, a change at t=150, SAVED arrives at t=200;
					// lastSaveTime becomes 100, and 150 > 100 still reports unsaved.
					lastSaveTime = saveStartTime;
					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev658544.app671843.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saved);
					savingFileName = "";
					// A load that waited for this save starts now; clearing pendingFileName
					// afterwards stops it from starting again.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev658544.app671843.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String requestedFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
				if (requestedFilename != null && requestedFilename.equals(savingFileName)) {
					broadcastCancelled(requestedFilename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev658544.app671843.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String requestedFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
				if (requestedFilename != null && requestedFilename.equals(savingFileName)) {
					// failed for some reason
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. Updates items in the current map, keeps pendingDownloads
	 * and downloadCount in step, and hands downloads for other cache files to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// startDownload tags every download with the cache file name that was selected when
			// the download started, so this tells whether the selection changed since then.
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
			if ("com.mivorio.dev658544.app671843.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Accepted when the download belongs to the selected file, or when the
					// selected map also holds this URI.
					if (isCurrentFilename || currentCache.hasItem(fromUri)) {
						String absoluteFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.TO_PATH");
						currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						// A download seen here is tracked as pending even if startDownload did not
						// add it, so its finish or failure can lower the counter.
						addPendingDownload(fromUri);
						Intent downloading = new Intent();
						downloading.setAction("com.mivorio.dev658544.app671843.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", fromUri);
						downloading.putExtra("com.mivorio.dev658544.app671843.extra.TO_PATH", absoluteFilename);
						localBroadcastManager.sendBroadcast(downloading);
					}
				}
			}

			if ("com.mivorio.dev658544.app671843.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFilename || currentCache.hasItem(fromUri)) {
						String absoluteFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.TO_PATH");
						currentCache.setSaved(fromUri, true);
						currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is skipped silently; the download
									// still counts as done.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Must be computed before the URI is removed from pendingDownloads below,
						// since isPending reads that set.
						boolean decrementNotificationCounter = isCurrentFilename || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, absoluteFilename);
						if (decrementNotificationCounter) {
							// Reaching zero saves pending changes and removes the foreground
							// notification; the clamp keeps extra finish broadcasts from driving
							// the count negative.
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download was started for another cache file, so AudioCacheUpdater
					// records it in that file. This also runs when the block above has already
					// updated the current map.
					if (!isCurrentFilename) {
						String absoluteFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.TO_PATH");
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
							if (fromUri != null && !fromUri.isEmpty() && absoluteFilename != null && !absoluteFilename.isEmpty()) {
								Intent updater = new Intent("com.mivorio.dev658544.app671843.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
								if (intent != null) {
									// Copying all downloader extras carries AUTOPLAY and
									// AUTOPLAY_INTENT along to the updater.
									updater.putExtras(intent.getExtras());
								}
								updater.putExtra("com.mivorio.dev658544.app671843.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
								updater.putExtra("com.mivorio.dev658544.app671843.extra.KEY", fromUri);
								updater.putExtra("com.mivorio.dev658544.app671843.extra.PATH", absoluteFilename);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									// Android 8.0 and later require startForegroundService to
									// start a service while the app may be in the background.
									startForegroundService(updater);
								} else {
									startService(updater);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev658544.app671843.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFilename || currentCache.hasItem(fromUri)) {
						long progress = intent.getLongExtra("com.mivorio.dev658544.app671843.extra.PROGRESS_BYTES", 0);
						// Missing extras default to 0, and setProgress(0, 0, false) shows no
						// progress bar.
						long total = intent.getLongExtra("com.mivorio.dev658544.app671843.extra.TOTAL_BYTES", 0);
						String absolutePath = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.TO_PATH");
						String filename = "";
						if (absolutePath != null) {
							// Keeps only the last path segment, trying '/' first and then '\':
							// "/a/b/song.mp3" shows "song.mp3", and a path with no separator is
							// shown whole.
							int slashIndex = absolutePath.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = absolutePath.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								filename = absolutePath.substring(slashIndex + 1);
							} else {
								filename = absolutePath;
							}
						}
						Notification notification = getNotificationBuilder().setContentText(filename)
								.setProgress((int) total, (int) progress, false).build();
						// Uses the same id as startForeground, so this updates the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.mivorio.dev658544.app671843.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFilename || currentCache.hasItem(fromUri)) {
						// The item state changes only in a map that knows the URI, but the counter
						// below depends only on the file name and the pending set.
						currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
					}
					// A download started for the cache file selected before still ends here.
					boolean decrementNotificationCounter = isCurrentFilename || AudioCacheService.this.isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (decrementNotificationCounter) {
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev658544.app671843.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFilename || currentCache.hasItem(fromUri)) {
						// Uses the downloader's message when it has one; otherwise a generic ERROR
						// with an empty FILE is broadcast.
						currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
						} else {
							AudioCacheService.this.broadcastError();
						}
					}
					// A download started for the cache file selected before still ends here.
					boolean decrementNotificationCounter = isCurrentFilename || AudioCacheService.this.isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (decrementNotificationCounter) {
						if (decrementNotificationCounter) {
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belong to other cache files. It changes
	 * no map here and only settles autoplay, pending tracking and the download counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev658544.app671843.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String absoluteFilename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// If FileDownloaderReceiver already handled this URI, it was removed from
					// pendingDownloads there, so this stays false and the counter is not lowered
					// twice.
					boolean decrementNotificationCounter = isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					AudioCacheService.this.broadcastDownloaded(fromUri, absoluteFilename);
					if (decrementNotificationCounter) {
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev658544.app671843.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Removing a URI that is absent from the set would change nothing, so this
					// branch behaves the same as the ERROR branch below.
					boolean decrementNotificationCounter = isPending(fromUri);
					if (decrementNotificationCounter) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev658544.app671843.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Errors lower the counter as well, so a failed hand-off does not leave the
					// foreground notification up.
					boolean decrementNotificationCounter = isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (decrementNotificationCounter) {
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showForegroundNotification(Notification notification) {
		// Each call counts one started download. Calling startForeground again with the same id
		// replaces the shown notification instead of adding one.
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * An empty or null name is ignored. A null map removes the name, and any other map replaces
	 * the previous entry. For example, registerCache("a", null) unregisters "a".
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or for an unknown name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap retval = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				retval = cacheMaps.get(filename);
			}
		}
		return retval;
	}

	@Override
	// From CacheBinding interface
	public final boolean downloadFile(final String uri) {
		// Same as startDownload with no overwrite, no autoplay and no autoplay intent.
		return startDownload(uri, false, false, null);
	}

	@Override
	// From CacheBinding interface
	public final String getCacheDirectory() {
		// Empty once onDestroy has cleared currentCache.
		String directory = "";
		if (currentCache != null) {
			directory = currentCache.getDirectory();
		}
		return directory;
	}

	/**
	 * An unregistered name gets a new empty map, which is registered at once and then loaded. When
	 * LOADED arrives, selectCache runs again and finds that map. A registered name is adopted, and
	 * it merges the current map only when copy is true.
	 */
	private void selectCache(String filename, boolean copy) {
		AudioCacheMap otherCache = getCache(filename);
		if (otherCache == null) {
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			currentCache.cacheStatusListener = statusListener;
			registerCache(filename, currentCache);
			// First time we've used this; load it
			loadCache(filename);
		} else {
			otherCache.deleteCallback = deleteListener;
			otherCache.cacheStatusListener = statusListener;
			if (copy && currentCache != null && otherCache != currentCache) {
				otherCache.mergeFrom(currentCache);
			}
			currentCache = otherCache;
		}
		// Set last, so it names the file of the map just chosen.
		currentFileName = filename;
	}

	public final void selectFile(String filename) {
		// filename must not be null, since length() is called on it directly.
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					// Nothing to do, this is the current cache
					return;
				} else if (currentFileName != null && currentFileName.length() > 0) {
					// The old file's map is registered and saved before switching, and the new one
					// then starts without merging.
					flushCurrentCache();
				} else {
					// With no file selected yet, items gathered so far are merged into the chosen
					// file's map rather than lost.
					selectCache(filename, true);
					return;
				}
			}

			selectCache(filename, false);
		}
	}

	/**
	 * Returns true without raising downloadCount when the uri is already pending or already
	 * cached; only a download that is started raises the count and shows the foreground
	 * notification. Returns false only when there is no cache, the uri is empty, or the cache is
	 * unavailable.
	 */
	public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoPlayIntent) {
		// A URI already being downloaded is not started twice.
		if (isPending(uri)) {
			return true;
		}
		if (currentCache != null && uri != null && uri.length() > 0) {
			if (!overwrite && currentCache.isCached(uri)) {
				String path = currentCache.getFilePath(uri);
				// Being marked cached is not enough; the file must also exist on disk, or it is
				// downloaded again.
				if (new File(path).exists()) {
					// Don't download a file we already have in the cache
					currentCache.setState(uri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}
			if (CacheSettings.isCacheAvailable()) {
				Notification notification = getNotificationBuilder().setContentText("")
				.build();
				// The count is raised before the download is started, so its finish broadcast
				// always has something to lower.
				showForegroundNotification(notification);
				currentCache.setState(uri, CacheItem.CacheState.QUEUED);
				// Ensure directory exists
				File cacheDir = new File(currentCache.getDirectory());
				// mkdirs returns false if the directory already exists, and that result is
				// ignored.
				cacheDir.mkdirs();

				String filename = currentCache.generateFileName(uri);
				// Storing the generated name first lets getFilePath below return the target path
				// for TO_PATH.
				currentCache.setFileName(uri, filename);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev658544.app671843.extra.TO_PATH", currentCache.getFilePath(uri));
				intent.putExtra("com.mivorio.dev658544.app671843.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", autoplay);
				// FileDownloaderReceiver compares this tag with currentFileName to decide whether
				// the result belongs to the selected cache.
				intent.putExtra("com.mivorio.dev658544.app671843.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev658544.app671843.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				intent.putExtra("com.mivorio.dev658544.app671843.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				// Passed to FileDownloader as MIME types to refuse, so that an HTML response is
				// not saved as audio.
				intent.putStringArrayListExtra("com.mivorio.dev658544.app671843.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);

				// Tracking the URI lets isPending short-circuit repeat requests and lets finish
				// broadcasts lower the counter.
				addPendingDownload(uri);
				return true;
			}
		}
		return false;
	}

	public final void cancelDownload(String uri) {
		if (currentCache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState state = currentCache.getState(uri);
			// Only queued or downloading items are cancelled. State and counter updates wait for
			// the CANCELLED broadcast to come back through FileDownloaderReceiver.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev658544.app671843.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev658544.app671843.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev658544.app671843.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	public final boolean deleteCachedFile(final String uri) {
		// Returns false when no cache is set, the URI is empty, storage is unavailable, or the
		// item is not cached.
		if (currentCache != null && uri != null && uri.length() > 0 && CacheSettings.isCacheAvailable()) {
			if (currentCache.isCached(uri)) {
				final String path = currentCache.getFilePath(uri);
				// A cached item with an empty path still returns true, with nothing changed.
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						FileRemovalTask task = new FileRemovalTask(new FileRemovalTask.FileRemovalCallback() {
							@Override
							public void onRemoved(boolean success) {
								if (success) {
									// Runs when the background removal finishes, and acts on
									// whatever map is current at that time.
									currentCache.setSaved(uri, false);
									currentCache.setState(uri, CacheItem.CacheState.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						// The file isn't there; just mark the cached state as
						// false without trying to delete
						currentCache.setSaved(uri, false);
						currentCache.setState(uri, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * These accessors delegate to the current map and return empty defaults once onDestroy has
	 * cleared it.
	 */
	public final String getFilePath(String uri) {
		if (currentCache != null) {
			return currentCache.getFilePath(uri);
		}
		return "";
	}

	public final String getItemName(String uri) {
		if (currentCache != null) {
			return currentCache.getName(uri);
		}
		return "";
	}

	public final boolean hasItem(String uri) {
		if (currentCache != null) {
			return currentCache.hasItem(uri);
		}
		return false;
	}

	public final boolean isCached(String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		}
		return false;
	}

	public final CacheItem getCacheItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		// A placeholder item rather than null, so callers need no null check.
		return CacheItem.empty();
	}

	private void saveCache(String filename, AudioCacheMap cache) {
		// A repeat request for the name already saving is dropped. A request for another name
		// replaces savingFileName, so the earlier save's SAVED reply no longer matches and is
		// ignored.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Registering first makes the map reachable through getCache under this name before
			// the saver service starts.
			registerCache(filename, cache);
			intent.putExtra("com.mivorio.dev658544.app671843.extra.FILENAME", filename);
			savingFileName = filename;
			// Stamped as the save starts; the saver receiver copies it into lastSaveTime only on a
			// matching SAVED.
			saveStartTime = System.currentTimeMillis();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}
		}
	}

	/**
	 * Load the given cache file. If it turns out to be the current cache file,
	 * this will be reported through the standard 'loaded' mechanism on success.
	 * 
	 * @param filename
	 *            the filename to load
	 */
	final void loadCache(String filename) {
		// A name already loading is not requested again; loadingFileName is cleared by the loader
		// receiver on LOADED, CANCELLED or a matching failure.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev658544.app671843.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			// A direct load satisfies the deferred one, so the saver receiver will not start it
			// again.
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			// Flags live in a private preferences file with one "notfound_" + name key per cache
			// file; isNotFound reads the same key.
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor edit = sharedPrefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					// apply writes in the background, but the in-memory value is visible to
					// isNotFound at once.
					edit.apply();
				}
			}
		}
	}

	private static boolean isNotFound(Context context, String filename) {
		boolean retval = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				retval = sharedPrefs.getBoolean("notfound_" + filename, false);
			}
		}
		return retval;
	}

	@Override
	public final void setItemState(String downloadUri, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setState(downloadUri, state);
		}
	}

	public final void setItemProgressState(String downloadUri, int progress, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setProgressAndState(downloadUri, progress, state);
		}
	}

	@Override
	public final void setItemProgress(String downloadUri, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(downloadUri, progress);
		}
	}

	@Override
	public final void setItemSaved(String downloadUri, boolean saved) {
		if (currentCache != null) {
			currentCache.setSaved(downloadUri, saved);
		}
	}

	@Override
	public final void loadAndMerge(String filename) {
		// filename must not be null. Names flagged as not found, and the selected name, are never
		// requested.
		if (filename.length() > 0 && !isNotFound(this, filename)) {
			if (!filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev658544.app671843.extra.FILENAME", filename);
				// This flag routes the loader's reply to the merge-and-delete branches of
				// AudioCacheLoaderReceiver.
				intent.putExtra("com.mivorio.dev658544.app671843.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String uri) {
		boolean retval = false;
		if (pendingDownloads != null && uri != null) {
			retval = pendingDownloads.contains(uri);
		}
		return retval;
	}
}
