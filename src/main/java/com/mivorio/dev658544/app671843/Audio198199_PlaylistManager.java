/*
 * Background intent service that loads, expands and saves playlists one intent at a time on its
 * worker thread, keeping the current playlist in a static field shared across intents and service
 * instances and handing each new one to AudioService. Every action sets a status that is held in a
 * volatile field and also committed to private shared preferences, so static helpers such as
 * isLoading can read it from any context. Outcomes go out as local broadcasts carrying that
 * status, the file name or the playlist id. A cancel intent is acted on in onStartCommand as soon
 * as it arrives, setting a flag and cancelling the busy loader or expander; onHandleIntent has no
 * branch for it.
 */
package com.mivorio.dev658544.app671843;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio198199_PlaylistManager extends IntentService
{
  /**
   * One day in milliseconds, used only when a load intent carries no max age extra.
   */
  private static final long DEFAULT_MAX_PLAYLIST_FILE_AGE_MILLISECS = 86400000L;
  public static final String INTENT_ACTION_PREFIX = "com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.";
  public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";

  public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX
			+ "action.EXPAND";
  public static final String ACTION_SAVE = INTENT_ACTION_PREFIX
			+ "action.SAVE";
  public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX
			+ "action.CANCEL";
  public static final String BROADCAST_PREFIX = INTENT_ACTION_PREFIX
			+ "broadcast.";
  public static final String BROADCAST_ERROR = Audio198199_PlaylistManager.BROADCAST_PREFIX
			+ "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = Audio198199_PlaylistManager.BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio198199_PlaylistManager.BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = Audio198199_PlaylistManager.BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = Audio198199_PlaylistManager.BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
  public static final String PREFERENCES_FILENAME = "com.mivorio.dev658544.app671843.Audio198199.PlaylistManager";
  public static final String PREF_STATUS = "STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658544.app671843.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = "com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev658544.app671843.PlaylistManager.extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app671843.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * ACTION_EXPAND and ACTION_SAVE act on whatever this holds, so a load or setCurrentPlaylist has
   * to run first; with null they report ERROR_EXPANDING or ERROR_SAVING.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcaster;

  /**
   * Broadcasts read their status extra from this field, not from the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
   * load and expand check it after their work to decide whether to report a cancellation.
   */
  private volatile boolean cancelled;

  public Audio198199_PlaylistManager()
  {
    super("Audio198199_PlaylistManager");
  }

  /**
   * Returns UNKNOWN when nothing is stored; a stored value has to be a PlaylistStatus name,
   * because Enum.valueOf throws IllegalArgumentException for any other string.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(Audio198199_PlaylistManager.PREFERENCES_FILENAME, MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
      result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * A max age of 0 switches off the staleness check in loadPlaylist, so a file loaded through this
   * intent is taken whatever its age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audio198199_PlaylistManager.ACTION_LOAD,
			null, context,
			Audio198199_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return INTENT_ACTION_PREFIX;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so callers checking either one see
   * an expand in progress.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    boolean result = false;
    if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING))
    {
      result = true;
    }

    return result;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    boolean result = false;
    if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING))
    {
      result = true;
    }

    return result;
  }

  /**
   * The field is set first and the preferences are then committed synchronously, so other
   * components can read the new status before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatus(PREF_STATUS, newStatus);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save is running the loader field holds the saving loader, so it is left alone; only
    // a pending or running load is marked cancelled, while a busy expander is cancelled whatever
    // the status.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day only when the extra is absent; createLoadIntent always supplies 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_FILE_AGE_MILLISECS);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // The load counts only if neither the service flag nor the loader or expander reports a
          // cancel; the expander checked here is whichever one an earlier expand left in the
          // field.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Only a successful load replaces the shared playlist; a stale, missing or failed
              // file leaves the previous one in place for expand and save.
              currentPlaylist = loadedPlaylist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              this.broadcaster.sendBroadcast(loadedIntent);
            } else {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the reason loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
              // LOADING when the loader failed.
              notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              this.broadcaster.sendBroadcast(notLoadedIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands whatever the last load, expand or setCurrentPlaylist left as current.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          // Absent resource id extras default to 0, which getStringArray rejects with
          // Resources.NotFoundException, so callers need to pass all four.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this check, and savePlaylist then reports ERROR_SAVING with an
          // error broadcast.
          boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;

          // A cancel before the start reads nothing; the outcome below reports it.
          if (!this.cancelled && sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in the field so onStartCommand and onDestroy can cancel it while expand runs.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Repeat, shuffle and the owning screen are copied so the expanded playlist
                // keeps the source's playback state.
                this.expander.repeatMode = sourcePlaylist.repeatMode;
                this.expander.shuffleMode = sourcePlaylist.shuffleMode;

                this.expander.ownerClassName = sourcePlaylist.ownerClassName;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Tested before the result, so a cancel that lands during expand reports
          // CANCELLED_EXPANDING even when a playlist was built.
          if (this.cancelled || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcaster.sendBroadcast(expandedIntent);

            // The save runs on this same worker thread after the expanded broadcast, so listeners
            // get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist there is neither an id nor a file name to put in the error
          // broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the shared playlist; a null playlist or a null or empty file name ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Acting here, on the main thread, reaches work already running on the worker thread, which a
    // queued intent could only reach after that work ended; the cancel intent still goes to super
    // and is queued, and onHandleIntent ignores it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service runs onDestroy, which repeats the cancel for a loader or expander
      // that is still busy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when the load finished, was not cancelled and the file is fresh; in
   * the other cases it returns null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Stored in the field so a cancel from onStartCommand or onDestroy can reach it during the
    // load.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
    	  	// The time is read before loading, so the time spent loading does not add to the
    	  	// file's computed age.
    	  	long currentTimeMillis = System.currentTimeMillis();
    	  	this.loader.load(this, filename);
        if (!this.loader.isCancelled()) {
          if (!this.loader.hasFailed())
          {
            // Example: a file saved 25 hours ago with the one-day default is STALE and its playlist
            // is not taken.
            long loadingAgeMillis = currentTimeMillis - this.loader.timestamp;
            // a file older than the maximum age, or dated in the future, is stale
            if ((maxAgeMillis > 0L) && ((loadingAgeMillis < 0L) || (loadingAgeMillis > maxAgeMillis))) {
              setStatus(PlaylistStatus.STALE);
            } else {
                // AudioService receives the playlist here, before onHandleIntent makes it the
                // shared current playlist.
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }

          }

        }

      }
      catch (FileNotFoundException notFound) {
        // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
        // reports NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A successful save broadcasts PLAYLIST_SAVED and returns early; an IOException falls through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    	return;
    }
    setStatus(PlaylistStatus.SAVING);

    // The save also goes through the loader field, which is why onDestroy checks for SAVING before
    // marking the loader cancelled.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try {
      this.loader.save(this, filename);

      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException ioException) {
      ioException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);

  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra( EXTRA_FILENAME, filename);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * The status extra names the error kind, so setStatus has to run before this; the file name and
   * playlist id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Replaces the playlist that the next expand or save acts on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
}
