/*
 * Runs playlist work on the IntentService worker thread, one request at a time: it loads a
 * playlist from a file, expands the last playlist with string-array resources, or saves it. Each
 * step records a PlaylistStatus both in the status field and in SharedPreferences, so other
 * components can query progress through readStatus and its helpers without a service instance.
 * Results go out as local broadcasts carrying the status, file name or playlist id. The static
 * lastPlaylist is what expand and save act on, so a load or setPlaylist must come first. Cancel
 * requests are caught in onStartCommand and set flags that the worker checks once loading or
 * expanding returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio198210_PlaylistManager extends IntentService
{
    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with getPrefix();
     * only EXTRA_STATUS is public so receivers can read the status name.
     */
    private static final String EXTRA_FILE_NAME = "com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MSEC = "com.mivorio.dev658544.app671843.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app671843.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app671843.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev658544.app671843.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast action starts with the string returned by getPrefix(), followed by
     * "broadcast.".
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.ERROR";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel request; nothing in this class clears it, so later requests handled by
     * the same instance also see it as true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Preferences file and key shared by putStatus and readStatus; the stored value is a
     * PlaylistStatus name.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Static, so it outlives one service instance and is shared with callers through
     * getPlaylist and setPlaylist for as long as the process lives.
     */
    private static Playlist lastPlaylist;

    /**
     * Common prefix of the action and broadcast strings, for callers that build or filter them.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio198210_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);
        return intent;
    }

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio198210_PlaylistManager()
    {
        super("Audio198210_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because every broadcast method uses it and onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader holds the playlist being written, so it is only
     * marked cancelled when the status is not SAVING; the expander is cancelled either way.
     */
    @Override
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These checks read the persisted status, not a live instance, so they can see a value left by
     * an earlier request, for example EXPANDING if the process ended mid-expansion.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Runs on the worker thread; requests queue and run one after another, so status changes
     * within one request are never interleaved with another's.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the work starts so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Without the extra the limit is 24*60*60*1000 = 86,400,000 ms, one day;
                // createLoadIntent always passes 0 instead.
                final long maxAgeMsec = intent.getLongExtra(
                        EXTRA_MAX_AGE_MSEC, 24 * 60 * 60 * 1000);
                if ((fileName != null) && !"".equals(fileName))
                {
                    Playlist pl = loadPlaylist(fileName, maxAgeMsec);
                    // Cancellation is checked first, so a playlist loaded just before a cancel is
                    // not broadcast and not stored in lastPlaylist, though loadPlaylist has
                    // already passed it to AudioService and set FRESH, which this overwrites.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if (pl != null)
                        {
                            broadcastPlaylistLoaded(pl, fileName);
                        }
                        else
                        {
                            // With no cancel, the status carried here is whatever loadPlaylist
                            // left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                            // loader reported failure or cancellation.
                            Intent newIntent = new Intent();
                            newIntent.setAction(Audio198210_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(Audio198210_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            newIntent.putExtra(Audio198210_PlaylistManager.EXTRA_FILE_NAME,
                                    fileName);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                }
                else
                {
                    // A null or empty file name is reported without trying to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setPlaylist or broadcast on another thread cannot swap the
                // playlist halfway through expansion.
                final Playlist lastPlaylist = Audio198210_PlaylistManager.lastPlaylist;
                if (lastPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String plId = lastPlaylist.id;

                // Each id defaults to 0, which is not a valid resource id, so callers must pass
                // all four for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFileName = intent
                        .getStringExtra(EXTRA_FILE_NAME);
                // A null file name passes the empty-string test; if saving is requested,
                // savePlaylist then reports ERROR_SAVING with no file name.
                final boolean saveAfterExpanding = !"".equals(saveFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Cancelled before the expander was created: nothing from the resources is read,
                // and the outcome below reports it.
                if (!cancelled)
                {
                    if (lastPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before expanding so a cancel from onStartCommand
                            // or onDestroy can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    lastPlaylist.id, lastPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                // Copies the playlist's preferences so the rebuilt playlist keeps
                                // the same shuffle mode, preferred artist, album and genre, and
                                // owner.
                                expander.shuffleMode = lastPlaylist.shuffleMode;
                                expander.preferredAlbumArtist = lastPlaylist.preferredAlbumArtist;
                                expander.preferredAlbum = lastPlaylist.preferredAlbum;
                                expander.preferredGenre = lastPlaylist.preferredGenre;
                                expander.ownerClassName = lastPlaylist.ownerClassName;
                                expandedPlaylist = expander
                                        .expand(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // A null expander without a cancel means expansion never started. expandedPlaylist
                // is then still null and the result is reported as ERROR_EXPANDING.
                if (!cancelled && ((expander == null) || !expander.isCancelled()))
                {
                    if (expandedPlaylist != null)
                    {
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // then makes the expanded playlist the new lastPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding)
                        {
                            // Saving in the same request moves the status from EXPANDED through
                            // SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist lastPlaylist = Audio198210_PlaylistManager.lastPlaylist;
                final String saveFileName = intent
                        .getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(lastPlaylist, saveFileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Stores the playlist in lastPlaylist before sending, so a receiver that calls getPlaylist
     * gets the one just announced.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
    {
        if (playlist != null)
        {
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

            lastPlaylist = playlist;

            newIntent.putExtra(EXTRA_FILE_NAME, fileName);
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(newIntent);
        }
    }

    private void broadcastPlaylistSaved(String saveFileName)
    {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILE_NAME, saveFileName);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

            lastPlaylist = playlist;

            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(newIntent);
        }
    }

    /**
     * The current status is always attached so receivers can tell a cancel, a missing file or a
     * failed save apart; file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String plId)
    {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            newIntent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (plId != null)
        {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Returns the playlist only if it loaded and is fresh enough; otherwise it returns null and
     * leaves the reason in the status. Example: maxAgeMsec 86,400,000 and a timestamp two days
     * before now give age 172,800,000, over the limit, so STALE and null. A timestamp later than
     * now gives a negative age, also STALE unless maxAgeMsec is 0 or less.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMsec)
    {
        Playlist pl = null;
        // A new loader replaces the field on each load so a cancel targets the current one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age does not include the time spent
                // reading the file.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    if ((maxAgeMsec <= 0) || ((age >= 0)
                            && (age <= maxAgeMsec)))
                    {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Missing playlist or file name is reported at once; otherwise the playlist is wrapped in a
     * new loader, kept in the loader field, and written to the file, with SAVED or ERROR_SAVING
     * broadcast afterwards.
     */
    private void savePlaylist(final Playlist playlist, final String saveFileName)
    {
        if ((playlist == null) || (saveFileName == null)
                || "".equals(saveFileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try
            {
                if (loader != null)
                {
                    loader.save(this, saveFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveFileName);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFileName, null);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy; the cancel intent is still handed to super, queued, and later ignored
     * by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Setting the flag first means a loader or expander created after this point is
                // still treated as cancelled when its result is checked.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the in-memory and persisted status in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(STATUS_PREF, newStatus);
    }

    private void putStatus(String pref, PlaylistStatus newStatus)
    {
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(pref, newStatus.name());
                // commit writes synchronously, so the worker thread waits until the new status is
                // stored before going on.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values always come from name(),
     * so valueOf matches them.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                STATUS_PREFS_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_PREF))
        {
            String statusString = preferences.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Shares the last loaded or expanded playlist with other classes; setPlaylist lets a caller
     * supply the playlist that ACTION_EXPAND and ACTION_SAVE will use.
     */
    static Playlist getPlaylist()
    {
        return lastPlaylist;
    }

    static void setPlaylist(Playlist lastPlaylist)
    {
        Audio198210_PlaylistManager.lastPlaylist = lastPlaylist;
    }
}
