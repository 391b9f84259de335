/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued start
 * requests on one background worker, and reports each outcome as a local broadcast. A LOAD reads a
 * file or URL through a loader, checks its age, and on success stores the result as the static
 * current playlist. An EXPAND builds a new list from that current playlist plus four resource
 * arrays, replaces it, and can then save it; a SAVE writes the current playlist to a file. The
 * loader and expander are kept in volatile fields so that a CANCEL request, handled on the main
 * thread in onStartCommand, or onDestroy can stop them while the worker runs. Every status change
 * goes through setStatus, and error broadcasts carry the status last set, so a status must be set
 * before its broadcast is sent.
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

/**
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Each status change is also written to shared preferences, so the static helpers can read it
 * without a service instance.
 */
public class Audio198209_PlaylistManager extends IntentService {

    /**
     * Broadcast action names are private, but each is this prefix plus a fixed suffix, so
     * receivers can rebuild them from getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.";

    /**
     * Preferences file holding the last status under the key "STATUS"; putStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev658544.app671843.Audio198209.PlaylistManager";

    public static final String
        ACTION_LOAD_PLAYLIST    = ACTION_PREFIX + "action.LOAD",
        ACTION_EXPAND_PLAYLIST  = ACTION_PREFIX + "action.EXPAND",
        ACTION_SAVE_PLAYLIST    = ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";

    private static final String
            BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    public static final String
            EXTRA_FILENAME                = "com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID             = "com.mivorio.dev658544.app671843.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID            = "com.mivorio.dev658544.app671843.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID           = "com.mivorio.dev658544.app671843.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev658544.app671843.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev658544.app671843.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev658544.app671843.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev658544.app671843.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS                  = "com.mivorio.dev658544.app671843.PlaylistManager.extra.STATUS";
    
    /**
     * Static, so it is shared by every service instance and outlives onDestroy. LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it, so an EXPAND or SAVE needs a prior LOAD or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared in this class, so once a CANCEL arrives it
     * holds for every later request this instance handles.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Constructs a playlist manager used for loading, expanding and saving playlists in the
     * background.
     */
    public Audio198209_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio198209_PlaylistManager");
    }

    /**
     * Constructs an intent for kicking off a background load of the specified playlist.
     * @param context Context from which to create the intent.
     * @param playlistFilename The filename or url of a playlist file.
     * @return The prepared intent.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio198209_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the age check, so this load accepts a file of any age. An
        // intent without the extra gets a one-day limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Loads a playlist file or URL and returns the Playlist, or null if it could not be loaded
    // or is older than the given max age.
    private Playlist loadPlaylist(final String playlistFilename, long playlistMaxAge) {
        Playlist result = null;

        // Kept in the field, not a local, so a cancel from the main thread can reach the running
        // loader.
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return result;

        try {

            long loadTimestamp = System.currentTimeMillis();

            loader.load(this, playlistFilename);

            // A cancelled or failed load that throws nothing leaves result null and the status
            // unchanged; onHandleIntent then reports it.
            if (!loader.isCancelled() && !loader.hasFailed()) {

                // A negative age (timestamp in the future) is treated as stale.

                long playlistAge = loadTimestamp - loader.timestamp;

                // Example: with the one-day limit of 86,400,000 ms, a file stamped one hour
                // earlier gives an age of 3,600,000, which is within range, so it is FRESH. A
                // stamp two days old gives 172,800,000, which is STALE and returns null.
                if (playlistMaxAge <= 0 ||
                   (playlistAge >= 0 && playlistAge <= playlistMaxAge)) {

                    result = loader.getPlaylist(Audio198209_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }
        catch(FileNotFoundException f)  {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the next one to get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * The stored text always comes from PlaylistStatus.name() in putStatus, so valueOf maps it
     * back to the same constant. With no stored status the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String outputFile)
    {
        // A null or empty target reports ERROR_SAVING at once. broadcastError leaves out the
        // filename extra when it is null.
        if (playlist == null || outputFile == null || "".equals(outputFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field with one that wraps the playlist. onDestroy checks for
        // SAVING so it does not mark this loader cancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try {
            loader.save(this, outputFile);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(outputFile);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field serves this instance's broadcasts and the preference serves the static
        // helpers, so both must change together.
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus called after this returns already
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String playlistFilename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFilename != null)
            intent.putExtra(EXTRA_FILENAME, playlistFilename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent call, which every broadcast path depends on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING    // Ignore cancellation while saving is in progress
            && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent arg) {

        // The framework may pass a null intent when it restarts the service.
        if (arg == null)
            return;

        final String action = arg.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String playlistFilename = arg.getStringExtra(EXTRA_FILENAME);
            // The default of 1000 * 60 * 60 * 24 is 86,400,000 ms (one day) and fits in an int
            // before it is widened to long.
            final long playlistMaxAge = arg.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
            }
            else {
                Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAge);

                // This local also counts a cancel that reached only the loader or expander, such
                // as one made from onDestroy.
                boolean cancelled = this.cancelled || (loader != null && loader.isCancelled())
                                                   || (expander != null && expander.isCancelled());

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else if (playlist != null) {
                    if (playlist != null)
                {

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast is sent, so receivers that call getCurrentPlaylist
                    // get the list just loaded.
                    currentPlaylist = playlist;

                    intent.putExtra(EXTRA_FILENAME, playlistFilename);
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(intent);
                }
                }
                else {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, playlistFilename);

                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;

            if (playlist != null) {
                final String playlistId = playlist.id;
                // Missing extras default to 0, which is not a valid resource ID. getStringArray
                // then throws Resources.NotFoundException, which nothing here catches, so callers
                // must supply all four IDs.
                final int filesResId = arg.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = arg.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = arg.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = arg.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String outputFile = arg.getStringExtra(EXTRA_FILENAME);
                // A null outputFile still passes this test. In that case savePlaylist sets
                // ERROR_SAVING and sends an error broadcast after the expansion has succeeded.
                final boolean saveAfterExpanding = !"".equals(outputFile)
                        && arg.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedList = null;

                // A cancel before the start reads nothing; the outcome below reports it.
                if (!cancelled && playlist != null) {

                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copied onto the expander before expand, so the built list keeps the
                            // source playlist's album artist and owner class.
                            expander.preferredAlbumArtist = playlist.preferredAlbumArtist;
                            expander.ownerClassName = playlist.ownerClassName;

                            expandedList = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                if (cancelled || (expander != null && expander.isCancelled())) {
                    // Expansion was cancelled before it started or while in progress.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedList);

                    if (expandedList != null)
                    {

                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so a later SAVE or EXPAND works on the
                        // expanded list.
                        currentPlaylist = expandedList;

                        intent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);

                        broadcastManager.sendBroadcast(intent);
                    }

                    // Only save if requested AND successfully expanded
                    if (saveAfterExpanding)
                        savePlaylist(expandedList, outputFile);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
            // filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, arg.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
            // onStartCommand runs on the main thread as each request arrives, before the request
            // is queued, so a CANCEL takes effect while a load or expansion is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // This leads to onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }
        
        // The superclass queues the intent for onHandleIntent, CANCEL included, which does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

}
