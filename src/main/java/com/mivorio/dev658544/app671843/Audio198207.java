/*
 * An audio player screen that lists a playlist of tracks in a RecyclerView under a control bar,
 * and drives playback through a bound AudioService while a bound AudioCacheService tracks
 * downloaded and cached copies. The playlist either comes from the Audio198207_PlaylistManager
 * service, which loads it from a saved JSON file or expands it from four track resource arrays and
 * answers with local broadcasts, or it is built directly in onCreate when it is not expandable.
 * onStart binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them, so the service fields and receivers are only live between those two calls.
 * Repeat and shuffle modes are kept in step across the activity's playlist, the service's playlist
 * and SharedPreferences. Row context menus fetch track info through the progress dialog 3 and the
 * info dialog 2, set sounds after write-settings and storage permission checks, share text, and
 * start, cancel or delete downloads.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the control bar and its own row click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Audio198207 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one navigation helper; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigation parentNavigation = new MivorioActivity.ParentNavigation();

    /**
     * Created each time the cache service connects and cancelled and cleared in onStop, so at most
     * one sync task is referenced at a time.
     */
    private CacheSyncTask cacheTask;

    /**
     * Last text written through setTrackTitle, kept even when the title view is missing; several
     * checks compare it with the no_track string before overwriting, and it is saved in the
     * Bundle.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for dialog 2; updateTrackInfoText fills it and
     * onSaveInstanceState reads its scroll position, both only while showingTrackInfo is true.
     */
    private View trackInfoView;

    // These are saved in the Bundle and restored in onCreate
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built by showTrackInfo from stream metadata; an
     * empty string hides the whole section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog is up; a non-null value restored
     * from the Bundle also counts as showing track info in onCreate.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running metadata lookup for the info dialog; cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when results are shown.
     */
    MetadataLoadTask pendingLoadTask;

    /**
     * URI compared by isDifferentFromLastBad; a live item whose URI equals it gets no metadata
     * lookup. Being volatile, a write from any thread is seen by later reads on the main thread.
     */
    volatile String lastBadUrl;

    // True when the playlist is expanded by the PlaylistManager service
    private boolean playlistExpandable;

    // If true, playback starts from the first track once the playlist is ready
    private boolean autoPlayPending;

    // Set while the instance is retained across a configuration change
    private boolean retainingInstance;

    // View components
    protected RecyclerView recyclerView;

    /**
     * Also used to read the first fully visible row on save and to scroll back to it on restore.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action item, held to start and stop its progress indicator
    private MenuItem refreshMenuItem;

    // True if the refresh progress should start once the action item is available
    private boolean startProgressWhenReady;

    // True if the Refresh action is shown on the App Bar
    private boolean needRefreshAction;

    // True while user is viewing the Track Info dialog
    boolean showingTrackInfo;
    /**
     * Resolved once in onCreate and used for the fallback share text when no track can be
     * described.
     */
    int displayNameId = -1;

    /**
     * Local broadcasts stay inside the app's process; every receiver here is registered and
     * unregistered through this one manager.
     */
    private LocalBroadcastManager broadcastManager;

    // Pending permission request and the item it applies to
    private int permissionRequestCode = -1;
    /**
     * Paired with permissionRequestCode so a permission or settings result can resume the sound
     * request; -1 in both means nothing is pending. Codes 1, 2 and 3 stand for ringtone,
     * notification and alarm.
     */
    private int permissionItemId = -1;

    /**
     * Non-null exactly while registered, from onStart until onStop, which keeps onStart from
     * registering a second instance.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same list, after which activity and service edit one object.
     */
    private Playlist playlist;

    private CacheBinding cacheBinding;
    /**
     * Re-looked up in updatePlaybackUi and set to null in onStop, which also makes a pending
     * progressUpdater run do nothing.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons switches
     * them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for active controls and for indicators whose mode is on; applyToolbarColors recomputes
     * it from the toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off, derived from activeColor
     * through the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only after onServiceConnected; serviceBindPending marks a bind that was requested but
     * has not connected yet, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Set when the bind is requested in onStart, not when it connects, so a second onStart does
     * not bind again.
     */
    private boolean cacheBound;

    /**
     * Taken from the binder's serviceReference; get() can return null, so almost every use checks
     * for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * These menu flags all start true; onItemContextMenu and onContextItemSelected check them
     * before adding or acting on the ringtone, notification, alarm and share entries.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blink tick so the current time readout alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Started when the player is Paused on this playlist and stopped through stopBlink on play,
     * stop or onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            // Blink the current time readout while the player is paused
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so its posts run on the main thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays: each run updates the bar and text
     * and reposts itself only if the service is still playing, so pausing or a null service ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // getPosition returns -1 when there is no position; the readout then shows 0:00
                // instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (!audioService.isPlaying()) {
                    return;
                }
                // Posting on the seek bar reschedules through the view's own handler; the next run
                // re-reads the seekBar field, so clearing it in onStop ends the loop.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds the share text for one track and always returns it through the listening_to format.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with
     * showsUri() the URI follows after a space. A blank title uses the URI alone, and a null item
     * gives an empty suffix.
     */
    private String describeTrack(AudioItem audioItem) {
        String suffix = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is only added when at least one of artist, album or year is present,
                // and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }

                if (audioItem.showsUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                suffix = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    suffix = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, suffix);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev658544.app671843.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's one, a missing saved playlist triggers expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field changes: the new list is handed to the
                // service only when the service has none or is holding the activity's old list, so
                // playback of another list is left alone.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().sameAs(playlist)));

                // Modes are read before the swap, because getRepeatMode and getShuffleMode fall
                // back to the playlist field when no saved preference is available.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                // The manager hands over its result through a static holder rather than the
                // broadcast extras.
                Playlist loadedPlaylist = Audio198207_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Keep the current repeat and shuffle modes rather than the loaded ones
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Carries the service's current track over into the new instance before the
                    // list view and indicators are redrawn.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist, with the carried-over modes and index, back to
                    // the JSON file.
                    savePlaylist();
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A paused player on this playlist starts the time readout blinking again
                    // after the refresh.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }  // playlistLoaded
            else if ("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved yet, so expand the playlist from the resources
                expandPlaylist();
            }
            else if ("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over rule as the loaded case; no save is started here because
                // expandPlaylist asks the manager to save after expanding.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().sameAs(playlist)));

                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist expandedPlaylist = Audio198207_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no expanded playlist came back, so the refresh indicator always
                // stops after an expansion result.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
            }
            else if ("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string.
                String status = intent.getStringExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        // If we were expanding the playlist, stop refresh animation
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Hands the given playlist to the service. When the service already holds a matching but
     * different playlist, the service's current track is carried over: the saved index is trusted
     * only if that slot holds the service's current item, otherwise the item is searched by
     * identity and then by URI. Example: the service plays the item at index 4 of its list and the
     * new list has it at 4, so index 4 becomes current.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        // Hand the playlist to the service, keeping the service's current track
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // The reconciliation is skipped when the service already holds the activity's own
                // playlist field.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.sameAs(playlist)) {
                        // A different playlist in the service means another list is playing;
                        // returning here leaves the service's playlist in place.
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // Check that saved track index is valid and matching the item in service playlist
                    if (currentTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Try to find track by looking at the active track in the service
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentTrackIndex = playlist.indexOf(nowPlayingItem);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = playlist.indexOf(nowPlayingItem.uri);
                        } else
                            currentTrackIndex = -1;
                    }
                    // A -1 or out-of-range index from the searches leaves the new playlist's
                    // current index unchanged.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the service's player state whenever the service already
                // had a playlist.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI updates: state changes, seek positions, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore updates for playback that isn't this activity's playlist
            if (!isPlayingThisPlaylist())
                return;

            // After the state-specific UI changes, every row is rebound so the rows can show the
            // new state.
            if ("com.mivorio.dev658544.app671843.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
                handleStateChanged(state, playerType);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev658544.app671843.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev658544.app671843.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev658544.app671843.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.NOW_PLAYING_TEXT");
                // While the player is Stopped, incoming text is blanked unless the title still
                // reads no_track; empty or missing text shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                else
                    nowPlaying = getString(R.string.no_track);
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev658544.app671843.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev658544.app671843.broadcast.ERROR".equals(action) )
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title; the player state and buttons are
                // left as they are.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    };

    /**
     * Receives the bound service; it refreshes the control bar, resumes blinking for a paused
     * player, settles which playlist object both sides use, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Hand the playlist to the service or take over the service's matching playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes the activity's playlist, starting at position 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                }
                else {
                    // A service already holding the same list keeps its instance; the activity
                    // adopts it and rebinds the adapter so both work on one object. A service
                    // playing a different list is left unchanged.
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setForceStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index wins over the play-from-first-track request, and both
                // are cleared once used so reconnecting does not play again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn even without a playlist, because the modes can come from
            // saved preferences or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, its data file is selected and the activity's cache file
     * merged in, and only then does a CacheSyncTask reconcile the playlist's items, since the task
     * reads that loaded state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio198207_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio198207.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Stores the request code and item so a permission result can resume the request. Without the
     * storage permission it either shows a rationale dialog that asks on OK, or asks at once; with
     * the permission it sets the sound right away and clears the pair. Codes: 1 ringtone, 2
     * notification, 3 alarm.
     */
    private void setSoundWithPermission(int req, int itemId) {
        permissionRequestCode = req;
        permissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which equals req, because the listener
                                // runs later when the dialog is answered.
                                ActivityCompat.requestPermissions(Audio198207.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A negative answer or any other button clears the pending pair so
                                // a later result is ignored.
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, req);
            }
        }
        else
        {
            switch (req) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Starts the Audio198207_PlaylistManager service to
     * load the saved playlist.
     */
    private void loadPlaylist(long lastUpdateLimit) {
        Intent playlistIntent = new Intent("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.action.LOAD", null, this, Audio198207_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198207_playlist.json");
        // Age limit in milliseconds for the saved playlist; onCreate passes 0 while track info is
        // showing or pending.
        playlistIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.MAX_AGE_MILLISECS", lastUpdateLimit);
        startService(playlistIntent);
    }

    /**
     * Called with the result of a metadata lookup. It clears the pending lookup at once, then, on
     * the activity's handler, closes progress dialog 3, fills the track-info fields from the item
     * and metadata and opens dialog 2. Posting keeps the field writes and dialog calls on the main
     * thread whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final AudioMetadata metadata) {
        pendingLoadTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String carriageReturn = System.getProperty("line.separator");

                    // Metadata is compared by identity with the shared empty instance; either it
                    // or null falls back to the item's title alone.
                    if (metadata != null && metadata != AudioMetadata.empty()) {
                        // A non-empty stream title follows the item title after a blank line.
                        // Example: item "Radio" and stream title "Song" give "Radio", an empty
                        // line, then "Song".
                        trackInfoTitle = metadata.getTitle().length() > 0 ?
                                item.title + carriageReturn + carriageReturn + metadata.getTitle() :
                                item.title;
                        // A status of 0 selects the offline text; the next lines add current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(
                                metadata.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online) + carriageReturn +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + carriageReturn +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + carriageReturn +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + carriageReturn +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each freshly shown info dialog starts at the top; a saved scroll offset only
                    // returns through the Bundle.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // The track-info helpers (Audio198207$16..$19) reach the activity through these.
    static void showTrackInfo(Audio198207 activity, AudioItem item, AudioMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Forgets the pending lookup and item without closing any dialog.
     */
    static void clearTrackInfoState(Audio198207 activity) {
        activity.pendingLoadTask = null;
        activity.pendingTrackInfoItem = null;
    }

    // The info dialog opens at its top.
    static void prepareTrackInfoDialog(Audio198207 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void updateTrackInfoText(Audio198207 activity) {
        activity.updateTrackInfoText();
    }

    /** Fills the track info dialog's views from the saved fields while it is being shown. */
    private void updateTrackInfoText() {
        // Does nothing unless dialog 2 is showing and its view exists, so it is safe to call
        // before the dialog is created.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section below follows one rule: with a non-empty value, its heading, divider
            // and text are shown and the text set; otherwise all three are GONE. Any of the three
            // views may be missing.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null )
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null )
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null )
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null )
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null )
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll position is applied in a posted runnable so it runs after the new
                    // text is laid out; scrolling at once could be clamped to the old content
                    // height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button only appears when the service is playing this activity's playlist;
        // playing another list shows play.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null URI returns false, so a live item without a URI is treated like the last failed one.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    // True if the cached file at the given path exists
    private boolean isCachedFileAvailable(String path) {
        // True only with a bound cache service, a non-empty path and an existing file at the path
        // the service maps it to.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Asks the user to allow modifying system settings, then opens that system screen for this
     * package with request code 50; onActivityResult checks the outcome and resumes the stored
     * sound request.
     */
    private void requestWriteSettingsPermission(int req, final int itemId) {
        permissionRequestCode = req;
        permissionItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev658544.app671843"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        });
    }

    /**
     * One listener handles both buttons, so callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the control bar. A color of -1 takes the active color from the toolbar theme's style;
     * if no theme resolves, the previous active color stays. The inactive color starts equal to
     * the active one and is replaced by the theme's inactive variant when a theme exists. Playback
     * buttons and times use the active color, the shuffle and repeat indicators the inactive one.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeAttributes.resolveResource(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeAttributes.getStyleColor(ThemeAttributes.getThemedContext(this, themeId));
        } else
            activeColor = color;
        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme
        int toolbarTheme = ThemeAttributes.resolveResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarTheme), activeColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio for ringtones. Each failed check shows a toast and stops; otherwise
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            // Ringtones need telephony; notification and alarm sounds are still allowed without
            // it.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // Start SetRingtoneService to set the sound
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached, and nothing is written if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the track current and, when the adapter has that row and the service is known, hands
     * the playlist to the service and starts playback at that index. Clearing trackTitleView makes
     * updatePlaybackUi replace the title with the service's track title. Without a bound service
     * it binds, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int track) {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setForceStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", track);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override // MivorioActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio198207_activity_title);
    }

    @Override // MivorioActivity
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override // MivorioActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // MivorioActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override // MivorioActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override // MivorioActivity
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override // MivorioActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers only pass the three types listed.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so later checks and the saved
        // Bundle still see the latest text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Starts the Audio198207_PlaylistManager service to
     * expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio198207_PlaylistManager.class);

        // Create the playlist we want to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio198207/playlist_3";

        // The expander carries the current modes so the expanded playlist starts with them.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist toExpand = expander.build();

        // Stash the playlist in our PlaylistManager service
        Audio198207_PlaylistManager.setCurrentPlaylist(toExpand);

        // Add resource IDs from which to create the Playlist
        playlistIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILES_RES_ID", tracksFiles);
        // The four parallel resource arrays let the manager build the tracks itself.
        playlistIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TITLES_RES_ID", tracksTitles);
        playlistIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.DESCRIPTIONS_RES_ID", tracksDescriptions);
        playlistIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TRACK_TYPES_RES_ID", tracksTypes);
        playlistIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198207_playlist.json");

        // Save the playlist once it has been expanded
        playlistIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // Shows the refresh progress now, or once the options menu exists.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls back to
     * the saved row. With a playlist and service present it then consumes any pending auto-play,
     * using an explicit index before track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio198207));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on another playlist. Example: paused on this list, so no auto-play,
                // yet the request is still cleared.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist());
                if (mayAutoPlay)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist());
                if (mayAutoPlay)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The saved preference defaults to OFF, so while preferences are available the playlist and
     * service fallbacks are not reached.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as both the preference default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences playerPrefs = getPlayerPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        return playerPrefs != null ? Playlist.RepeatMode.valueOf(playerPrefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences playerPrefs = getPlayerPreferences();
        return playerPrefs != null ? Playlist.ShuffleMode.valueOf(playerPrefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the activity's own getPreferences file, not the PREFS_NAME file that holds the modes;
     * with no saved index it scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in the activity's own preferences file; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION)
                visibleIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, visibleIndex);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Delegates to sameAs, so an equivalent playlist counts even when it is another object.
        return audioService != null && playlist != null && (playlist.sameAs(audioService.getPlaylist()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // 50 is the code used by requestWriteSettingsPermission; once the setting is granted
            // the stored request goes on to the storage permission step, otherwise it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1)
                        setSoundWithPermission(permissionRequestCode, permissionItemId);
                }
                else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override// Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play hands the playlist to the service and starts at its current index;
     * pause and stop just send the action. Previous and next go to the service only when it plays
     * this playlist; otherwise they move the current index locally and rebind the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }  // isPlaying
                else {
                    if (playlist != null) {
                        playlist.playPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }  // playlist != null
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } // isPlaying
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } // playlist != null
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Sets up the control bar, list and listeners, restores dialog and refresh state from the
     * Bundle, reads the auto-play extra, and then gets a playlist: from the manager when the
     * tracks are expandable, built directly otherwise, or by waiting when the manager is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio198207_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own id, so it stays reachable as
            // R.id.music_controls in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            View stubbedLinearLayout = stub.inflate();
            // Without an inflated layout the stub is hidden so no empty space is left.
            if (stubbedLinearLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (displayNameId == -1) {
            displayNameId = AppColors.getDisplayNameId(this);
        }

        // The local flag is also true when a track-info lookup was pending, while the field only
        // keeps the saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString(SAVED_LAST_FAILED_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVE_PENDING_TRACK_INFO_ITEM);
            showingTrackInfo |= pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // Restores the title text without waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play; a valid index is used once the service and playlist are both
            // ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will still reach the receiver registered in onStart.
        if (!Audio198207_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, tracksTypes, tracksFiles);
            if (playlistExpandable)
            {
                // Expandable playlists get the Refresh action.
                needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info is being shown
                long lastUpdateLimit = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                loadPlaylist(lastUpdateLimit);
            }
            else
            {
                // A non-expandable playlist is built here from the same resource arrays, with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio198207/playlist_3";
                expander = expander.setSource(this, tracksFiles, tracksTitles, tracksDescriptions, tracksTypes);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After a configuration change the restored flags are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, tracksTypes, tracksFiles);
                needRefreshAction = playlistExpandable;
            }
            if (Audio198207_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply default toolbar colors to widgets
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once and reused until removeDialog; 2 is the track-info dialog
     * and 3 the indeterminate "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                // Both OK and cancel clear the flag so onSaveInstanceState no
                                // longer records the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the pending track info lookup
                        if (pendingLoadTask != null) {
                            // Cancelling stops the lookup and removes the dialog so the next
                            // showDialog(3) builds a fresh one.
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the Share item always sits on the app bar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Save the refresh menu item so we can start the refresh animation
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override // MivorioActivity
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();
    }

    @Override
    public void onDestroy()
    {
        // Cancels an outstanding metadata lookup so its result does not arrive after the activity
        // is gone.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text comes from the service's current track when it has one, else from the
                // playlist's current item, else falls back to the app's display name.
                String intentString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        intentString = getString(R.string.listening_to, title);
                    // If session is playing we use service to get item title
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (intentString.length() > 0)
                            intentString += " ";
                        intentString += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    intentString = describeTrack(currentItem);
                }
                if (intentString.length() == 0)
                    intentString = getString(R.string.listening_to, AppColors.getDisplayName(this, displayNameId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, intentString);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.refresh: {
                // The visible row is saved first so the rebuilt list scrolls back to it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position and current track even if the process is
        // killed.
        saveListPosition();

        retainingInstance = false;
    }

    @Override// 2 is track_info
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            updateTrackInfoText();
        }
        else if (dialogId == 3) {
            final AudioItem itemToShow = pendingTrackInfoItem;
            if (itemToShow != null) {
                // Live streams get a metadata lookup on their URI unless it matches the last
                // failed URI, in which case a helper built with the item is posted at once.
                if (itemToShow.source.isLive()) {
                    if (isDifferentFromLastBad(itemToShow.uri)) {
                        pendingTrackInfoItem = itemToShow;
                        // Look up the stream's metadata and show it with the track info
                        MetadataLoader loader = new MetadataLoader(new Audio198207$16(this, itemToShow));
                        pendingLoadTask = loader;
                        loader.execute(new String[]{itemToShow.uri});
                    } // isDifferentFromLastBad
                    else
                        handler.post(new Audio198207$18(this, itemToShow));
                }  // isLive
                else {
                    pendingTrackInfoItem = itemToShow;
                    DialogCallbacks callback = new Audio198207$17(this, itemToShow);
                    // Assets are read through a file descriptor; other tracks use a local metadata
                    // task on the URI.
                    if (itemToShow.isAsset())
                    {
                        // Asset files can be in the assets root or in the playlist's folder
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        pendingLoadTask = loader;
                        try {
                            String fullPath = itemToShow.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is prefixed. Example: folder "music" and
                            // URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                fullPath = folder + "/" + fullPath;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // same helper as for a failed live URI is posted.
                            e.printStackTrace();
                            pendingLoadTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio198207$18(this, itemToShow));
                            }
                        }
                    }  // isAsset
                    else
                    {
                        LocalMetadataTask task = new LocalMetadataTask(callback);
                        pendingLoadTask = task;
                        task.execute(new String[]{itemToShow.uri});
                    }
                }  // !isLive
            }   // itemToShow
            else if (handler != null) {
                handler.post(new Runnable() {
                    public void run()
                    {
                        removeDialog(3);
                    }
                }); }
        }  // 3 is "Getting track info"
    }  // onPrepareDialog

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 resume the stored item as ringtone, notification or alarm when the first
        // result is a grant; the pending pair is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as a row no longer bound, is ignored.
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        final Playlist trackPlaylist = playlist;
        if (trackPlaylist != null && trackPlaylist.isValidIndex(position)) {
            AudioItem item = trackPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is only offered on devices with a phone radio.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }


    @Override // MivorioActivity
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        // The item id is the track position stored by onItemContextMenu; -1 means the entry did
        // not come from this menu.
        int playerType, trackNum = item.getItemId();
        if (trackNum == -1)
            return super.onContextItemSelected(item);
        String fromUri;

        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNum);
                    if (audioItem != null) {
                        // The item is recorded first so onPrepareDialog for dialog 3 can start
                        // fetching its info.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3); // starts fetching track info
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // System write-settings access is checked first; setSoundWithPermission then
                    // handles the storage permission.
                    if (canWriteSettings())
                        setSoundWithPermission(1, trackNum);
                    else
                        requestWriteSettingsPermission(1, trackNum);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, trackNum);
                    else
                        requestWriteSettingsPermission(2, trackNum);
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, trackNum);
                    else
                        requestWriteSettingsPermission(3, trackNum);
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String title = describeTrack(audioItem);
                            // describeTrack always goes through the listening_to format, so the
                            // display-name fallback is kept for an empty result.
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppColors.getDisplayName(this, displayNameId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case MENU_GROUP_PLAY: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNum);
                    // Downloads the track and plays it when done: the play intent carries the
                    // track index, playlist id, manager prefix, title and a pending load intent,
                    // and is wrapped in a PendingIntent given to the cache service. Fresh
                    // IdGenerator request codes keep each PendingIntent distinct instead of
                    // updating an earlier one.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        fromUri = audioItem.uri;
                        playerType = 0;
                        int serviceRequestId = IdGenerator.next();
                        Playlist trackPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // Prepare player intent to start when download completes
                        Intent playerIntent = new Intent("com.mivorio.dev658544.app671843.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", trackNum);
                        playerIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", playerType);
                        if (trackPlaylist != null) {
                            playerIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        playerIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_MANAGER_PREFIX", Audio198207_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playerIntent.putExtra("com.mivorio.dev658544.app671843.extra.TITLE", trackTitle);

                        Intent playlistIntent = Audio198207_PlaylistManager.createLoadIntent(this, "Audio198207_playlist.json");
                        playerIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent intent = PendingIntent.getService(this, serviceRequestId, playerIntent, PendingIntent.FLAG_IMMUTABLE);
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a download intent that carries the autoplay PendingIntent.
                        if (intent != null) {
                            if (cacheService != null)
                                cacheService.startDownload(fromUri, false, true, intent);
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev658544.app671843.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", fromUri);
                                serviceIntent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY_INTENT", intent);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }  // isDownloadable && !isLive
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNum);
                    // Only downloadable, non-live items are fetched, with no autoplay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.uri);
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev658544.app671843.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackNum);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNum);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev658544.app671843.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop only act when the service plays this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNum)
                ) {
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNum)
                ) {
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_RESET:  // Reset the playback position
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    // For the current track the service seeks to 0; for any other track only the
                    // cache service's stored progress is reset, which needs a bound cache service.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                        audioService.startPosition = 0;
                        audioService.setForceStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getKey(trackNum), 0);
                        notify = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getKey(trackNum), 0);
                        notify = true;
                    }  // cacheService

                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Both play groups start the chosen track.
            case MENU_GROUP_PLAY_TRACK_NUM:
            case MENU_GROUP_PLAY_SELECTED:
                playTrack(trackNum);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onRestart() {
        // On return to the screen an expandable playlist is re-requested according to the
        // manager's last status: EXPANDED re-expands, SAVED reloads with a one-day limit.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.restart();
            PlaylistStatus status = Audio198207_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The info dialog's scroll offset is read from the live view only while it shows; the text
        // fields are saved regardless.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(SAVE_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        savedInstanceState.putString(SAVED_LAST_FAILED_HTML, lastBadUrl);
        savedInstanceState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);
        // Bind to the audio service and register for its broadcasts
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The bind intent carries a start action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev658544.app671843.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent("com.mivorio.dev658544.app671843.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.ERROR");
            // The DEFAULT category is added so broadcasts sent with that category still match this
            // filter.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app671843.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the control bar right away, even before the service connects.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist, then unbind from the audio service and unregister the receivers
        if (playlistExpandable && !Audio198207_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding does not stop playback started with startService. It only drops this
        // activity's connection, also one still waiting to connect.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // A paused player's blink ends with the screen; the connection on the next start blinks
        // again.
        stopBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Context menu groups (onContextItemSelected)
    static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ringtone, notification and alarm share the values 1, 2 and 3 with the permission request
     * codes passed to setSoundWithPermission.
     */
    static final int MENU_GROUP_RINGTONE = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY_TRACK_NUM = 14;
    static final int MENU_GROUP_PLAY_SELECTED = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_RESET = 18;
    static final int MENU_GROUP_DELETE_FILE = 19;

    // Player preferences
    static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Written by saveListPosition into the activity's own getPreferences file, next to
     * PREFS_LIST_INDEX.
     */
    static final String PREFS_PLAYER_STATE = "playerState";
    static final String PREFS_CURRENT_TRACK = "currentTrack";
    static final String PREFS_LIST_INDEX = "listIndex";
    static final String PREFS_NAME = "com.mivorio.dev658544.app671843.AudioActivity";

    // Saved instance state keys
    static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";

    static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String SAVED_LAST_FAILED_HTML = "LastBad7Html";
    static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final String SAVE_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    static final String SAVED_STATUS_TEXT = "StatusText";

    // Track list resources
    static final int tracksTitles = R.array.Audio198207_track_titles;
    static final int tracksDescriptions = R.array.Audio198207_track_descriptions;
    static final int tracksFiles = R.array.Audio198207_track_files;
    static final int tracksTypes = R.array.Audio198207_track_types;

    /**
     * If the options menu has not created the refresh item yet, the request is remembered and
     * onCreateOptionsMenu starts it; expanding the action view shows the progress.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    /**
     * Collapses the action view and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Before Android M, apps need no runtime grant to write system settings, so it is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasTelephony() {
        // Defaults to true when no telephony manager is returned; otherwise a phone type of
        // PHONE_TYPE_NONE means no radio.
        boolean telephonyAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyAvailable;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Re-finds the seek bar and draws one of two states. When the service plays this playlist, the
     * bar is enabled with the duration, position and total time, a title if needed, and the
     * once-a-second updates. Otherwise everything resets to 0:00 and no_track, blinking stops and
     * the rows are rebound.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the current one only when the view has not been found
                // yet, nothing was shown, or it shows no_track; error text stays otherwise.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTrackTitle());

                int seekPosition = audioService.getPosition();
                String time = "0:00";
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    time = TimeFormat.format(seekPosition);
                }
                else
                    seekBar.setProgress(0);
                setCurrentTimeText(time);

                int trackDuration = audioService.getDuration();
                time = "0:00";
                // A duration of -1 shows 0:00.
                if (trackDuration != -1)
                    time = TimeFormat.format(trackDuration);
                setTotalTimeText(time);

                // Starts the polling loop only while playing; progressUpdater keeps itself going
                // from there.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only when this playlist is the one playing; the time text
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Not our service or an active service with a valid track
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
    private void savePlaylist() {
        // The playlist goes through the manager's static holder, which the SAVE action then writes
        // to the JSON file.
        Intent playlistIntent = new Intent("com.mivorio.dev658544.app671843.Audio198207.PlaylistManager.action.SAVE", null, this, Audio198207_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198207_playlist.json");
        Audio198207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void stopBlink() {
        // Blinking may have left the time hidden, so stopping also makes it visible; nothing
        // happens before the time view is found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Applies the mode to the service and playlist, redraws the indicator, and commits it to
     * preferences, which getRepeatMode reads first. Menu selections pass a null message, so only
     * button clicks show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Reshuffles the activity's playlist when shuffle is turned on. The service's playlist is
     * reshuffled too unless servicePlaylist.matchesOrder(playlist) reports the orders already
     * match; with no activity playlist it is always reshuffled. The mode is then saved for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matchesOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active color applied at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView == null)
            return;

        int color;
        switch (mode) {
            case OFF:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton == null)
            return;

        int color;
        switch (mode) {
            // SHUFFLE keeps the current drawable and only changes its tint.
            case SEQUENTIAL:
                indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    /**
     * A missing or unknown state name makes valueOf throw. Preparing shows the pause button and
     * resets the time, Playing refreshes the whole bar, Paused starts blinking, and Stopped resets
     * the bar and blanks any title other than no_track.
     */
    private void handleStateChanged(String state, int playerType) {
        switch (AudioService.PlayerState.valueOf(state))
        {
            case Preparing:
                if (audioService != null)
                    setTrackTitle(audioService.getTrackTitle());
                updatePlayPauseButtons(true);
                stopBlink();

                if (seekBar != null)
                    seekBar.setProgress(0);
                setCurrentTimeText("0:00");
                break;
            case Playing:
                updatePlaybackUi();
                updatePlayPauseButtons(true);
                stopBlink();
                break;
            case Paused:
                updatePlayPauseButtons(false);
                if (blinkTimer != null)
                    blinkTimer.start();
                break;
            case Stopped:
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null)
                    seekBar.setProgress(0);
                setCurrentTimeText("0:00");
                updatePlayPauseButtons(false);
                stopBlink();
                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    setTrackTitle("");
                break;
            default:
                break;
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the
     * cached files and with the player's current track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads this activity's playlist and services from the
         * worker thread.
         */
        Audio198207 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Returns whether any item's cache state was changed, so onPostExecute knows whether
            // to rebind the rows.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isOurPlayback = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // The sentinel item from AudioItem.none() is used when another list plays, so
                    // no row is taken as current.
                    AudioItem nowPlaying = isOurPlayback ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSame(nowPlaying);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A saved item whose file is missing, or whose caching is off, is
                                // marked unsaved; a DOWNLOADED but unsaved item becomes saved when
                                // its file exists, otherwise it is reset to NONE.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(fromUri))) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(fromUri))
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    else
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // Download queued items when preloading is enabled
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading; the state used here is the one read before any
                                // update above.
                                if (preloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isOurPlayback || !isCurrent)
                                ) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }  // hasItem

                            // Mirror the player's state on the current track
                            if (isOurPlayback && isCurrent) {
                                CacheItem.CacheState mappedState;
                                if (activity.audioService.isPlaying()) {
                                    mappedState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    // The current track keeps its cache state when the player is
                                    // neither playing nor paused.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    mappedState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(fromUri, mappedState);
                                changed = true;
                            }
                        }  // item
                    }  // for
                } else {
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(fromUri))
                                        continue;
                                    activity.cacheService.setItemSaved(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCachedFileAvailable(fromUri))
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    else
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }  // doInBackground

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The worker returns a boxed Boolean; rows are rebound only when something changed,
            // the task was not cancelled, and the list still exists.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }  // CacheSyncTask
}
