/*
 * Plays one bundled playlist: onCreate either builds it from four resource arrays or asks the
 * playlist manager service to load or expand it, and PlaylistManagerReceiver adopts the result.
 * onStart binds AudioService and AudioCacheService and registers both receivers, and onStop saves,
 * unbinds and unregisters, so these calls pair up across start and stop. The controls, seek bar
 * and rows follow the service only while it plays an equivalent playlist, judged by sameAs. Row
 * menus set sounds after permission round trips, share, or open a track info dialog whose fetch
 * and contents survive recreation through saved state.
 */
package com.mivorio.dev658544.app671843;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen for the second audio playlist: it lists the tracks, drives the bound AudioService through
 * intents, gets an expandable playlist from Audio198201_PlaylistManager and shows track info
 * through its AudioTrack* helpers. Audio198203 is this screen for the third playlist: it overrides
 * the members of the first section.
 */
public class Audio198201 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /*** What sets this screen apart from Audio198203 ***/

    String name() {
        // Also names the playlist file and the old cache file merged on connection, e.g.
        // Audio198201_playlist.json and Audio198201_cache.dat.
        return "Audio198201";
    }

    String playlistName() {
        // Given to every PlaylistExpander as the playlist's name.
        return "Audio198201/playlist_1";
    }

    int titleId() {
        return R.string.Audio198201_activity_title;
    }

    int rowLayout() {
        return R.layout.audio_list_row_audio198201;
    }

    /** Its files, titles, descriptions and types. */
    int[] trackArrays() {
        // Index 0 is the files, 1 the titles, 2 the descriptions and 3 the types; onCreate and
        // expandPlaylist rely on this order.
        return new int[] {R.array.Audio198201_track_files, R.array.Audio198201_track_titles,
                R.array.Audio198201_track_descriptions, R.array.Audio198201_track_types};
    }

    Class<? extends Service> manager() {
        return Audio198201_PlaylistManager.class;
    }

    String managerPrefix() {
        return Audio198201_PlaylistManager.getActionPrefix();
    }

    Intent managerLoadIntent() {
        // Used only inside the cache-and-play PendingIntent, so the service can have the manager
        // load this screen's saved playlist file.
        return Audio198201_PlaylistManager.createLoadIntent(this, name() + "_playlist.json");
    }

    PlaylistStatus managerStatus() {
        return Audio198201_PlaylistManager.getStatus(this);
    }

    boolean managerLoading() {
        return Audio198201_PlaylistManager.isLoading(this);
    }

    boolean managerSaving() {
        return Audio198201_PlaylistManager.isSaving(this);
    }

    boolean managerExpanding() {
        return Audio198201_PlaylistManager.isExpanding(this);
    }

    Playlist managerPlaylist() {
        // The manager keeps its playlist statically; savePlaylist and expandPlaylist set it before
        // they start the manager, and the receiver reads it back after a broadcast.
        return Audio198201_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist list) {
        Audio198201_PlaylistManager.setCurrentPlaylist(list);
    }

    /**
     * streamInfoListener receives a live stream's status, tagsListener a file's tags, and
     * infoWithoutMetadata is posted when no fetch can run; each one fills this screen's trackInfo
     * fields.
     */
    MetadataLoader.ResultListener streamInfoListener(AudioItem item) {
        return new AudioTrackCallback(this, item);
    }

    DialogCallbacks tagsListener(AudioItem item) {
        return new AudioTrackInfoCallback(this, item);
    }

    Runnable infoWithoutMetadata(AudioItem item) {
        return new AudioTrackInfoLoadedTask(this, item);
    }

    /*** The screen ***/

    private static final String P = "com.mivorio.dev658544.app671843.";
    /**
     * Every manager extra shares this prefix; for example PM + "FILENAME" carries the playlist
     * file name.
     */
    private static final String PM = P + "PlaylistManager.extra.";

    private RecyclerView recycler;
    private Playlist playlist;
    private String statusText;
    /**
     * Set on connection and cleared in onDestroy; every use checks it for null, since the service
     * may not be connected yet.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Covers the gap between bindService and onServiceConnected, so a second onStart does not bind
     * again; onStop unbinds in either state.
     */
    private boolean serviceBinding;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Started on every cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the looper of the thread that builds the activity; results and dialog removals are
     * posted through it.
     */
    private final Handler handler = new Handler();

    /** The running track-info fetch and its track; both are cleared when it ends. */
    MetadataLoadTask pendingTask;
    /**
     * Saved as a parcelable, so a fetch that was under way survives recreation, and onCreate
     * treats a restored one as active track info.
     */
    AudioItem pendingItem;
    /** The live stream url whose status could not be read; it is not asked again. */
    volatile String lastBadUrl;

    // The track info dialog's contents, kept so it can be shown again after recreation.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showing TRACK_INFO_DIALOG until OK or cancel; updateTrackInfo fills views only
     * while it holds.
     */
    boolean trackInfoShown;
    /**
     * Restored from saved state and applied after layout; prepareTrackInfo resets it to 0 for new
     * contents.
     */
    private int trackInfoScrollY;
    /**
     * Inflated each time the dialog is created; null before the first dialog.
     */
    private View trackInfoView;

    /**
     * Decides whether the manager owns the playlist: only then is it loaded, refreshed, and saved
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made while the menu had no refresh item, so onCreateOptionsMenu
     * shows the spinner later.
     */
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    /**
     * Consumed once, by refreshPlaylistView or the service connection, whichever has both a
     * playlist and a service first; it is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private View playButton;
    private View pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int primaryColor;
    private int inactiveColor;
    /**
     * Flipped by each blinker tick, so the current time alternates between shown and hidden.
     */
    private boolean blinkOn;
    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing new toasts.
     */
    private Toast toast;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both receivers are non-null exactly while registered, which lets onStart register them once
     * per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** A sound request waiting for a permission round trip; -1 means none. */
    int pendingSoundType = -1;
    /**
     * Kept across the settings screen or permission dialog and cleared by clearPendingSound once
     * the request ends either way.
     */
    int pendingTrackIndex = -1;

    /**
     * Request code of the system write settings screen, matched in onActivityResult.
     */
    private static final int RQS_REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups; the first three are also the permission request codes.
    private static final int MODE_RINGTONE = 1;
    private static final int MODE_NOTIFICATION = 2;
    private static final int MODE_ALARM = 3;
    private static final int MODE_SHARE = 4;
    private static final int MODE_TRACK_INFO = 6;
    private static final int MODE_CACHE_AND_PLAY = 11;
    private static final int MODE_DOWNLOAD = 12;
    private static final int MODE_CANCEL_DOWNLOAD = 13;
    private static final int MODE_PLAY = 14;
    private static final int MODE_PLAY_NOW = 15;
    private static final int MODE_PAUSE = 16;
    private static final int MODE_STOP = 17;
    private static final int MODE_PLAY_FROM_BEGINNING = 18;
    private static final int MODE_DELETE_DOWNLOAD = 19;

    /**
     * Ids of the managed dialogs; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleId());

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps its own id from music_controls, so the lookups below
        // find the controls.
        musicControlsStub.setInflatedId(View.NO_ID);
        musicControlsStub.inflate();
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        titleView = (TextView) findViewById(R.id.track_title);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        // The controls take the toolbar theme's text color; shuffle and repeat show off in its
        // inactive shade.
        primaryColor = inactiveColor = 0xdfffffff;
        // Zero means the attribute did not resolve, and the fixed defaults above stay.
        int themeId = ThemeAttributes.resolveResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themed = ThemeAttributes.getThemedContext(this, themeId);
            primaryColor = ThemeAttributes.getStyleColor(themed);
            inactiveColor = ThemeAttributes.getInactiveColor(themed, primaryColor);
        }
        // Every control gets this activity as its click handler; onClick tells them apart by id,
        // and shuffle and repeat start tinted as off until their icons are updated.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageView button = (ImageView) findViewById(id);
            button.setOnClickListener(this);
            button.setColorFilter(id == R.id.indicator_shuffle || id == R.id.indicator_repeat ? inactiveColor : primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        for (TextView text : new TextView[] {titleView, currentTimeView, totalTimeView}) {
            text.setTextColor(primaryColor);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // The keys mirror onSaveInstanceState. A restored pending item means a fetch was under way.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a shown dialog or an interrupted fetch counts; it lifts the age limit on the
            // playlist file below.
            trackInfoActive = trackInfoShown || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title line before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A notification can pick the track to play; -1 means none.
        autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);

        // An expandable playlist comes from its manager (its saved file, no older than a day
        // unless track info is showing); any other is built at once from the arrays.
        int[] arrays = trackArrays();
        // When the manager is already loading, as after a rotation, no new request is sent; the
        // receiver adopts the list when its broadcast arrives.
        if (!managerLoading()) {
            // isExpandable is given the types array and the files array.
            playlistExpandable = Playlist.isExpandable(this, arrays[3], arrays[0]);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = playlistName();
                // Built at once with the saved shuffle and repeat modes and shown in the list
                // right away.
                playlist = withModes(expander.setSource(this, arrays[0], arrays[1], arrays[2], arrays[3])).build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state the flags are recomputed; with it, they were restored above.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, arrays[3], arrays[0]);
            }
            // A running expansion shows the spinner; if the menu is not built yet,
            // showRefreshAction only records the request.
            if (managerExpanding()) {
                showRefreshAction();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Stamps the saved shuffle and repeat modes and the owner class onto an expander; every
     * playlist built here passes through it, and getClass() yields the subclass's name when
     * Audio198203 runs.
     */
    private Playlist.PlaylistExpander withModes(Playlist.PlaylistExpander expander) {
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** On return from the background, an expandable playlist follows its manager's status. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // An EXPANDED status runs the expansion again, a SAVED one loads the file if it is no
        // older than a day, and any other status does nothing.
        if (playlistExpandable) {
            PlaylistStatus status = managerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // bindService connects later; serviceBinding marks the request so a start before the
        // connection does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startService = new Intent(P + "audio.action.START", null, this, AudioService.class);
            // The same PLAYER_TYPE of 0 goes with the play and cache-and-play intents.
            startService.putExtra(P + "extra.PLAYER_TYPE", 0);
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag is set before the connection arrives, so onStop unbinds even a pending
            // connection.
            cacheServiceBound = true;
            bindService(new Intent(P + "AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter(P + "broadcast.",
                    "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"));
        }
        if (playlistManagerReceiver == null) {
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Manager broadcasts carry the manager's own prefix, which PlaylistManagerReceiver
            // strips again before matching.
            broadcastManager.registerReceiver(playlistManagerReceiver, filter(managerPrefix() + "broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"));
        }
        // Until the service connects the controls show the idle state; the connection calls this
        // again.
        updatePlayerUi();
    }

    /**
     * For example prefix P + "broadcast." and action "ERROR" give P + "broadcast.ERROR"; the
     * receivers strip the same prefix to switch on the suffix, and every filter gets the DEFAULT
     * category.
     */
    private static IntentFilter filter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out on every stop unless a save is already running.
        if (playlistExpandable && !managerSaving()) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) makes the background loop stop at its next isCancelled check, and
            // onPostExecute then does nothing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding while still binding ends a connection that has not arrived yet.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        // Also clears refreshInProgress, so no spinner request carries over to the next menu.
        hideRefreshAction();
        // The position poll and a paused player's blink end with the screen; the connection on
        // the next start blinks again.
        seekBar.removeCallbacks(progressUpdater);
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch; cancelTrackInfoRequest then drops both the task and its item.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        cancelTrackInfoRequest();
        audioService = null;
        super.onDestroy();
    }

    /** The keys must match those read in onCreate. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fetch that is under way is saved; onCreate reads the key's presence as track info
        // being active.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll offset comes from the live dialog; without a shown dialog the key is absent
        // and onCreate reads 0.
        if (trackInfoShown && trackInfoView != null) {
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /*** Menu ***/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        // The share item always sits in the toolbar with this icon, whatever the menu resource
        // sets.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // Without refresh the item is removed and refreshItem is null, so showRefreshAction only
        // records requests.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed shows its spinner now.
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any mode other than SEQUENTIAL checks the shuffle-on item.
        menu.findItem(getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on
                : R.id.shuffle_mode_off).setChecked(true);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The checked repeat item follows the saved mode; for example ALL_TRACKS checks
        // repeat_mode_all.
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
                : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The refresh item rebuilds the playlist through the manager.
            expandPlaylist();
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            // Without a service there is no action, and sendToService ignores null.
            sendToService(audioService == null ? null : audioService.getStopAction());
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            // Menu choices pass no toast text, so unlike the indicator buttons they change the
            // mode silently.
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE
                    : Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if ((id == R.id.repeat_mode_off || id == R.id.repeat_mode_all
                || id == R.id.repeat_mode_single) && playlist != null) {
            // Repeat items do nothing while there is no playlist, falling through to this branch's
            // test.
            setRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                    : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
                    : Playlist.RepeatMode.OFF, null);
        } else if (id == R.id.share) {
            // What the service plays (its title, then a shown uri), else this playlist's current
            // track, else the app's name.
            String stuffToShare = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getTrackTitle();
                // The no_track placeholder is never shared; a title "Song" with a shown uri gives
                // the listening_to text for "Song", a space, then the uri.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    stuffToShare = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.showsUri()) {
                    stuffToShare += (stuffToShare.length() > 0 ? " " : "") + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                stuffToShare = formatNowPlaying(playlist.getCurrentItem());
            }
            share(stuffToShare);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void share(String text) {
        // An empty text falls back to the app's label, so something is always shared.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, AppColors.getDisplayName(this, AppColors.getDisplayNameId(this)));
        }
        // ACTION_SEND with text/plain lets the user choose the app that receives the text.
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        // With the item present the spinner is showing and nothing is pending; without it the
        // request is kept for onCreateOptionsMenu.
        refreshInProgress = refreshItem == null;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /*** Shuffle and repeat ***/

    /** Applies the mode to this playlist and the service's (shuffling it unless it already has this order), and persists it. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        boolean shuffle = mode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (shuffle) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from this one, so a list
            // shared by both is not shuffled twice.
            if (shuffle && !(playlist != null && audioPlaylist.matchesOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes at once, so the mode is stored before the toast appears and before the
        // next read of the prefs.
        getPlayerPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        showToast(toastMsg);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            // The service keeps the repeat mode itself, while shuffle goes onto its playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        getPlayerPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(toastMsg);
    }

    /** Shuffle on shows in primaryColor, off in inactiveColor. */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(
                mode == Playlist.ShuffleMode.SHUFFLE ? primaryColor : inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    /** Repeat off shows in inactiveColor; one track has its own icon. */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps the icon; ALL_TRACKS and OFF share the plain icon and differ only in
        // tint.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        repeat.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(mode == Playlist.RepeatMode.OFF ? inactiveColor : primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private SharedPreferences getPlayerPrefs() {
        // One preferences file holds both modes for every playlist screen, so a mode set here also
        // applies on Audio198203.
        return getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // OFF when nothing has been stored.
        return Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when nothing has been stored.
        return Playlist.ShuffleMode.valueOf(getPlayerPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void showToast(String text) {
        // A null or empty text shows nothing, which keeps menu choices silent.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    /*** The playlist manager ***/

    private Intent managerIntent(String action) {
        // For example action "LOAD" gives managerPrefix() + "action.LOAD", addressed to the
        // manager class, with FILENAME Audio198201_playlist.json.
        return new Intent(managerPrefix() + "action." + action, null, this, manager())
                .putExtra(PM + "FILENAME", name() + "_playlist.json");
    }

    /** The manager rebuilds the playlist from the arrays and saves it; the template goes first. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = playlistName();
        // The template is handed to the manager before the intent is sent, so it holds the name
        // and modes when EXPAND is handled.
        setManagerPlaylist(withModes(expander).build());
        int[] arrays = trackArrays();
        startService(managerIntent("EXPAND")
                .putExtra(PM + "FILES_RES_ID", arrays[0])
                .putExtra(PM + "TITLES_RES_ID", arrays[1])
                .putExtra(PM + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(PM + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(PM + "SAVE_AFTER_EXPANDING", true));
        // The spinner runs until PLAYLIST_EXPANDED or an expanding error hides it.
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        startService(managerIntent("LOAD").putExtra(PM + "MAX_AGE_MILLISECS", maxAgeMillisecs));
    }

    private void savePlaylist() {
        // This screen's list is handed to the manager first, since the manager saves the list it
        // holds.
        setManagerPlaylist(playlist);
        startService(managerIntent("SAVE"));
    }

    /** A loaded or expanded playlist replaces this one, with the user's modes; the service gets it when it held no list or the old one. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example this leaves "broadcast.PLAYLIST_LOADED" from the full action name.
            String action = intent.getAction().substring(managerPrefix().length());
            boolean loaded = action.equals("broadcast.PLAYLIST_LOADED");
            if (loaded || action.equals("broadcast.PLAYLIST_EXPANDED")) {
                // Decided before playlist is replaced, because sameAs has to compare against the
                // list the service held.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist list = managerPlaylist();
                if (list != null) {
                    playlist = list;
                    // The saved modes override those stored in the loaded file.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    syncPlaylists();
                    refreshPlaylistView();
                    updateShuffleIcon(playlist.shuffleMode);
                    updateRepeatIcon(playlist.repeatMode);
                    if (loaded) {
                        // A loaded list is saved straight back, now carrying the current modes.
                        savePlaylist();
                    }
                    // Based on the old list, so a service that played it gets the new list even
                    // where syncPlaylists skipped it.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only a load refreshes the controls; an expansion ends the spinner instead.
                    if (loaded) {
                        updatePlayerUi();
                        blinkIfPaused();
                    }
                }
                if (!loaded) {
                    hideRefreshAction();
                }
            } else if (action.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                // With no usable saved file, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if (action.equals("broadcast.ERROR") && PlaylistStatus.ERROR_EXPANDING.name()
                    .equals(intent.getStringExtra(PM + "STATUS"))) {
                // Other manager errors leave the spinner as it is.
                hideRefreshAction();
            }
        }
    }

    /** Hands this playlist to the service, taking over the service's current track when its list is the same one. */
    private void syncPlaylists() {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginSync();
                // An identical list needs no index fix; an equivalent one takes the service's
                // position; an unrelated one returns here and the service is not touched.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.sameAs(playlist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    AudioItem item = audioService.getCurrentItem();
                    // The service's index counts only while it still points at the item it plays;
                    // otherwise the item is looked up in this list, then by its uri.
                    if (currentIndex == -1 || !AudioItem.isSame(serviceList.getItem(currentIndex), item)) {
                        currentIndex = item == null ? -1 : playlist.indexOf(item);
                        if (currentIndex == -1 && item != null) {
                            currentIndex = playlist.indexOf(item.uri);
                        }
                    }
                    // An index that was not found (-1) leaves this list's current index unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service has a list.
                playlist.playerState = audioService.getPlayerState();
            }
            // A service that had no list gets this one too.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /*** The list and the player ***/

    /** Binds the playlist to the list, then plays a track a notification asked for. */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter == null) {
            // The first call creates the adapter with this screen as click and context menu
            // listener; later calls only swap its list.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout()));
        } else {
            adapter.setPlaylist(playlist);
        }
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            // Only a stopped service, or one paused on another playlist, starts the track.
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist()))) {
                playTrack(autoPlayTrack);
            }
            // The request is dropped even if the service refuses it, so it runs at most once.
            autoPlayTrack = -1;
        }
    }

    private void notifyList() {
        if (recycler.getAdapter() != null) {
            recycler.getAdapter().notifyDataSetChanged();
        }
    }

    private boolean isPlayingPlaylist() {
        // Uses sameAs rather than identity, so an equivalent list held by the service counts.
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /** Rebuilds the controls from the service; they apply only while it plays this playlist. */
    private void updatePlayerUi() {
        if (isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's range is the track duration, so progress, seekTo and getPosition share
                // one unit.
                seekBar.setMax(audioService.getDuration());
                // A title from saved state or a broadcast is kept unless it is missing or the
                // no_track placeholder.
                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int pos = audioService.getPosition();
                // A negative position is clamped to 0 on the bar, and setTime shows it as 0:00.
                seekBar.setProgress(Math.max(pos, 0));
                setTime(currentTimeView, pos);
                setTime(totalTimeView, audioService.getDuration());
                if (audioService.isPlaying()) {
                    // Starts the one-second poll, which posts itself again only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Replaced on each call; user seeks reach the service only while it still plays this
            // playlist, but the time label always follows the drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTime(currentTimeView, progress);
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
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTime(currentTimeView, 0);
            setTime(totalTimeView, 0);
            setTrackTitle(getString(R.string.no_track));
            // Away from this playlist the time stops blinking and the rows are redrawn.
            stopBlinking();
            notifyList();
        }
    }

    /** Pause shows only while the service plays this playlist; play shows otherwise. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /** Moves the current index and, with a service, hands it the playlist and plays the track. */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        // The index moves even without a service, so the selection follows the tap.
        playlist.setCurrentIndex(index);
        // An index with no item, or no service yet, only moves the selection.
        if (playlist.getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setForceStart(false);
            // The play action carries TRACK_INDEX; startService delivers it even though the
            // service is bound.
            startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra(P + "extra.TRACK_INDEX", index));
            updatePlayerUi();
        }
    }

    private void sendToService(String action) {
        // A null action, from a missing service, is ignored.
        if (action != null) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    private void setTrackTitle(String title) {
        // statusText also goes into saved state and decides whether updatePlayerUi may replace the
        // title.
        statusText = title;
        titleView.setText(title);
    }

    /** -1 (none) shows as 0:00. */
    private static void setTime(TextView view, int millis) {
        // For example 0 and -1 both show 0:00; any positive value goes through TimeFormat.
        view.setText(millis > 0 ? TimeFormat.format(millis) : "0:00");
    }

    /** Stops the paused-state blinking of the current time. */
    private void stopBlinking() {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void blinkIfPaused() {
        if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            // A paused track shows as a blinking current time.
            blinker.start();
        }
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // After the service reference is lost the poll simply ends.
            if (audioService != null) {
                int pos = audioService.getPosition();
                seekBar.setProgress(pos);
                setTime(currentTimeView, pos);
                if (audioService.isPlaying()) {
                    // Posts itself every 1000 ms while playing; onStop removes it.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility; stopBlinking forces the time visible again.
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /** A service with no tracks gets this playlist; one with the same list keeps its own, which this screen adopts. */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service object; its get() may return null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            blinkIfPaused();
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A missing or empty service list is replaced by this one.
                boolean empty = audioPlaylist == null || audioPlaylist.size() == 0;
                if (empty) {
                    audioService.setPlaylist(playlist);
                } else if (playlist.sameAs(audioPlaylist)) {
                    // For an equivalent list this screen adopts the service's object, so both
                    // share one current track.
                    playlist = audioPlaylist;
                    ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(audioPlaylist);
                }
                // The start position is reset only when the service now holds this screen's list.
                if (empty || playlist == audioPlaylist) {
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                }
                // A track asked for by a notification plays once the service exists.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            // The icons follow the stored prefs, not the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Selects the shared cache file, merges this screen's old one into it and reconciles the list. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared file is selected before merging, so this screen's old records go into
            // audio_cache.dat.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(name() + "_cache.dat");
            // A new sync runs on every connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };

    /** Reconciles the cache records with the files on disk and with what the player plays. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... nothings) {
            // The fields are read once into locals, since the main thread can change them while
            // this runs.
            AudioCacheService cache = audioCacheService;
            // false means nothing changed, so onPostExecute leaves the rows alone.
            if (playlist == null || cache == null) {
                return false;
            }
            boolean changed = false;
            // With cache checking off, fileExists below is always false, so every saved record is
            // reset.
            boolean checkLocal = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            AudioService player = audioService;
            boolean isPlayingPlaylist = player != null && playlist.sameAs(player.getPlaylist());
            AudioItem playingItem = isPlayingPlaylist ? player.getCurrentItem() : AudioItem.none();
            // isCancelled ends the loop early.
            for (int i = 0; i < playlist.size() && !isCancelled(); ++i) {
                AudioItem item = playlist.getItem(i);
                if (item == null) continue;
                String uri = item.uri;
                boolean isPlayingItem = isPlayingPlaylist && item.isSame(playingItem);
                if (cache.hasItem(uri)) {
                    // A record whose file is gone is reset.
                    CacheItem cacheItem = cache.getCacheItem(uri);
                    boolean fileExists = checkLocal && isCachedFile(cacheItem.fileName);
                    // A saved record with no file becomes unsaved; a downloaded, unsaved record
                    // becomes saved if its file exists and goes back to NONE if not.
                    if (cacheItem.saved) {
                        if (!fileExists) {
                            cache.setItemSaved(uri, false);
                            changed = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (fileExists) {
                            cache.setItemSaved(uri, true);
                        } else {
                            cache.setItemState(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                    CacheItem.CacheState state = cacheItem.state;
                    // The queue and play states need the player; without it only the file checks
                    // run.
                    if (player == null) {
                        continue;
                    }
                    // Queued items download only with auto-download on, and never for live or
                    // non-downloadable tracks.
                    if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.source.isLive()) {
                            cache.downloadFile(uri);
                        }
                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            && !isPlayingItem) {
                        // A record still marked as playing or streaming for a track the player is
                        // not on becomes STOPPED.
                        cache.setItemState(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                    }
                }
                // The current track's state follows the player even when it had no record: PAUSED
                // when paused, else STREAMING or PLAYING.
                if (isPlayingItem && (player.isPlaying() || player.isPaused())) {
                    cache.setItemState(uri, !player.isPlaying() ? CacheItem.CacheState.PAUSED
                            : player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a finished, uncancelled run that changed something redraws the rows.
            if (!isCancelled() && result) {
                notifyList();
            }
        }
    }

    private boolean isCachedFile(String fileName) {
        // A null or empty name counts as missing; the file is looked for in the cache service's
        // directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /** The controls follow the service's broadcasts while it plays this playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingPlaylist()) {
                return;
            }
            // For example P + "broadcast.ERROR" leaves "ERROR".
            String action = intent.getAction().substring((P + "broadcast.").length());
            if (action.equals("STATE_CHANGED")) {
                switch (AudioService.PlayerState.valueOf(intent.getStringExtra(P + "extra.STATE"))) {
                    // Preparing shows pause and a zero time at once, before playback begins.
                    case Preparing:
                        setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        seekBar.setProgress(0);
                        setTime(currentTimeView, 0);
                        break;
                    case Stopped:
                        seekBar.setProgress(0);
                        setTime(currentTimeView, 0);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared on stop; the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi restarts the position poll along with the rest of the
                        // controls.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The time blinks until play, stop or onStop.
                        blinker.start();
                        break;
                    default:
                        break;
                }
                // The rows redraw on every state change.
                notifyList();
            } else if (action.equals("POSITION_CHANGED")) {
                // Seek broadcasts move the bar without waiting for the next poll; a missing
                // position counts as 0.
                int pos = intent.getIntExtra(P + "extra.SEEK_POSITION", 0);
                seekBar.setProgress(pos);
                setTime(currentTimeView, pos);
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                String title = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                String noTrack = getString(R.string.no_track);
                // Empty text becomes the placeholder; while stopped, a real title is blanked
                // instead of showing the new text.
                if (title == null || title.length() == 0) {
                    title = noTrack;
                } else if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(noTrack)) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (action.equals("ERROR")) {
                String errorMessage = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // An error without a message leaves the title alone.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Play and pause go to the service; prev and next move its queue while it plays this playlist, else this list's selection. */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and starts at its current index,
                // or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                        .putExtra(P + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                        .putExtra(P + "extra.PLAYER_TYPE", 0));
            }
        } else if (viewId == R.id.pause) {
            sendToService(audioService == null ? null : audioService.getPauseAction());
        } else if (viewId == R.id.prev || viewId == R.id.next) {
            boolean next = viewId == R.id.next;
            if (isPlayingPlaylist()) {
                sendToService(next ? audioService.getNextAction() : audioService.getPrevAction());
            } else if (playlist != null) {
                // Off the service, prev and next only move this list's current index and redraw
                // the rows.
                if (next) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.playPrevious();
                }
                notifyList();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles from the stored mode, not from the icon.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS.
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
        }
    }

    /*** Rows ***/

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /** Each entry has a MODE_ group and the track's position as its id. */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(MODE_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            // The ringtone entry appears only on devices with a phone.
            if (hasPhoneService()) {
                menu.add(MODE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            menu.add(MODE_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            menu.add(MODE_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            menu.add(MODE_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        int group = menuItem.getGroupId();
        // Items with id -1 carry no track and go to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        // True only when the service plays this playlist and is on this very track.
        boolean onServiceTrack = audioService != null && playlist != null
                && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        // Live and non-downloadable tracks cannot be cached.
        boolean cacheable = item != null && item.isDownloadable() && !item.source.isLive();
        switch (group) {
            case MODE_RINGTONE:
            case MODE_NOTIFICATION:
            case MODE_ALARM:
                // Sound settings need WRITE_SETTINGS first, then the storage permission.
                if (canWriteSettings()) {
                    setSoundWithPermission(group, index);
                } else {
                    requestWriteSettingsPermission(group, index);
                }
                break;
            case MODE_SHARE:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    share(formatNowPlaying(item));
                }
                break;
            case MODE_TRACK_INFO:
                if (item != null) {
                    // Set before showDialog, because onPrepareDialog reads it to start the fetch.
                    pendingItem = item;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
                break;
            case MODE_CACHE_AND_PLAY:
                // Downloads the track, then plays it through a PendingIntent; the service can have
                // the manager load the playlist first.
                if (cacheable) {
                    Intent startIntent = new Intent(P + "audio.action.PLAY", null, this, AudioService.class)
                            .putExtra(P + "extra.TRACK_INDEX", index)
                            .putExtra(P + "extra.PLAYER_TYPE", 0)
                            .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                            .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", managerPrefix())
                            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    IdGenerator.next(), managerLoadIntent(), PendingIntent.FLAG_IMMUTABLE));
                    if (item.title != null && !item.title.isEmpty()) {
                        startIntent.putExtra(P + "extra.TITLE", item.title);
                    }
                    // Distinct request codes keep the two PendingIntents from matching and
                    // replacing each other.
                    PendingIntent startPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                            startIntent, PendingIntent.FLAG_IMMUTABLE);
                    // A bound cache service starts the download directly; otherwise an intent
                    // starts it with autoplay.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(item.uri, false, true, startPendingIntent);
                    } else {
                        startService(cacheIntent("DOWNLOAD", item).putExtra(P + "extra.AUTOPLAY", true)
                                .putExtra(P + "extra.AUTOPLAY_INTENT", startPendingIntent));
                    }
                }
                break;
            case MODE_DOWNLOAD:
                if (cacheable) {
                    // Without a bound cache service the download is requested through an intent,
                    // without autoplay.
                    if (audioCacheService == null) {
                        startService(cacheIntent("DOWNLOAD", item).putExtra(P + "extra.AUTOPLAY", false));
                    } else {
                        audioCacheService.downloadFile(item.uri);
                    }
                }
                break;
            case MODE_CANCEL_DOWNLOAD:
                if (item != null && audioCacheService != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
                break;
            case MODE_PLAY:
            case MODE_PLAY_NOW:
                playTrack(index);
                break;
            // Pause and stop act only on the track the service plays from this playlist.
            case MODE_PAUSE:
            case MODE_STOP:
                if (onServiceTrack) {
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                    sendToService(group == MODE_PAUSE ? audioService.getPauseAction() : audioService.getStopAction());
                }
                break;
            // The service's current track goes back to 0; the saved progress of the track is reset.
            case MODE_PLAY_FROM_BEGINNING:
                if (audioService != null && playlist != null) {
                    if (onServiceTrack) {
                        audioService.startPosition = 0;
                        audioService.setForceStart(false);
                        audioService.seekTo(0);
                    }
                    if (audioCacheService != null) {
                        // The progress is keyed by playlist.getKey(index), not by the uri.
                        audioCacheService.setItemProgress(playlist.getKey(index), 0);
                    }
                    // The rows redraw only if something was changed.
                    if (onServiceTrack || audioCacheService != null) {
                        notifyList();
                    }
                }
                break;
            case MODE_DELETE_DOWNLOAD:
                if (item != null) {
                    // Without a bound cache service the delete goes through an intent.
                    if (audioCacheService == null) {
                        startService(cacheIntent("DELETE", item));
                    } else {
                        audioCacheService.deleteCachedFile(item.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private Intent cacheIntent(String action, AudioItem item) {
        // The application context is used, and the track's uri goes in FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, getApplicationContext(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", item.uri);
    }

    /**
     * The share line: title "Song", album "A" and year "1999" give "Song (A, 1999)"; no title gives
     * the uri; a shown uri follows after a space. Always through the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item.title != null && item.title.length() > 0) {
            StringBuilder details = new StringBuilder();
            // Album, artist and year join with ", " in that order, skipping empty ones; no album
            // but artist "B" gives "Song (B)".
            for (String detail : new String[] {item.album, item.artist, item.year}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            nowPlaying = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
            if (item.showsUri()) {
                nowPlaying += " " + item.uri;
            }
        } else if (item.uri != null) {
            nowPlaying = item.uri;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /*** Ringtone, notification and alarm sound ***/

    private boolean canWriteSettings() {
        // Before API 23 (M) no grant is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** Only PHONE_TYPE_NONE counts as no phone. */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void clearPendingSound() {
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /** OK runs onOk; cancel, back and outside taps drop the pending request. */
    private void showPermissionDialog(int message, final Runnable onOk) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onOk.run();
                } else {
                    clearPendingSound();
                }
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingSound();
                    }
                })
                .show();
    }

    /** The sound type doubles as the storage permission's request code. */
    private void setSoundWithPermission(final int soundType, int index) {
        // Stored first, so a dialog or permission result can finish the request later.
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, storage[0]) == PackageManager.PERMISSION_GRANTED) {
            // Already granted: the sound is set at once and the pending request is cleared.
            startSetRingtoneService(index, ringtoneType(soundType));
            clearPendingSound();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, storage[0])) {
            showPermissionDialog(R.string.file_save_permission_request, new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(Audio198201.this, storage, pendingSoundType);
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, storage, soundType);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are sound types; code 2, for example, sets the notification sound for
        // pendingTrackIndex.
        if (requestCode >= MODE_RINGTONE && requestCode <= MODE_ALARM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, ringtoneType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request ends whether it was granted or not.
        clearPendingSound();
    }

    /** Opens the system's write settings page for this app; onActivityResult retries the request. */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        showPermissionDialog(R.string.write_settings_permission_request, new Runnable() {
            @Override
            public void run() {
                // The package uri opens this app's own page of the write settings screen.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        .setData(Uri.parse("package:com.mivorio.dev658544.app671843")), RQS_REQUEST_WRITE_SETTINGS);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RQS_REQUEST_WRITE_SETTINGS) {
            // Still not allowed: the request is dropped; otherwise it is retried, which now goes
            // on to the storage permission.
            if (!canWriteSettings()) {
                clearPendingSound();
            } else if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                setSoundWithPermission(pendingSoundType, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static int ringtoneType(int mode) {
        // MODE_RINGTONE gives TYPE_RINGTONE, MODE_NOTIFICATION gives TYPE_NOTIFICATION, and any
        // other value gives TYPE_ALARM.
        return mode == MODE_RINGTONE ? RingtoneManager.TYPE_RINGTONE
                : mode == MODE_NOTIFICATION ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
    }

    /** Refuses without external storage, a playlist or the track, a live stream, and a ringtone without a phone. */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // The label names the sound in the refusal toasts.
        int label = ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound;
        // An invalid index gives a null item rather than an exception.
        AudioItem item = playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getString(label)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getString(label)), Toast.LENGTH_LONG).show();
        } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The item, its playlist folder and the type go to SetRingtoneService.
            startService(new Intent(this, SetRingtoneService.class)
                    .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                    .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", ringtoneType));
        }
    }

    /*** Track info ***/

    /** A live stream's status has arrived (its helper may call from a loader): shown on the main thread. */
    void onTrackMetadataLoaded(final AudioItem item, final AudioMetadata metadata) {
        // Cleared before posting, so a cancel from the progress dialog finds no task to stop.
        cancelTrackInfoRequest();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // With no metadata, or the empty one, the title stays as it is and the status
                // section stays empty, which hides it.
                if (metadata != null && metadata != AudioMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (metadata.getTitle().length() > 0) {
                        // Title "Radio" with stream title "Song" gives "Radio", a blank line, then
                        // "Song".
                        trackInfoTitle = item.title + newline + newline + metadata.getTitle();
                    }
                    // A nonzero status reads as online; listeners, peak, maximum and bitrate
                    // follow, one per line.
                    trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // A stream has no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                prepareTrackInfo();
                trackInfoShown = true;
                // showDialog goes through onPrepareDialog, which fills the views from these
                // fields.
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        if (dialogId == TRACK_INFO_DIALOG) {
            // The view is kept so updateTrackInfo and onSaveInstanceState can reach it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both mark the dialog closed, so it is not restored after
                    // recreation.
                    trackInfoShown = false;
                }
            };
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShown = false;
                        }
                    })
                    .create();
        }
        if (dialogId == GETTING_TRACK_INFO_DIALOG) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch, so a recreated screen does not start it again.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        cancelTrackInfoRequest();
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * The track info dialog is filled from the saved fields; the progress dialog starts the fetch:
     * a live stream's status from its server (unless it failed before), a bundled or other file's
     * own tags.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG) {
            updateTrackInfo();
            return;
        }
        // The dialog id is checked after reading the item; only the progress dialog uses it.
        final AudioItem item = pendingItem;
        if (dialogId != GETTING_TRACK_INFO_DIALOG) {
            return;
        }
        // Nothing to fetch, as after a recreation; the removal is posted because the dialog is
        // being shown in this very call.
        if (item == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
            });
        } else if (item.source.isLive()) {
            // A url that failed before is not asked again; the dialog then opens without status.
            if (item.uri != null && !item.uri.equals(lastBadUrl)) {
                MetadataLoader loader = new MetadataLoader(streamInfoListener(item));
                pendingTask = loader;
                loader.execute(item.uri);
            } else {
                handler.post(infoWithoutMetadata(item));
            }
        } else if (item.isAsset()) {
            AssetInfoLoader assetLoader = new AssetInfoLoader(tagsListener(item));
            pendingTask = assetLoader;
            try {
                // Asset paths are relative to the playlist's folder.
                String folder = playlist.folder;
                // Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses
                // the uri alone.
                assetLoader.execute(getAssets().openFd(folder != null && !folder.isEmpty()
                        ? folder + "/" + item.uri : item.uri));
            } catch (IOException ioe) {
                // An unreadable asset still opens the info dialog, without tags.
                cancelTrackInfoRequest();
                handler.post(infoWithoutMetadata(item));
            }
        } else {
            // Other non-live tracks read tags from the uri itself.
            LocalMetadataTask localTask = new LocalMetadataTask(tagsListener(item));
            pendingTask = localTask;
            localTask.execute(item.uri);
        }
    }

    /** The track info fetch has ended: nothing is pending any more. */
    void cancelTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The track info dialog opens at its top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Fills the track info dialog's views while it is shown; an empty section is hidden. */
    void updateTrackInfo() {
        if (trackInfoShown && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription)) {
                // After layout, so the scroll offset of before a rotation comes back.
                final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scroller.post(new Runnable() {
                    @Override
                    public void run() {
                        scroller.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    /**
     * Heading, line and text share one visibility, and the result tells whether the value was
     * shown.
     */
    private boolean showSection(int heading, int line, int text, String value) {
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setVisibility(visibility);
        if (shown) {
            // A hidden section keeps its old text.
            textView.setText(value);
        }
        return shown;
    }
}
