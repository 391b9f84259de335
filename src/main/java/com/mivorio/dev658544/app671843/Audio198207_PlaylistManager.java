/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks the path from the action. Load reads a file
 * through a PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources plus fields of the current playlist, and save writes the current playlist. Every step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can poll
 * it through the static getters. Cancel intents are caught in onStartCommand on the main thread,
 * and the volatile fields let it stop the loader or builder while the worker is busy.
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

public class Audio198207_PlaylistManager extends IntentService {

    /**
     * Used as the shared-preferences file name and as the prefix of every action and broadcast
     * name. Extras use EXTRA_PREFIX instead, which is a different string.
     */
    private static final String PLAYLIST_MGR_PACKAGE = "com.mivorio.dev658544.app671843.Audio198207.PlaylistManager";
    private static final String PREFS_NAME = PLAYLIST_MGR_PACKAGE;
    /**
     * Holds a PlaylistStatus constant's name(), which getStatus turns back into the enum with
     * Enum.valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = PLAYLIST_MGR_PACKAGE + '.';

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = PLAYLIST_MGR_PACKAGE + ".broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras for playlist manager intents
    public static final String EXTRA_PREFIX = "com.mivorio.dev658544.app671843.PlaylistManager.";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only on the expand path, and ignored there when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Extras for playlist manager broadcasts
    public static final String BC_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Carries playlist.id in loaded and expanded broadcasts, and in error broadcasts from the
     * expand path.
     */
    public static final String BC_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static, so it outlives any one service instance and can be read by other classes through
     * getCurrentPlaylist. The broadcast methods replace it on the worker thread just before they
     * send.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onHandleIntent assigns them on the worker thread, while
     * onStartCommand and onDestroy read or cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio198207_PlaylistManager() {
        super("Audio198207_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus p = getStatus(contextWrapper);
        return (p == PlaylistStatus.LOADING) || (p == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus p = getStatus(contextWrapper);
        return p == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences are null or the key was never written. The stored value
     * survives process restarts, so it reflects the last setStatus call, even from an earlier run.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus p = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                p = Enum.valueOf(PlaylistStatus.class,
                        sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The zero max age makes loadPlaylist skip the staleness check, because that check runs only
     * when the age is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio198207_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any broadcast. onCreate runs before the first intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so destroying the service does not
        // stop the write. A pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are handled here rather than in onHandleIntent. That method runs one intent at a
        // time, so a cancel queued there would wait until the load or expand it should stop had
        // finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent still goes to super, so it is also queued and reaches the empty
        // ACTION_CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day, which fits in an int. createLoadIntent always supplies 0
                // instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                Playlist playlist = null;
                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips nulls. An empty string is sent as it is.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns and takes priority over
                    // any loaded result.
                    if (cancelled ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoadedPlaylist(filename, playlist);
                        } else {
                            // A null playlist with no cancel means loadPlaylist left a status such
                            // as STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader
                            // failed without an exception. That status name tells receivers the
                            // reason.
                            Intent br = new Intent();
                            br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);
                            br.putExtra(BC_EXTRA_STATUS, status.name());
                            br.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(br);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept so the error broadcasts below can name the playlist that
                    // failed to expand.
                    String playlistId = playlist.id;

                    Playlist expandedPlaylist = null;

                    // Each extra must name a string-array resource. An absent extra reads as 0.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // an empty filename means the expanded playlist is not saved
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel before the start reads nothing; the outcome below reports it.
                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field rather than a local, so
                            // onStartCommand and onDestroy can cancel it while expand or build
                            // runs.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistBuilder != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                files = resources.getStringArray(fileListResId);
                                titles = resources.getStringArray(titlesListResId);
                                descriptions = resources.getStringArray(descriptionsListResId);
                                trackTypes = resources.getStringArray(trackTypesListResId);
                                Playlist.PlaylistExpander builder = playlistBuilder;
                                // The preferred artist, album and genre and the owner class name
                                // are copied from the source playlist to the expanded one.
                                builder.preferredAlbumArtist = playlist.preferredAlbumArtist;
                                builder.ownerClassName = playlist.ownerClassName;
                                builder.preferredAlbum = playlist.preferredAlbum;
                                builder.preferredGenre = playlist.preferredGenre;
                                expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building because onStartCommand may cancel the builder from
                    // the main thread while expand or build is running.
                    if (cancelled || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The order here matters. Status becomes EXPANDED, AudioService is
                            // told, and the broadcast replaces currentPlaylist. Only then does the
                            // optional save run, and it moves the status on to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastExpandedPlaylist(expandedPlaylist);

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or an empty filename ends in ERROR_SAVING and an error
                // broadcast inside savePlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * file is fresh enough. Otherwise it returns null, with the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so the age measures the file against the
                // moment the request began.
                final long started = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before the start
                    // give age 90,000,000, which is above the limit, so the result is STALE. A
                    // timestamp after the start gives a negative age, which is also STALE.
                    final long age = started - playlistLoader.timestamp;
                    if (maxAgeInMillis > 0) {
                        if ((age < 0) || (age > maxAgeInMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            // playlist is still null here, so a stale file returns null and
                            // AudioService.onPlaylistLoaded is not called.
                            return playlist;
                        } else {
                            playlist = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                    // This runs before onHandleIntent checks for cancellation. AudioService can
                    // therefore hear of a playlist that is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // error starts as true so that a null playlist or a missing filename falls through to the
        // error report.
        boolean error = true;
        if (playlist != null) {
            if ((filename != null) && (!"".equals(filename))) {
                error = false;
                setStatus(PlaylistStatus.SAVING);
                // This replaces any load-mode loader in the field. While status is SAVING,
                // onDestroy does not cancel it.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = true;
                    }
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, because LocalBroadcastManager delivers later
            // on the main thread. Receivers that call getCurrentPlaylist then see the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(BC_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so each caller runs setStatus before calling this
        // method.
        intent.putExtra(BC_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BC_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, currentPlaylist is replaced before the broadcast is queued.
            currentPlaylist = playlist;
            intent.putExtra(BC_EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field serves this instance's broadcasts, and the preference serves the static getters in
     * other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus p) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, p.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }
}
