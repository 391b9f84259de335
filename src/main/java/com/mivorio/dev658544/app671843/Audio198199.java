/*
 * Shows a playlist in a RecyclerView and drives playback through a bound AudioService, while a
 * second bound AudioCacheService tracks downloads and cached files for the same tracks. The
 * playlist is either built straight from resource arrays or loaded and expanded by the
 * Audio198199_PlaylistManager service, which hands the result back through its static
 * current-playlist slot and reports by local broadcast. Service bindings and broadcast receivers
 * are set up in onStart and released in onStop, and each service connection adopts or seeds the
 * playlist and runs any pending auto-play. Row context menus let the user fetch track info into a
 * dialog, set a track as ringtone, notification or alarm sound after the needed permissions, share
 * it, or control its download and playback. Shuffle and repeat modes are saved in shared
 * preferences and pushed to both the activity's playlist and the service's playlist.
 */
package com.mivorio.dev658544.app671843;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own control-button clicks through onClick and row clicks and row context menus from
 * PlaylistAdapter, which refreshPlaylistAdapter creates with this activity as both listeners.
 */
public class Audio198199 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so one resolver is shared by every instance; it is consulted only by
     * isParentReachable with the tag "material".
     */
    private static MivorioActivity.ParentNavigation sParentResolver = new MivorioActivity.ParentNavigation();

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context-menu group ids: onContextItemSelected picks the action from an item's group id and
     * reads the playlist position back from its item id. onItemContextMenu adds only the track
     * info, ringtone, notification, alarm and share groups; the download and playback groups are
     * still handled when an item carries those ids.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    // file/ringtone setting request codes
    private static final int REQUEST_FILE_WRITE_TO_RINGTONE = 1;
    /**
     * These codes are also handed to ActivityCompat.requestPermissions and stored in
     * pendingRequestCode, so onRequestPermissionsResult can map a granted request back to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_FILE_WRITE_TO_NOTIFICATION = 2;
    private static final int REQUEST_FILE_WRITE_TO_ALARM = 3;

    // other activity request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog and removeDialog calls; onCreateDialog builds the dialog and
     * onPrepareDialog fills it or starts the metadata fetch each time it is shown.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before being widened to long. It
     * is sent as the playlist file's maximum age on a normal start and on restart after a SAVED
     * status; 0 is sent instead when the track info dialog is being restored.
     */
    private static final long PLAYLIST_STALE_MILLISECS = 24 * 60 * 60 * 1000; // a day

    /**
     * The app label's string resource id; -1 until onCreate fills it from AppColors.
     */
    int displayNameId = -1;

    /**
     * Holds the last swatch background; set only by onToolbarSwatchReady when bgColor is not -1.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text given to setTrackTitleText, even when the view could not be found. It
     * is saved in instance state and compared with the no_track string to decide whether a title
     * may be overwritten or cleared.
     */
    private String mStatusText;
    /**
     * -1 means no ringtone request is pending. This field and pendingTrackIndex are always set
     * and cleared together.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track waiting to be set as a sound. -1 means no request
     * is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Taken from the binder's serviceReference, which can yield null, so every use checks for
     * null. onDestroy clears it; onServiceDisconnected leaves it set.
     */
    private AudioService mService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean mServiceBound = false;
    /**
     * Set when bindService is called, so a second onStart or playTrack does not bind again before
     * the connection arrives. It stays true after connecting until onStop clears it together with
     * mServiceBound.
     */
    private boolean mServiceBinding = false;
    /**
     * These feature flags start true; each gates both the matching context-menu entry and its
     * handler in onContextItemSelected, and mShareInMenu decides whether the toolbar share action
     * is kept.
     */
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationSoundEnabled = true;
    private boolean mAlarmSoundEnabled = true;
    private boolean mShareEnabled = true;
    private boolean mShareInMenu = true;

    /**
     * Found in onCreate and used without null checks in most methods, so code that runs before
     * onCreate finishes must not reach it.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLinearLayoutManager;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;
    private TextView mTrackTextView;
    /**
     * Flipped on each blink tick; its value says what the next tick will do, so it may start
     * either way.
     */
    private boolean mTextBlinkOn = false;
    /**
     * Play and pause buttons are looked up lazily and cached; updatePlayPauseButtons keeps exactly
     * one of them visible.
     */
    private ImageButton mPlay;
    private ImageButton mPause;
    /**
     * Created each time the cache service connects, because an AsyncTask can execute only once;
     * onStop cancels it.
     */
    private PlaylistCacheTask mCacheTask;
    /**
     * True when the track resource arrays describe a playlist that needs expanding. Only then does
     * the activity load, expand and save the playlist file through the playlist manager.
     */
    private boolean mPlaylistExpandable;
    /**
     * The activity's working playlist. It may be swapped for the service's own instance when the
     * two are sameAs, so both then share one current index and player state.
     */
    private Playlist mPlaylist;
    private CacheBinding mCacheBinding;

    /**
     * Used to register and unregister all three receivers, so only broadcasts sent inside this
     * process reach them.
     */
    private LocalBroadcastManager mBroadcastManager;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Set on connection; mCacheBound is set as soon as the bind is requested, so this can be null
     * while mCacheBound is true, and every use checks it.
     */
    private AudioCacheService mCacheService;
    private boolean mCacheBound;

    /**
     * Created on the UI thread, so posting to it moves task callbacks and dialog changes onto the
     * UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int mRotation = -1;
    /**
     * One Toast is reused, so quickly repeated messages replace each other's text instead of
     * queueing.
     */
    private Toast mToast = null;
    /**
     * Both start as ARGB white with alpha 0xdf and are replaced by applyToolbarColor from onCreate
     * and from onToolbarSwatchReady.
     */
    private int mActiveColor = 0xdfffffff;
    private int mInactiveColor = 0xdfffffff;

    /**
     * Records that the refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu expands it once the item is created. It is saved across recreation.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable.
     */
    private boolean mNeedRefreshAction;
    private MenuItem mRefreshItem;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode mPlayerType = PlaybackMode.STREAM;
    /**
     * Auto-play requests are consumed by whichever of onServiceConnected or refreshPlaylistAdapter
     * first finds both a playlist and a service. A track index of zero or more wins over the
     * pending flag.
     */
    private boolean mAutoPlayPending;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra; -1 means no track was requested.
     */
    private int mAutoPlayTrack = -1;

    /**
     * True while the track info dialog is up. It is cleared by the dialog's OK and cancel handlers
     * and saved so the dialog is shown again after recreation.
     */
    boolean showingTrackInfo;
    private View mDialogView;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and restored
     * by fillTrackInfoFields.
     */
    int mDialogScrollY;
    /**
     * The trackInfo strings are what fillTrackInfoFields shows; they are saved in instance state
     * so a recreated dialog shows the same values without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog is pending. It is
     * parcelled into instance state so the fetch is restarted after recreation.
     */
    AudioItem mGettingTrackInfo;
    /**
     * The running metadata loader; onDestroy and the progress dialog's cancel listener cancel it.
     */
    MetadataLoadTask mTrackInfoTask;
    /**
     * Volatile so a write on one thread is visible to a read on another. It is compared by
     * isDifferentFromLastBad and saved under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Set when a configuration change retains state and reset in onPause.
     */
    private boolean mConfigChanging;

    /**
     * Connection to the playback service: it refreshes the player UI, reconciles the activity's
     * playlist with the service's, then runs any pending auto-play.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            mService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            mServiceBound = true;
            // The UI is refreshed before the playlist is reconciled, so it reflects whatever the
            // service was already playing.
            updatePlayerUi();
            if (mService != null && isPlayingCurrentPlaylist()
                    && mService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that is sameAs ours, the service's
            // instance is adopted so index and state stay shared. If it holds none or an empty
            // one, ours is handed to it. A different non-empty playlist is left alone on both
            // sides.
            if (mPlaylist != null && mService != null) {
                Playlist audioServicePlaylist = mService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (mPlaylist.sameAs(audioServicePlaylist)) {
                        mPlaylist = audioServicePlaylist;
                        mService.startPosition = 0;
                        mService.setForceStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    mService.setPlaylist(mPlaylist);
                    mService.startPosition = 0;
                    mService.setForceStart(false);
                }
                // Auto-play runs only inside this playlist branch, so it waits until both
                // mPlaylist and mService exist. A request arriving earlier is picked up by
                // refreshPlaylistAdapter.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                } else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }
            // Mode indicators are refreshed on every connection, because getShuffleMode and
            // getRepeatMode can fall back to the service's values.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mService keeps its reference, so playTrack sees an unbound
            // service and binds again.
            mServiceBound = false;
        }
    };

    /**
     * Connection to the cache service: it selects the shared cache file, merges this playlist's
     * own cache file, then starts the background reconciliation, which needs mCacheService set.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            mCacheBound = true;
            mCacheService.selectFile("audio_cache.dat");
            mCacheService.loadAndMerge("Audio198199_cache.dat");

            // A fresh task is built each time because an AsyncTask cannot run twice; the task
            // reads the activity's fields through the activity reference.
            mCacheTask = new PlaylistCacheTask();
            mCacheTask.activity = Audio198199.this;
            mCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            // On disconnect the service reference is kept but mCacheBound is cleared, so onStart
            // binds again.
            mCacheBinding = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (mCurrentTimeTextView == null) {
                return;
            }
            if (mTextBlinkOn) {
                mCurrentTimeTextView.setVisibility(View.VISIBLE);
            } else {
                mCurrentTimeTextView.setVisibility(View.INVISIBLE);
            }
            mTextBlinkOn = !mTextBlinkOn;
        }
    });

    /**
     * Reschedules itself on the seek bar every 1000 ms while the service is playing and stops once
     * it is not. A missing service or seek bar ends the chain.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mService == null) {
                return;
            }
            if (mSeekBar == null) {
                return;
            }

            int position = mService.getPosition();
            // A position of -1 from the service shows "0:00". setProgress(-1) is clamped to the
            // bar's minimum by ProgressBar.
            if (position != -1) {
                mSeekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                mSeekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (mService.isPlaying()) {
                // Posting on the seek bar keeps the callback on the UI thread; onStop nulls
                // mSeekBar, so a pending tick then returns at the null check.
                mSeekBar.postDelayed(mProgressUpdater, 1000L);
            }
        }
    };

    /**
     * Asks the playlist manager service to expand the playlist from the track resource arrays. The
     * result arrives as the PLAYLIST_EXPANDED broadcast and is taken from
     * Audio198199_PlaylistManager.getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio198199_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio198199/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The empty playlist, with its name, owner and current modes, is placed in the manager's
        // static slot before startService, so it is in place when the EXPAND request is handled.
        Audio198199_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio198199_track_files);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio198199_track_titles);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio198199_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio198199_track_types);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198199_playlist.json");
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or defers it until the menu exists; hideRefreshAction ends
        // it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        showRefreshAction();
    }

    // keeps the service's current track selected in the new playlist and hands it to the service
    private void assignPlaylistIndex(Playlist playlist) {
        if (mService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = mService.getPlaylist();
        // With no service playlist, the new playlist is handed over as is, with no index or player
        // state copied.
        if (servicePlaylist != null) {
            Playlist.beginSync();
            // If the service's playlist is a different list from the new one (not sameAs), the
            // method returns without handing anything over.
            if (!servicePlaylist.isIdentical(mPlaylist)) {
                if (!servicePlaylist.sameAs(playlist)) {
                    return;
                }
                // Example: the service's playlist says index 3, but the item there is not the
                // service's current item. The current item is then looked up in the new playlist,
                // first by item and then by uri, and is found at 5, so 5 becomes current. Without
                // a current item the index is -1 and is not applied.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), mService.getCurrentItem())) {
                    AudioItem current = mService.getCurrentItem();
                    if (current != null) {
                        index = playlist.indexOf(current);
                        if (index == -1) {
                            index = playlist.indexOf(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // Carries the service's player state over, so rows for the new playlist show playing
            // or paused correctly.
            playlist.playerState = mService.getPlayerState();
        }
        // startPosition is zeroed after every hand-over, as in the other places that call
        // setPlaylist.
        mService.setPlaylist(playlist);
        mService.startPosition = 0;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * the file in the cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return mCacheService != null && fileName != null && fileName.length() > 0
                && new File(mCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Builds the share text from an item's metadata and wraps it in the listening_to format
     * string. With no item, or with neither title nor uri, the format gets an empty argument.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String titleText = "";
                // Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)"; with an
                // album "B" as well, "Song (A, B, 1999)"; with only a title, just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += title + " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum) {
                            titleText += ", ";
                            titleText += album;
                        }
                        if (hasYear) {
                            titleText += ", ";
                            titleText += year;
                        }
                    } else if (hasAlbum) {
                        titleText += album;
                        if (hasYear) {
                            titleText += ", ";
                            titleText += year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                } else {
                    titleText = title;
                }

                String uriText = "";
                // The uri is appended after a space only when the item says it shows its uri, and
                // only on this titled path; untitled items fall back to the bare uri below.
                if (audioItem.showsUri()) {
                    if (titleText.length() > 0) {
                        uriText += " ";
                    }
                    uriText += audioItem.uri;
                }

                trackText = titleText + uriText;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText += audioItem.uri;
                }
            }
        }

        // The result always passes through the listening_to format, so it carries that string's
        // fixed text around the track text.
        trackText = getString(R.string.listening_to, trackText);
        return trackText;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio198199_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with the tag "material".
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Preferences file that holds the saved shuffle mode under PLAYLIST_MODE and the repeat mode
     * under REPEAT_MODE. It is distinct from the activity-private getPreferences file used for
     * list scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev658544.app671843.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins; loadSavedRepeatMode supplies OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks run only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mService != null) {
                repeatMode = mService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: saved preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mService != null) {
                shuffleMode = mService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument; back
     * or touching outside reaches only the cancel listener.
     */
    private AlertDialog buildConfirmDialog(String message,
                                           DialogInterface.OnClickListener listener,
                                           DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
    }

    /**
     * Null or empty text is ignored, so callers can pass a null message to change a mode silently.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (mToast != null) {
            mToast.setText(text);
            mToast.show();
        }
    }

    /**
     * Stops the timer and forces the time text visible, so pausing a blink mid-cycle never leaves
     * the time hidden.
     */
    private void stopBlinking() {
        if (mBlinker == null) {
            return;
        }
        if (mCurrentTimeTextView == null) {
            return;
        }

        mBlinker.stop();
        mCurrentTimeTextView.setVisibility(View.VISIBLE);
    }

    private void startBlinking() {
        if (mBlinker == null) {
            return;
        }
        mBlinker.start();
    }

    /**
     * Shows the modes getShuffleMode and getRepeatMode resolve, so a saved preference wins over
     * the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The main gate for UI updates: controls, progress and service broadcasts act only while the
     * service's playlist is sameAs this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mService != null
                && mPlaylist != null
                && mPlaylist.sameAs(mService.getPlaylist());
    }

    /**
     * Re-finds the seek bar each time, because onStop nulls it. When the service is missing or
     * playing another playlist, the controls are reset to an idle "no track" state and the rows
     * are redrawn.
     */
    private void updatePlayerUi() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar == null) {
            return;
        }

        if (mService == null || !isPlayingCurrentPlaylist()) {
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        mSeekBar.setEnabled(true);

        // Without a loaded track only the progress is reset; the bar stays enabled and no progress
        // tick is scheduled.
        if (mService.hasTrack()) {
            mSeekBar.setMax(mService.getDuration());

            // The title is replaced only when no text view is cached yet, nothing has been shown,
            // or "no track" is showing. playTrack nulls mTrackTextView to force this path.
            if (mTrackTextView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(mService.getTrackTitle());
            }

            String currentTimeText;
            int currentPosition = mService.getPosition();
            if (currentPosition != -1) {
                mSeekBar.setProgress(currentPosition);
                currentTimeText = TimeFormat.format(currentPosition);
            } else {
                mSeekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);

            int duration = mService.getDuration();
            // A duration of -1 shows "0:00".
            setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
            // Starts the once-a-second progress tick only while playing; the Playing broadcast
            // calls this method again to restart it after a pause.
            if (mService.isPlaying()) {
                mSeekBar.postDelayed(mProgressUpdater, 1000L);
            }
        } else {
            mSeekBar.setProgress(0);
        }

        // A new listener is installed on every call. It seeks only while this playlist is the
        // service's, but always updates the time label under the user's finger.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        mService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(mService.isPlaying());
    }

    /**
     * A true argument counts only if the service is playing this playlist; one button is visible
     * and the other gone, so the two swap places.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (mPlay == null) {
            mPlay = (ImageButton) findViewById(R.id.play);
        }
        if (mPlay != null) {
            if (playing) {
                mPlay.setVisibility(View.GONE);
            } else {
                mPlay.setVisibility(View.VISIBLE);
            }
        }

        if (mPause == null) {
            mPause = (ImageButton) findViewById(R.id.pause);
        }
        if (mPause != null) {
            if (playing) {
                mPause.setVisibility(View.VISIBLE);
            } else {
                mPause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts mPlaylist in the manager's static slot and then sends SAVE with the playlist file name,
     * so the manager saves the current in-memory playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.action.SAVE",
                null, this, Audio198199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198199_playlist.json");
        Audio198199_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Marks the index current, checks it against the adapter, hands the playlist to the service
     * and sends PLAY with that index. Without an adapter item or a service it returns after only
     * changing the current index.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null;
        if (audioItem == null) {
            return;
        }

        if (mService == null) {
            return;
        }

        // The playlist is handed over before the PLAY intent, so the index in the intent refers to
        // this playlist.
        mService.setPlaylist(mPlaylist);
        mService.startPosition = 0;
        mService.setForceStart(false);
        Intent i = new Intent(mService.getPlayAction(), null, this,
                mService.getClass());
        i.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", index);
        startService(i);

        mTrackTextView = null;  // must do this or display doesn't get refreshed right
        // When unbound, the same PLAY intent is used to bind; onServiceConnected then refreshes
        // the UI, so the refresh here is skipped.
        if (!mServiceBound) {
            mServiceBinding = true;
            bindService(i, mConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlayerUi();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another list's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The STATE extra must be a PlayerState name; a missing or unknown name makes valueOf
            // throw.
            if ("com.mivorio.dev658544.app671843.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button early and resets progress to 0:00 while the
                    // new track loads.
                    case Preparing:
                        if (mService != null) {
                            setTrackTitleText(mService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and clears the title to an empty string, unless "no
                    // track" is already showing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the progress tick and
                    // sets the seek bar's maximum to the track duration.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused leaves the progress where it is and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and label directly; a missing extra means position 0.
            if ("com.mivorio.dev658544.app671843.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev658544.app671843.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            // Empty text becomes "no track". If the player is stopped and the title already shows
            // something other than "no track", the title is cleared instead, so a stopped player
            // does not show a track name.
            if ("com.mivorio.dev658544.app671843.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (mService != null && mService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitleText(trackText);
                return;
            }
            if ("com.mivorio.dev658544.app671843.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Errors replace the track title text; a missing message changes nothing.
            if ("com.mivorio.dev658544.app671843.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev658544.app671843.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ringtone setting needs mounted external storage; see setRingtone.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) there is no write-settings permission, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The trackIndex argument carries the playlist position picked in the context menu. It is
     * stored in pendingTrackIndex and later passed to setRingtone as
     * the track index. The sound type itself is encoded by requestCode, one of the
     * REQUEST_FILE_WRITE_TO_* values.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored first because the rationale dialog and the permission result arrive later, and
        // both read the pending values to know what to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the user is asked, either after a rationale dialog or
        // directly. The result comes back in onRequestPermissionsResult with the request code as
        // the sound type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than the parameter; both hold the
                                // same value while the dialog is open.
                                ActivityCompat.requestPermissions(Audio198199.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // explain to the user that they need to grant permission to save to external storage in order to set as a ringtone
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                buildConfirmDialog(prompt, dialogClickListener, cancelListener).show();
            } else {
                // Asked directly, the request code stays the REQUEST_FILE_WRITE_TO_* value, so the
                // permission callback can map it to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permissions already granted
            switch (requestCode) {
                // Permission already held: the sound is set at once and the pending request is
                // cleared, because no callback will follow.
                case REQUEST_FILE_WRITE_TO_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_FILE_WRITE_TO_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_FILE_WRITE_TO_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request, then explains and on OK opens the system page for this package's
     * write-settings permission. The result arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings page is opened for the package
                        // "com.mivorio.dev658544.app671843".
                        intent.setData(Uri.parse("package:com.mivorio.dev658544.app671843"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // explain to the user that they need to grant permission
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        buildConfirmDialog(prompt, dialogClickListener, cancelListener).show();
    }

    // callback from requesting write_settings permission
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the settings page closes, a still-pending request re-enters
        // setRingtoneWithPermission, so the storage permission is checked next. If writing is
        // still not allowed, the request is dropped. super runs for every request code.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a request already cleared by a dialog
                // cancel is not resumed.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // requesting write external storage permission returns here
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Only the first grant result is checked, since each request asks for a single permission.
        switch (requestCode) {
            // Each case maps its request code to a RingtoneManager type and uses the stored track
            // index. A denial or an empty result array sets nothing, and the pending request is
            // still cleared below.
            case REQUEST_FILE_WRITE_TO_RINGTONE: {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_FILE_WRITE_TO_NOTIFICATION: {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_FILE_WRITE_TO_ALARM: {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // An unrelated permission result goes to super, but still falls through to clear a
                // pending ringtone request.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // clear the pending request, whatever case block we were in
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Gives the user-visible label used in "unable to set" messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid track, a non-live source, and
     * telephony for the ringtone type. Each failure shows a long toast and stops. The item,
     * playlist folder and type then go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (mPlaylist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem audioItem = mPlaylist.isValidIndex(trackIndex)
                ? mPlaylist.getItem(trackIndex)
                : null;
        if (audioItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // A live stream has no file to copy, so it cannot become a sound.
        if (audioItem.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // hasTelephony counts a missing TelephonyManager as telephony, so only a device reporting
        // PHONE_TYPE_NONE is refused here.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
        intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looks the seek bar up if onStop cleared it, then zeroes progress and the time label.
     */
    private void resetSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The three text setters look their view up lazily and cache it; a missing view makes the call
     * a no-op apart from what is cached.
     */
    private void setCurrentTimeText(String text) {
        if (mCurrentTimeTextView == null) {
            mCurrentTimeTextView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (mTotalTimeTextView == null) {
            mTotalTimeTextView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeTextView != null) {
            mTotalTimeTextView.setText(text);
        }
    }

    /**
     * mStatusText is updated even when the view is missing, so later "no track" comparisons and
     * saved state still see the text.
     */
    private void setTrackTitleText(String text) {
        mStatusText = text;
        if (mTrackTextView == null) {
            mTrackTextView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTextView != null) {
            mTrackTextView.setText(text);
        }
    }

    /**
     * Missing preference falls back to SEQUENTIAL; a stored name that is not a ShuffleMode makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Applies the mode to mPlaylist and to the service's playlist, updates the indicator, saves
     * the mode and toasts the message. Only SHUFFLE reorders a list here; SEQUENTIAL just sets the
     * field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (mService != null) {
            playlist = mService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (mPlaylist != null) {
                    // The service's playlist is reshuffled only when its order does not already
                    // match mPlaylist, so a shared or already matching list is not shuffled twice.
                    if (!playlist.matchesOrder(mPlaylist)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is in place before getShuffleMode
                // reads it again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it with the inactive color;
     * SHUFFLE keeps the current icon and tints it active. SRC_IN colors only the icon's own
     * pixels.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = mInactiveColor;
                break;
            case SHUFFLE:
                color = mActiveColor;
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Missing preference falls back to OFF; a stored name that is not a RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The service's mode is set before the playlist's field, then the indicator, preference and
     * toast follow the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF gets the plain repeat icon in the inactive color, ONE_TRACK gets the repeat-one icon,
     * and ALL_TRACKS the plain icon; both repeat modes end tinted with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = mInactiveColor;
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = mActiveColor;
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                color = mActiveColor;
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * -1 means "take the color from the toolbar theme"; a toolbar theme of 0 keeps the previous
     * active color. Since -1 is also the int for opaque white 0xFFFFFFFF, a white text color takes
     * the theme path.
     */
    private void applyToolbarColor(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeAttributes.resolveResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttributes.getStyleColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
                mActiveColor = activeColor;
            }
        } else {
            mActiveColor = activeColor;
        }
        // The inactive color starts equal to the active one and is then derived from the themed
        // context's inactive color when a toolbar theme exists.
        mInactiveColor = mActiveColor;
        int toolbarTheme = ThemeAttributes.resolveResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mInactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarTheme), mActiveColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(mActiveColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(mActiveColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators get the inactive tint here; updateModeIndicators later switches an active
        // mode to the active color.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(mActiveColor);
        }
    }

    /**
     * Builds a row's menu. Each item's id is the row position, so onContextItemSelected can read
     * the position back. Positions outside the playlist get no menu entries.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu,
                                          int position) {
        if (mPlaylist == null) {
            return;
        }
        if (!mPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = mPlaylist.getItem(position);
        // A row whose item is null gets the generic header and no track info entry; the other
        // entries follow their flags.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(
                    GROUP_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as its flag; notification and alarm entries
        // need only their flags.
        if (mRingtoneEnabled && hasTelephony()) {
            menu.add(
                    GROUP_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (mNotificationSoundEnabled) {
            menu.add(
                    GROUP_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (mAlarmSoundEnabled) {
            menu.add(
                    GROUP_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (mShareEnabled) {
            menu.add(
                    GROUP_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * A null TelephonyManager is treated as having telephony; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches on the item's group id and reads the playlist position from its item id; an item
     * id of -1 belongs to another menu and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only records the item and shows the progress dialog; onPrepareDialog then starts the
        // metadata fetch for mGettingTrackInfo.
        if (groupId == GROUP_TRACK_INFO) {
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(position);
                if (audioItem != null) {
                    mGettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case GROUP_RINGTONE:
                if (mRingtoneEnabled) {
                    // The write-settings permission is checked first; its settings page leads back
                    // to setRingtoneWithPermission, which then checks the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_FILE_WRITE_TO_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_FILE_WRITE_TO_RINGTONE, position);
                    }
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (mNotificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_FILE_WRITE_TO_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_FILE_WRITE_TO_NOTIFICATION, position);
                    }
                }
                break;

            case GROUP_ALARM_SOUND:
                if (mAlarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_FILE_WRITE_TO_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_FILE_WRITE_TO_ALARM, position);
                    }
                }
                break;

            // Shares the row's built text as plain text through ACTION_SEND; a missing item or
            // playlist shows a toast and starts nothing.
            case GROUP_SHARE:
                if (mShareEnabled) {
                    Intent intent = null;
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            String trackText = buildTrackText(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                        AppColors.getDisplayName(this, displayNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Starts a download that plays on completion. The PLAY intent for AudioService carries
            // the index, playlist id, manager action prefix, title and a PendingIntent that
            // reloads the playlist file. It reaches the cache service either by a direct call when
            // bound or in a DOWNLOAD intent.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        int playRequestCode = IdGenerator.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.mivorio.dev658544.app671843.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
                        if (mPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_ID", mPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio198199_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev658544.app671843.extra.TITLE", title);
                        }

                        // The reload PendingIntent also gets its own IdGenerator code, for the
                        // same reason given below for the play intent.
                        Intent loadPlaylistIntent = Audio198199_PlaylistManager.createLoadIntent(this, "Audio198199_playlist.json");
                        playIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                        // The system treats PendingIntents that differ only in extras as the same
                        // one. Without an update flag, a reused request code would hand back an
                        // existing PendingIntent carrying an older track index and title, so each
                        // gets a fresh code from IdGenerator.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent != null) {
                            if (mCacheService != null) {
                                mCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev658544.app671843.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same eligibility as download-and-play, but with no play intent; the started-service
            // path sends AUTOPLAY false.
            case GROUP_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (mCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev658544.app671843.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            mCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // started-service path.
            case GROUP_CANCEL_DOWNLOAD:
                if (mPlaylist != null && mCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        mCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_PLAY:
            case GROUP_RESUME:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is current in this playlist while the
            // service is playing it; other rows do nothing.
            case GROUP_PAUSE:
                if (mService != null && mPlaylist != null
                        && mPlaylist.sameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                    mService.startPosition = 0;
                    mService.setForceStart(false);
                    startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                }
                break;

            case GROUP_STOP:
                if (mService != null && mPlaylist != null
                        && mPlaylist.sameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                    mService.startPosition = 0;
                    mService.setForceStart(false);
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
                break;

            // On the current row of the playing list this seeks to 0 and resets the saved
            // progress. On another row it only resets the saved progress, which needs the cache
            // service. Rows are redrawn only if something changed.
            case GROUP_RESTART:
                if (mService != null && mPlaylist != null) {
                    boolean updated = false;
                    if (mPlaylist.sameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                        mService.startPosition = 0;
                        mService.setForceStart(false);
                        mService.seekTo(0);
                        if (mCacheService != null) {
                            mCacheService.setItemProgress(mPlaylist.getKey(position), 0);
                        }
                        updated = true;
                    } else if (mCacheService != null) {
                        mCacheService.setItemProgress(mPlaylist.getKey(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case GROUP_DELETE:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (mCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev658544.app671843.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            mCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true even when its guards skipped the action.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background color, and the controls keep their background.
        if (bgColor != -1) {
            // The background color is kept and applied to the music controls bar.
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is applied in every case, with -1 again meaning the theme color.
        applyToolbarColor(textColor);
    }

    /**
     * Sets up the views and the playlist: inflates the control bar, wires the buttons, restores
     * track-info and refresh state, reads any auto-play request, then either asks the manager to
     * load the playlist file or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio198199_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout declares instead of giving it a new one.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (mPlay == null) {
            mPlay = (ImageButton) findViewById(R.id.play);
        }
        if (mPlay != null) {
            mPlay.setOnClickListener(this);
        }

        if (mPause == null) {
            mPause = (ImageButton) findViewById(R.id.pause);
        }
        if (mPause != null) {
            mPause.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // use a linear layout manager
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on adapter contents, so item changes do not trigger a
        // full relayout.
        mRecyclerView.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Kept once set; used as the app name fallback in share text.
        if (displayNameId == -1) {
            displayNameId = AppColors.getDisplayNameId(this);
        }

        // True when the info dialog was showing or a fetch was in flight, which makes the playlist
        // load below use a maximum age of 0 instead of a day.
        boolean hadTrackInfo;
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            // The key "LastBad7Html" is also used by onSaveInstanceState; both must stay
            // identical.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                hadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mDialogScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // Puts the saved status back into the title view at once, before the service connects.
            if (mStatusText != null) {
                setTrackTitleText(mStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hadTrackInfo = false;
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            mAutoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on each create; only mAutoPlayTrack can request auto-play from the intent.
        mAutoPlayPending = false;

        // If the manager is not already loading, an expandable playlist is loaded from its file,
        // while a fixed one is built from the resource arrays and shown at once. If it is loading,
        // the PLAYLIST_LOADED broadcast will deliver the playlist.
        if (!Audio198199_PlaylistManager.isLoading(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this,
                    R.array.Audio198199_track_types,
                    R.array.Audio198199_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                loadPlaylistFile(!showingTrackInfo && !hadTrackInfo ? PLAYLIST_STALE_MILLISECS : 0L);
            } else {
                // go with hard-coded list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built with the same name, modes and owner as in expandPlaylist, but with its
                // resource source set, so it needs no manager round trip.
                expander.name = "Audio198199/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.setSource(this,
                        R.array.Audio198199_track_files,
                        R.array.Audio198199_track_titles,
                        R.array.Audio198199_track_descriptions,
                        R.array.Audio198199_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                mPlaylist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Fresh start during a load: the flags are recomputed because there is no saved state;
            // after recreation the saved values are kept.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this,
                        R.array.Audio198199_track_types,
                        R.array.Audio198199_track_files);
            }
            // If an expansion is already under way, the refresh progress is shown now or deferred
            // until the menu exists.
            if (Audio198199_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the theme's toolbar color until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * The share action is pinned to the toolbar when mShareInMenu is set and removed otherwise.
     * The refresh item is kept only for expandable playlists and is expanded at once if progress
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar and overflow choices; anything not marked handled falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list returns there after the expanded
                // playlist is shown.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices are handled only when a playlist exists; otherwise super gets the
            // item.
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // share current song or selected song of the playlist
                String trackText = "";
                // The playing track is preferred: its title unless it equals "no track", plus the
                // uri when the item shows one. Without a service track the playlist's current item
                // is used, and an empty result falls back to the app's display name.
                if (mService != null && mService.hasTrack()) {
                    String trackTitle = mService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = mService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    trackText = buildTrackText(mPlaylist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                            AppColors.getDisplayName(this, displayNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;

            // Shuffle choices apply the mode but report unhandled, so super also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();
    }

    /**
     * Saves the scroll position and player state on every pause; refreshPlaylistAdapter restores
     * the scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        mConfigChanging = false;
    }

    /**
     * Cancels an in-flight metadata fetch and drops the service reference; the unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;
        super.onDestroy();
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done,
     * then draws the controls in their idle state until the playback service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlaybackMode(this);

        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent i = new Intent("com.mivorio.dev658544.app671843.audio.action.START", null, this,
                    AudioService.class);
            // Binding uses the START action with player type 0; playback itself is requested later
            // by PLAY intents.
            i.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
            bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            // Marked bound when the bind is requested, so a repeated onStart does not bind twice;
            // mCacheService stays null until the connection arrives.
            mCacheBound = true;
            bindService(new Intent("com.mivorio.dev658544.app671843.AudioCache.action.START", null, this,
                    AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // subscribe to audio service broadcasts
        if (mAudioServiceReceiver == null) {
            // The audio receiver covers state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        // subscribe to set ringtone service broadcasts
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app671843.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        // subscribe to playlist manager service broadcasts
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        // Runs before either service has connected, so it usually shows the idle state;
        // onServiceConnected refreshes again.
        updatePlayerUi();
    }

    /**
     * The info dialog keeps its inflated view in mDialogView for fillTrackInfoFields, and both OK
     * and cancel clear showingTrackInfo. The progress dialog's cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                mDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancel only acts when a task exists; otherwise the progress dialog
                            // is dismissed without removing it.
                            if (mTrackInfoTask != null) {
                                mTrackInfoTask.cancel(true);
                                mTrackInfoTask = null;
                                mGettingTrackInfo = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    break;
                }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog it fills the fields; for the progress
     * dialog it starts the fetch that matches the item: stream metadata, asset info or local file
     * metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            fillTrackInfoFields();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = mGettingTrackInfo;
            if (item != null) {
                // Live streams: a stream whose uri is the one stored in lastBadUrl is not
                // queried again, and its dialog opens with empty stream info.
                if (item.source.isLive()) {
                    // stream
                    if (isDifferentFromLastBad(item.uri)) {
                        // Only a uri different from lastBadUrl gets a new metadata request.
                        mGettingTrackInfo = item;
                        // A failed load records the uri, so the next request for the same
                        // stream skips the metadata task.
                        MetadataLoader task = new MetadataLoader(new Audio198199$16(this, item));
                        mTrackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    mHandler.post(new Audio198199$18(this, item));
                    return;
                }

                // Non-stream items always start a new fetch, with a shared callback for asset and
                // local loaders.
                mGettingTrackInfo = item;
                DialogCallbacks listener = new Audio198199$17(this, item);
                if (item.isAsset()) {
                    AssetInfoLoader task = new AssetInfoLoader(listener);
                    mTrackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = mPlaylist.folder;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException for a missing asset or one stored
                        // compressed; the catch below handles both.
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        mTrackInfoTask = null;
                        mGettingTrackInfo = null;
                        if (mHandler != null) {
                            mHandler.post(new Audio198199$18(this, item));
                        }
                    }
                    return;
                }
                LocalMetadataTask task = new LocalMetadataTask(listener);
                mTrackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // No item to fetch: the removal is posted so it happens after showDialog finishes
            // showing the dialog.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Called with fetched stream metadata: clears the fetch state at once, then on the UI thread
     * closes the progress dialog, fills the fields, resets the scroll and shows the info dialog,
     * whose onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final AudioMetadata info) {
        mTrackInfoTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, info);
                    clearTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Metadata that is null or the shared AudioMetadata.empty() instance gives just the item title
     * and no stream section. Artist, album and year are always cleared, and the description comes
     * from the item.
     */
    private void fillStreamTrackInfo(AudioItem item, AudioMetadata info) {
        String shoutcast;
        if (info != null && info != AudioMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            // With a stream title, the title becomes the item title, a blank line, then the stream
            // title.
            trackInfoTitle = info.getTitle().length() > 0
                    ? item.title + eol + eol + info.getTitle()
                    : item.title;
            // Status reads online for any non-zero status, followed on separate lines by current
            // and unique listeners, peak, maximum and bitrate.
            shoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + eol
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + eol
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + eol
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + eol
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null url counts as not different, so it never gets a metadata request. Example: lastBadUrl
     * "x" with url "x" gives false, and url "y" gives true.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /** Fills the track info dialog's views from the saved fields while it is being shown. */
    void fillTrackInfoFields() {
        // Filled only while showingTrackInfo is set. Each section is hidden when its value is
        // null or empty.
        if (!showingTrackInfo || mDialogView == null) {
            return;
        }
        TextView titleText = (TextView) mDialogView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
        }

        View artistTitle = mDialogView.findViewById(R.id.artist_heading);
        View artistLine = mDialogView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) mDialogView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistTitle != null) {
                artistTitle.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistTitle != null) {
                artistTitle.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        View albumTitle = mDialogView.findViewById(R.id.album_heading);
        View albumLine = mDialogView.findViewById(R.id.album_line);
        TextView albumText = (TextView) mDialogView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumTitle != null) {
                albumTitle.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumTitle != null) {
                albumTitle.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }

        View yearTitle = mDialogView.findViewById(R.id.year_heading);
        View yearLine = mDialogView.findViewById(R.id.year_line);
        TextView yearText = (TextView) mDialogView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearTitle != null) {
                yearTitle.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearTitle != null) {
                yearTitle.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }

        View shoutcastTitle = mDialogView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = mDialogView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) mDialogView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastTitle != null) {
                shoutcastTitle.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastTitle != null) {
                shoutcastTitle.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }

        View contentTitle = mDialogView.findViewById(R.id.description_heading);
        View contentLine = mDialogView.findViewById(R.id.description_line);
        TextView contentText = (TextView) mDialogView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (contentTitle != null) {
                contentTitle.setVisibility(View.VISIBLE);
            }
            if (contentLine != null) {
                contentLine.setVisibility(View.VISIBLE);
            }
            if (contentText != null) {
                contentText.setText(trackInfoDescription);
                contentText.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the dialog lays out, restoring the offset
                // saved across recreation; it applies only when a description is shown.
                final ScrollView scrollView = (ScrollView) mDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, mDialogScrollY);
                        }
                    });
                }
            }
        } else {
            if (contentTitle != null) {
                contentTitle.setVisibility(View.GONE);
            }
            if (contentLine != null) {
                contentLine.setVisibility(View.GONE);
            }
            if (contentText != null) {
                contentText.setVisibility(View.GONE);
            }
        }
    }

    /** The track info fetch has ended: nothing is pending any more. */
    void resetTrackInfo() {
        mTrackInfoTask = null;
        mGettingTrackInfo = null;
    }

    /**
     * Only the scroll offset is reset, so a newly shown dialog opens at the top.
     */
    void clearTrackInfoViews() {
        mDialogScrollY = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, re-syncs with the manager on return: an EXPANDED status starts a
     * new expansion, and a SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistExpandable) {
            AdHelper.restart();
            PlaylistStatus status = Audio198199_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_STALE_MILLISECS);
            }
        }
    }

    /**
     * Saves the track-info state, refresh flags and status text under the keys onCreate reads
     * back. The dialog's scroll offset is read live from the view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only when one is in flight; onCreate treats its presence as
        // "info dialog wanted".
        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && mDialogView != null) {
            View scrollView = mDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mDialogScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mDialogScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the first fully visible row to the activity's private preferences, plus the playlist's
     * player state and current index; restoreListScroll reads back only the row.
     */
    private void saveListState() {
        if (mLinearLayoutManager == null) {
            return;
        }
        int scrollPosition = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
        if (scrollPosition == RecyclerView.NO_POSITION) {
            scrollPosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollPosition);
                if (mPlaylist != null) {
                    editor.putString("playerState", mPlaylist.playerState.name());
                    editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (mLinearLayoutManager != null) {
                mLinearLayoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache task,
     * releases both bindings and all receivers, and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mPlaylistExpandable && !Audio198199_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }
        // Both flags are cleared so the next onStart binds again. A bind still waiting for its
        // connection is released too.
        if (mServiceBound || mServiceBinding) {
            // Unbinds even when a bind is still waiting for its connection, since bindService was
            // already called.
            unbindService(mConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }
        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // The cached views are dropped so the next updatePlayerUi and setTrackTitleText look them
        // up again.
        mTrackTextView = null;
        mSeekBar = null;
        hideRefreshAction();
        // Ends a paused player's blink; the connection on the next start blinks again.
        stopBlinking();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause resets
        // it.
        mConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands over the playlist and plays its current index. Prev and
     * next go to the service only while it plays this playlist; otherwise they just move the
     * selection locally. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (mService != null) {
                    // Without a playlist the service is given null and asked to play index 0.
                    mService.setPlaylist(mPlaylist);
                    mService.startPosition = 0;
                    Intent i = new Intent(mService.getPlayAction(), null, this,
                            mService.getClass());
                    i.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (mService != null) {
                    startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                }
                break;
            case R.id.stop:
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
                break;
            case R.id.prev:
                // When another playlist or nothing is playing, the current index moves and the
                // rows are redrawn, but playback does not start.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(mService.getPrevAction(), null, this, mService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.playPrevious();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(mService.getNextAction(), null, this, mService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // playing via a row of the playlist adapter
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager to load the playlist file with the given maximum age. PLAYLIST_LOADED
     * delivers the playlist, and PLAYLIST_NOT_LOADED makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylistFile(long staleMillisecs) {
        Intent intent = new Intent("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.action.LOAD",
                null, this, Audio198199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198199_playlist.json");
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillisecs);
        startService(intent);
    }

    /**
     * With a refresh item, its action view is expanded at once and nothing is deferred; without
     * one, the flag asks onCreateOptionsMenu to expand it later.
     */
    private void showRefreshAction() {
        MenuItem item = mRefreshItem;
        boolean autoStart = true;
        if (item != null) {
            autoStart = false;
            MenuItemCompat.expandActionView(item);
        }
        mStartProgressWhenReady = autoStart;
    }

    /**
     * Collapses the refresh item if present and cancels any deferred expansion.
     */
    private void hideRefreshAction() {
        MenuItem item = mRefreshItem;
        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }
        mStartProgressWhenReady = false;
    }

    /**
     * Checks the radio items that match the current modes; any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleOption != null) {
            SubMenu sub = shuffleOption.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
        if (repeatOption != null) {
            SubMenu sub = repeatOption.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = sub.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. It reconciles each
     * playlist item's cache entry with the files on disk and the player state, and returns whether
     * any row needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio198199 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean refreshView = false;
            // Nothing is done until both the playlist and the cache service are present; the
            // result is then false.
            if (activity.mPlaylist != null && activity.mCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, stale playing states are reset and the current item's state is
                // mirrored. Without one, only saved and downloaded entries are checked against the
                // files.
                if (activity.mService != null) {
                    boolean isCurrent = activity.mPlaylist.sameAs(activity.mService.getPlaylist());
                    // When another playlist is playing, the current item is the placeholder from
                    // AudioItem.none(), so isCurrent stays false and no row here is treated as the
                    // current one.
                    AudioItem current = isCurrent ? activity.mService.getCurrentItem() : AudioItem.none();
                    int count = activity.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean sameItem = audioItem.isSame(current);
                        if (activity.mCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                            // A saved entry stays saved only while caching is enabled and its file
                            // still exists; otherwise it is marked unsaved.
                            if (cacheItem.saved) {
                                // files that were downloaded before but are gone get cleaned up
                                if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.mCacheService.setItemSaved(uri, false);
                                    refreshView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.mCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.mCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                refreshView = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries are downloaded if the item is
                            // downloadable and not live.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    activity.mCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !sameItem)) {
                                activity.mCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                refreshView = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; any other player state leaves its entry as is.
                        if (isCurrent && sameItem) {
                            // set current player state
                            if (activity.mService.isPlaying()) {
                                if (activity.mService.isStreaming()) {
                                    activity.mCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.mCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                refreshView = true;
                            } else if (activity.mService.isPaused()) {
                                activity.mCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                refreshView = true;
                            }
                        }
                    }
                } else {
                    int count = activity.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.mCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    // An intact saved entry is skipped without marking the view
                                    // for refresh.
                                    continue;
                                }
                                activity.mCacheService.setItemSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.mCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.mCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshView = true;
                        }
                    }
                }
            }
            return refreshView;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshView = (Boolean) result;
            if (!isCancelled() && refreshView && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps in the playlist taken from the manager's
     * static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced. With && binding tighter than ||, it is
                // true when the service is bound and either has no playlist or has one sameAs the
                // old mPlaylist; then the service is given the new playlist below.
                boolean playingList = !(mService == null
                        || mService.getPlaylist() != null && !mService.getPlaylist().sameAs(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The saved modes are applied to the new playlist because the loaded file may
                // carry others; assignPlaylistIndex keeps the service's current track selected.
                Playlist playlist = Audio198199_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    assignPlaylistIndex(mPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Saved back so the file records the modes just applied.
                    savePlaylist();
                    if (playingList) {
                        mService.setPlaylist(mPlaylist);
                        mService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A paused player on this playlist resumes blinking, as after a service
                    // connection.
                    if (mService != null && isPlayingCurrentPlaylist()
                            && mService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable file: the playlist is expanded from the resource arrays instead.
            if ("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start the expanding now
                expandPlaylist();
                return;
            }
            // Same steps as PLAYLIST_LOADED, without savePlaylist, since the expand request asked
            // the manager to save. The refresh progress ends here even when no playlist arrived.
            if ("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingList = !(mService == null
                        || mService.getPlaylist() != null && !mService.getPlaylist().sameAs(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio198199_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    assignPlaylistIndex(mPlaylist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (playingList) {
                        mService.setPlaylist(mPlaylist);
                        mService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if ("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only ERROR_EXPANDING is acted on, by ending the refresh progress. A status that is
            // not a PlaylistStatus name makes valueOf throw.
            if ("com.mivorio.dev658544.app671843.Audio198199.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * later just swaps its playlist. It then restores the scroll position and runs any pending
     * auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio198199));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        restoreListScroll();
        if (mPlaylist != null && mService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean playingIt = mPlaylist.sameAs(mService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on a
                // different playlist. Example: paused on this same playlist, the request is
                // dropped so the paused position is kept. The request is cleared either way.
                if (mService.isStopped() || (mService.isPaused() && !playingIt)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else {
                // With neither a track index nor the pending flag, it returns before touching
                // mAutoPlayPending.
                if (!mAutoPlayPending) {
                    return;
                }
                boolean playingIt = mPlaylist.sameAs(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !playingIt)) {
                    playTrack(0);
                }
            }
            mAutoPlayPending = false;
        }
    }
}
