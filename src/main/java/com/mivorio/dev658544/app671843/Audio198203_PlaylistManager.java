/*
 * Runs as an IntentService that loads, expands and saves a playlist one intent at a time on its
 * worker thread, and reports each outcome as a local broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from the current one
 * plus four string-array resources through Playlist.PlaylistExpander. SAVE writes the current
 * playlist to a file. The static currentPlaylist holds the latest loaded or expanded result, and
 * every status change is also written to private SharedPreferences so other components can query
 * it through readStatus. CANCEL is handled in onStartCommand on the main thread, which sets a flag
 * and signals the active loader or expander; onHandleIntent checks these after the work returns.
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

public class Audio198203_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are this prefix plus a suffix, for example prefix +
     * "broadcast.PLAYLIST_LOADED"; the request actions use the same text plus "action.LOAD" and
     * similar.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev658544.app671843.Audio198203.PlaylistManager.";
    }


    /**
     * Set in onCreate; every outcome broadcast goes through it, so receivers must register with
     * the same local manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy to signal cancellation, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created for each EXPAND and kept afterwards, so a later LOAD in the same instance still sees
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only CANCEL sets this and nothing shown clears it, so every later LOAD or EXPAND handled by
     * this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * In-memory mirror of the persisted status; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared across the process and outlives this service instance. Only a
     * successful LOAD or EXPAND sets it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio198203_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the same preferences file and key that persistStatus writes, and returns UNKNOWN when
     * nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev658544.app671843.Audio198203.PlaylistManager", Context.MODE_PRIVATE);
            if (prefs != null) {
                if (prefs.contains("STATUS")) {
                    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }
            }
            return status;
    }

    /**
     * These helpers take any ContextWrapper, such as an Activity, and read the persisted value, so
     * they work without a reference to a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above 0, so a saved file of any age is accepted. The caller still has to start
     * the intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev658544.app671843.Audio198203.PlaylistManager.action.LOAD", null, context, Audio198203_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio198203_PlaylistManager() {
        super("Audio198203_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent, so the action is read only when one is present.
        final String action = intent == null ? null : intent.getAction();
        // This runs on the main thread while onHandleIntent may still be busy on the worker
        // thread, so it can reach work that is in progress.
        if (intent != null && "com.mivorio.dev658544.app671843.Audio198203.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
                // Signal cancellation
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Signal cancellation
                expander.cancel();
            }
            // Stopping leads to onDestroy, which also cancels a pending or running expander.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) { // If status is saving we want to give it a chance to finish
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev658544.app671843.Audio198203.PlaylistManager.action.LOAD".equals(action)) {
                // Set before any work, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME");
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
                // buildLoadIntent always sets 0.
                long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);  // 24 hours
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
                    // This is checked before the result. The cancel flag, a cancelled loader, or a
                    // cancelled expander left from an earlier EXPAND all report
                    // CANCELLED_LOADING, even when a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {

                        if (result != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = result;

                            broadcastIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", filename);
                            // Receivers get the playlist id, not the object; the object is reached
                            // through getCurrentPlaylist.
                            broadcastIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.PLAYLIST_ID", result.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // Reached when loadPlaylist returned null without a cancel. The status is
                        // then STALE, NOT_FOUND or ERROR_LOADING; a loader that failed without
                        // throwing leaves it at LOADING.
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status lets a receiver tell a file that is too old (STALE) from one
                        // that is absent (NOT_FOUND).
                        broadcastIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }  else if ("com.mivorio.dev658544.app671843.Audio198203.PlaylistManager.action.EXPAND".equals(action)) {
                // Set first, so isExpanding and isSavingOrExpanding report true during the build.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static reference, so a setCurrentPlaylist call during the
                // build does not change which playlist is expanded.
                Playlist playlist = currentPlaylist;
                boolean saveAfterExpanding;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist result = null;
                    // Each resource id falls back to 0 when its extra is missing, so callers must
                    // supply all four.
                    int filesStringsResId = intent.getIntExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesStringsResId = intent.getIntExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsStringsResId = intent.getIntExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesStringsResId = intent.getIntExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME");
                    // Requires both the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel arriving before the build starts skips it. Either that or one
                    // arriving during the build (expander.isCancelled()) is reported below.
                    if (!cancelled && playlist != null) {

                        Resources appResources = getResources();

                        if (appResources != null) {

                            // The expander starts from the current playlist's id and name.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name
                            );

                            if (expander != null) {

                                // The four arrays come from the ids in the intent and are passed
                                // to expand in the same order.
                                String[] files   = appResources.getStringArray(filesStringsResId);
                                String[] titles  = appResources.getStringArray(titlesStringsResId);
                                String[] descriptions = appResources.getStringArray(descriptionsStringsResId);
                                String[] types = appResources.getStringArray(typesStringsResId);


                                // The expanded playlist keeps the screen that owns it.
                                expander.ownerClassName = playlist.ownerClassName;

                                // The build runs here on the worker thread; a CANCEL that arrives
                                // meanwhile marks the expander cancelled through onStartCommand.
                                result = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked before the result, as in LOAD. The error carries the playlist id but
                    // no filename.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // After this replacement, a following SAVE writes the expanded
                            // playlist.
                            currentPlaylist = result;

                            broadcastIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.PLAYLIST_ID", result.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast; savePlaylist then overwrites EXPANDED
                        // with SAVING, and after that with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, for example when no LOAD has succeeded in this
                    // process, so the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev658544.app671843.Audio198203.PlaylistManager.action.SAVE".equals(action)) {
                    // SAVING is set here and again inside savePlaylist. A null currentPlaylist or
                    // a missing filename ends in ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev658544.app671843.Audio198203.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing, cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Each status change goes through here, so the field and the persisted value stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String settingName, PlaylistStatus newStatus) {
        // The file name must match the one in readStatus. commit writes synchronously, so a
        // readStatus call right after it returns the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658544.app671843.Audio198203.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(settingName, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns null when the file is stale, missing, unreadable or cancelled. For example, with a
     * max age of 86,400,000 ms and a file saved 90,000,000 ms before now, the file is STALE. A
     * negative age, from a save time lying in the future, also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        // A fresh loader for each load is stored in the field so that onStartCommand and onDestroy
        // can cancel this one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed or cancelled load returns null without setting a status; onHandleIntent
                // decides what to report.
                if (loader.hasFailed() || loader.isCancelled()) {
                    result = null;
                } else {
                    long fileAgeMilliseconds = now - loader.timestamp;
                    // A limit of 0 or below skips this check. For example, a limit of 0 from
                    // buildLoadIntent accepts any file.
                    if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        // onHandleIntent then broadcasts PLAYLIST_NOT_LOADED with status STALE.
                        result = null;  // Reload
                    } else {
                        // FRESH is set and AudioService is told before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; a missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }


    /**
     * A valid list and filename lead to SAVED, a PLAYLIST_SAVED broadcast and an early return.
     * Invalid input or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {

        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while the status is SAVING, so onDestroy leaves this loader
            // running.
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here; broadcastError then leaves out that extra.
        broadcastError(filename, null);
    }


    private void broadcastSaved(String filename) {
        // Broadcast filename to any interested
        // activities/services that want to receive it

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Audio198203_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra tells receivers which step failed, such as CANCELLED_EXPANDING versus
     * ERROR_SAVING; the filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Audio198203_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
