/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with a bar of music controls that
 * drive a bound AudioService and track states that come from a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when those arrays call for expansion,
 * Audio198210_PlaylistManager loads, expands and saves it through service intents and answers with
 * local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers
 * the receivers, and onStop undoes each step, so field values such as audioService, seekBar and
 * the receivers are only meaningful between those two calls. Shuffle and repeat modes live in
 * shared preferences and are pushed onto both the local and the service playlist. A long press on
 * a row opens a context menu that can set a ringtone, notification or alarm sound after the
 * permission steps, share the track, manage its cache entry or open a managed track info dialog
 * that a background loader fills in.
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
 * Is its own click target for the control buttons, for row taps (which start playback) and for the
 * row context menu builder, so the overrides below are reached through PlaylistAdapter and the
 * views wired in onCreate.
 */
public class Audio198210 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * layoutManager is the link between the list and the scroll position that saveListPosition
     * stores and restoreListPosition reads back.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The activity's working playlist. It is replaced each time the manager broadcasts a loaded or
     * expanded list, and onServiceConnected may swap it for the service's own object when both
     * describe the same list, so after that swap shuffle and index changes made here also act on
     * the service's list.
     */
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; several
     * branches compare it with the no_track string, and onSaveInstanceState stores it under
     * StatusText.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference in place, so every use
     * checks it for null rather than relying on the bound flag.
     */
    private AudioService audioService;
    /**
     * True from the moment bindService is called until onStop, so onStart does not bind twice
     * while a connection is still on its way; onStop unbinds when either this or serviceBound is
     * set.
     */
    private boolean serviceBinding = false;

    /**
     * -1 until onCreate asks AppColors for the id; it feeds the fallback share text built from
     * AppColors.getDisplayName.
     */
    int displayNameId = -1;

    private LocalBroadcastManager broadcastManager;

    // Menu items.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * The running metadata task behind the progress dialog. onDestroy and the progress dialog's
     * cancel listener cancel it; showTrackInfo and cancelTrackInfoRequest only drop the reference
     * once the work has ended.
     */
    MetadataLoadTask pendingTask;

    // Used to save details so we can restore them if track info viewer is re-opened.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG; updateTrackInfo fills it and
     * onSaveInstanceState reads its scroll offset, so it stays null until the dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK and cancel listeners; updateTrackInfo
     * fills the views only while it is true, and onCreate uses it to skip the playlist age check.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area; saved on rotation, reset to 0 for each new track
     * and replayed by a posted scrollTo in updateTrackInfo.
     */
    int trackInfoScrollY;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. MODE_TRACK_INFO sets it before showDialog,
     * onPrepareDialog reads it to choose a loader, and onSaveInstanceState parcels it under
     * GettingTrackInfo so a rotation mid-fetch restarts the request.
     */
    AudioItem pendingItem;
    /**
     * The last live stream url whose metadata load returned nothing; isDifferentFromLastBad uses it
     * so that url is not fetched again. Only one url is remembered.
     */
    volatile String lastBadUrl;  // Bad metadata url.

    // Menu item references
    private boolean shareVisible = true;
    /**
     * Whether the refresh menu item is kept at all; onCreate sets it when the playlist is
     * expandable, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefresh;
    /**
     * Records that refresh progress should be showing; showRefreshAction sets it only while no
     * menu item exists yet, so onCreateOptionsMenu can show the progress once the menu is built.
     */
    private boolean refreshInProgress;
    private MenuItem refreshItem;

    /**
     * Looked up again on every updatePlayerUi call and nulled in onStop, so a broadcast arriving
     * while it is null skips the seek bar updates.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Both colors are placeholders until applyThemeColors runs at the end of onCreate and again
     * from onToolbarSwatchReady; primaryColor tints active controls and accentColor the inactive
     * shuffle and repeat states.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    // Whether the player service is bound.
    private boolean serviceBound = false;
    /**
     * Which visibility the blinker applies next to the current time label; each blinker tick flips
     * it.
     */
    private boolean blinkOn = false;

    private AudioCacheService audioCacheService;
    /**
     * Set to true at bind time in onStart, before the connection arrives, so a later onStart does
     * not bind the cache service a second time; onStop unbinds when it is true.
     */
    private boolean cacheServiceBound;
    private CacheBinding cacheBinding;

    private static boolean firstRun = true;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int initialRotation = -1;

    /**
     * Whether the track arrays need the playlist manager to expand them; it chooses between
     * loading through the manager and building the list directly, and it decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Set when the activity hands over a retained object for a configuration change and cleared in
     * onPause.
     */
    private boolean retainedForConfigChange;
    private CacheSyncTask cacheSyncTask;
    /**
     * autoPlayTrack comes from the launch intent's AutoPlayTrack extra; refreshPlaylistView or
     * onServiceConnected consumes it once both a playlist and the service exist, resetting it to
     * -1 so the track starts only once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Each receiver is non-null only while registered with the LocalBroadcastManager, which
     * happens in onStart; onStop unregisters each one and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;

    /**
     * Hold a ringtone, notification or alarm request across the permission dialogs and the system
     * settings screen; -1 in either field means nothing is pending.
     */
    int pendingSoundType = -1;
    int pendingTrackIndex = -1;

    /**
     * Request code for the write settings screen; onActivityResult checks it before retrying the
     * sound request.
     */
    private static final int RQS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Used twice: as context menu group ids, so onContextItemSelected can tell actions apart, and,
     * for ringtone, notification and alarm, as runtime permission request codes that
     * onRequestPermissionsResult switches on.
     */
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
     * Ids for the managed dialogs created in onCreateDialog and refreshed in onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Preferences key for the first fully visible row, written by saveListPosition and read by
     * restoreListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * Static, so one ParentNavigation instance serves every instance of this activity.
     */
    private static MivorioActivity.ParentNavigation parentNavigation = new MivorioActivity.ParentNavigation();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentNavigation with this activity and the key material.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is cached so showRefreshAction and hideRefreshAction can expand or collapse
        // it later; removing the item also clears the reference so those calls do nothing.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position first, because the expanded list replaces the
                // adapter's data and refreshPlaylistView scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop is sent as a service intent carrying the service's own stop action and
                // class, so it reaches the running player even without a playlist here.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat modes are applied only when a playlist has been loaded.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // The text is built in steps: when the service has a track, its title is wrapped
                // in listening_to unless it is empty or equals the no_track text, and the item's
                // uri is appended after a space when the item shows it. For title Song and uri x,
                // the result is the listening_to text for Song followed by a space and x.
                String stuffToShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Showing now playing?
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        stuffToShare = getString(R.string.listening_to, nowPlaying);
                    }

                    // Data URI for audio?
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.showsUri()) {
                        if (stuffToShare.length() > 0) {
                            stuffToShare += " ";
                        }
                        stuffToShare += playingItem.uri;
                    }
                } else {
                    // Without a track in the service, the playlist's current item, if one is
                    // selected, is formatted by formatNowPlaying instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        stuffToShare = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                // When both sources gave nothing, the share text names the app's display name
                // through the same listening_to format.
                if (stuffToShare.length() == 0) {
                    stuffToShare = getString(R.string.listening_to,
                            AppColors.getDisplayName(this, displayNameId));
                }

                // A plain text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stuffToShare);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL ticks the shuffle on entry.
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                // OFF and any other value fall through to the repeat off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view.
     */
    private void showRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        // Without a menu item yet, remember to show the progress once the menu is created.
        refreshInProgress = refreshItem == null;
    }

    /**
     * Clearing refreshInProgress here also stops a menu that is rebuilt later from showing the
     * progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
     * saves the mode under PLAYLIST_MODE and optionally shows a toast. The local list is shuffled
     * whenever shuffle is chosen, while the service list is shuffled only when its order does not
     * already match the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Compare playlist orders so we don't need to shuffle again.
                boolean matches;
                // With no local playlist there is nothing to compare against, so the service list
                // is shuffled on its own.
                if (playlist != null) {
                    matches = audioPlaylist.matchesOrder(playlist);
                }
                else {
                    matches = false;
                }
                if (!matches) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save shuffle state preference.
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                // The enum name is stored so loadShufflePref can turn it back with valueOf; commit
                // writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist field, redraws
     * the indicator, saves the mode under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // Set directly on service and playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save repeat state preference.
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and tint it with the inactive accentColor;
     * SHUFFLE keeps the current drawable and tints it with primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in accentColor, ALL_TRACKS uses the same
     * icon in primaryColor, and ONE_TRACK switches to the repeat one icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themePrimaryColor = ThemeAttributes.getColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(themePrimaryColor);
                    // This later call replaces the filter set just above, so the icon ends up
                    // tinted primaryColor.
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts a manager EXPAND request. The intent carries only resource ids and a file name, so
     * the starting playlist is built here with the current modes and the owner class name and
     * handed over through the manager's static setter before startService. The manager saves after
     * expanding because of SAVE_AFTER_EXPANDING, and the answer arrives as PLAYLIST_EXPANDED or
     * ERROR, both of which hide the progress shown at the end.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(
                "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio198210_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio198210/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio198210_PlaylistManager.setPlaylist(expander.build());

        managerIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio198210_track_files);
        managerIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio198210_track_titles);
        managerIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio198210_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio198210_track_types);
        managerIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198210_playlist.json");
        managerIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved json playlist, passing the age limit; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from
     * the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent managerIntent = new Intent(
                "com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.action.LOAD", null, this,
                Audio198210_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198210_playlist.json");
        managerIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(managerIntent);
    }

    /**
     * The playlist itself goes through the manager's static setter and only the file name travels
     * in the intent, so setPlaylist is called before startService hands the request over.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.action.SAVE", null,
                this, Audio198210_PlaylistManager.class);

        managerIntent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198210_playlist.json");

        Audio198210_PlaylistManager.setPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Returns at once when the recycler is missing. The first call creates the adapter with this
     * activity as click and context menu listener, later calls only swap the playlist into it, and
     * then the saved scroll position is replayed. With both a playlist and a service, a pending
     * autoPlayTrack or autoPlayPending request is handled here.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio198210);
            recycler.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, playTrack(3)
            // runs and the field returns to -1.
            if (autoPlayTrack >= 0) {
                // Check if we need to load the playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.sameAs(servicePlaylist);
                // Playback starts only when the service is stopped, or is paused on a
                // different playlist. A service already on this playlist is left alone, but
                // autoPlayTrack is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    // Start a new stream.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a requested track or a pending start there is nothing more to do, and
                // autoPlayPending is already false.
                if (!autoPlayPending) {
                    return;
                }
                // Check if we need to load the playlist.
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean same = playlist.sameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    // Start a new stream.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shows the service state only when the service is playing this playlist: the bar is enabled,
     * its maximum becomes the duration, the labels show position and total, and the updater is
     * scheduled while playing. Otherwise every control goes back to its idle state and the rows
     * are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean isPlayingPlaylist = audioService != null && isPlayingPlaylist();
        if (audioService != null && isPlayingPlaylist) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Update title display. This happens after loading, to ensure we show actual track title.
                if (titleView != null && statusText != null) {
                    String noTrack = getString(R.string.no_track);
                    if (statusText.equals(noTrack)) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                } else {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int pos = audioService.getPosition();
                String curTime;
                // -1 from getPosition means no position is known, which shows as 0:00; for example
                // position 75000 goes to the bar as 75000 and to the label through TimeFormat.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    curTime = TimeFormat.format(pos);
                } else {
                    curTime = "0:00";
                    seekBar.setProgress(0);
                }
                setCurrentTime(curTime);
                // If it's a stream, set the total time to 0.
                int duration = audioService.getDuration();
                String totalTime;
                // A duration of -1, as for a stream, shows as 0:00 total.
                if (duration != -1) {
                    totalTime = TimeFormat.format(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    // progressUpdater posts itself again every 1000 ms while the service keeps
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when the service still plays this
                    // playlist; the label follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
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
            if (seekBar != null) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Every row is redrawn so none keeps showing a playing or paused state.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button appears only when the service is playing and the playlist it plays is this
     * one; otherwise the play button shows. Both views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = false;
        if (isPlaying) {
            if (isPlayingPlaylist()) {
                play = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the row as current, then starts the service with a play intent for that index after
     * handing it this playlist with start position 0. Nothing is sent when the adapter returns no
     * item or the service is not known yet. For index 2 the intent carries TRACK_INDEX 2.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Ensure playlist is set.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setForceStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // When not bound yet, the same intent is used to bind, and onServiceConnected then
                // refreshes the UI; a bound service lets the UI refresh right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState can still keep
     * the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The blinker may have left the time label invisible, so stopping it also forces the label
     * visible; both steps need the label to have been looked up already.
     */
    private void stopBlinking() {
        // Turn off blinking.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the seek bar and the current time label after playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Connection for the player service, the place where a pending auto-play and the playlist
     * handover meet once the service is known.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceReference, so the service
            // must hand out a ServiceBinder for this cast to hold.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // A service that is paused on this playlist makes the time label blink straight away.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlayerState serviceState = audioService.getPlayerState();
                if (serviceState == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If we're waiting for a service to start up, give the player our playlist object.
            // This allows handing off the same playlist that was loaded.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes the activity's
                // playlist.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Ensure playlist is set.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                }
                else if (playlist.sameAs(audioPlaylist)) {
                    // When both describe the same list, the activity adopts the service's object
                    // and gives it to the adapter, so index changes by either side show in both.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A track requested by the launch intent wins over a plain pending start; both
                // flags are cleared so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: it selects the shared cache database file, merges this
     * activity's older cache file into it, and only then starts CacheSyncTask, so the sync sees
     * the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Select the cache database file.
            audioCacheService.selectFile("audio_cache.dat");

            // Load old data file into new database.
            audioCacheService.loadAndMerge("Audio198210_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio198210.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Builds listening text from the item's title, album, artist and year. Empty details are
     * skipped and the rest are joined with commas in brackets: title Song, no album, artist Band,
     * year 1999 gives Song (Band, 1999). The uri is appended after a space when the item shows it,
     * an item without a title falls back to its uri, and the result is always wrapped in the
     * listening_to format, even for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    String details = title + " (";
                    if (showAlbum) {
                        details += album;
                        if (showArtist) {
                            details += ", " + artist;
                        }
                        if (showYear) {
                            details += ", " + year;
                        }
                    } else if (showArtist) {
                        details += artist;
                        if (showYear) {
                            details += ", " + year;
                        }
                    } else if (showYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                if (item.showsUri()) {
                    String uri = item.uri;
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    nowPlaying = title + uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * True only when the service, the local playlist and a matching service playlist all exist,
     * compared with sameAs.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Defaults to true when no TelephonyManager is available; only a phone type of NONE reports
     * that the device has no phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the cache service is bound and a non-empty file name exists in its cache
     * directory.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MODE_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
                menu.add(MODE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(MODE_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(MODE_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(MODE_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group) {
            case MODE_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MODE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MODE_RINGTONE, index);
                    }
                }
                break;

            case MODE_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MODE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(MODE_NOTIFICATION, index);
                    }
                }
                break;

            case MODE_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MODE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(MODE_ALARM, index);
                    }
                }
                break;

            // Builds the share text for the chosen row rather than for the playing track; a
            // missing item or playlist shows an error toast and nothing is shared.
            case MODE_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = formatNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppColors.getDisplayName(this, displayNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual metadata load.
            case MODE_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            // Only downloadable items that are not live sources qualify. A PLAY intent for the
            // player service is prepared with the index, player type, playlist id, manager prefix,
            // optional title and a nested PendingIntent that lets the service load the playlist,
            // and that intent is wrapped so the cache service can fire it once the download ends.
            case MODE_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Distinct request codes keep this PendingIntent from being matched with
                        // an earlier one for the same service and action, because the system
                        // treats PendingIntents that differ only in extras as the same.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev658544.app671843.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            startIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        startIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio198210_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev658544.app671843.extra.TITLE", title);
                        }
                        // Lets the service ask the playlist manager to load the playlist.
                        Intent loadIntent = Audio198210_PlaylistManager.createLoadIntent(this,
                                "Audio198210_playlist.json");
                        startIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // Try to cache, then play.
                        PendingIntent startPendingIntent =
                                PendingIntent.getService(this, requestCode, startIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (startPendingIntent != null) {
                            // A bound cache service gets the download call directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the pending start intent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.uri, false, true, startPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev658544.app671843.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY_INTENT",
                                        startPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MODE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Mirrors the cache and play path without autoplay: the intent is used
                        // when the cache service is not bound, the direct call when it is.
                        if (audioCacheService == null) {
                            // Start the audio cache download service.
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev658544.app671843.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case MODE_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MODE_PLAY:
            case MODE_PLAY_NOW:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing, so a menu opened on another row leaves playback alone.
            case MODE_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause the player.
                        audioService.startPosition = 0;
                        audioService.setForceStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case MODE_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Stop the player.
                        audioService.startPosition = 0;
                        audioService.setForceStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // On the playing row it seeks to 0 and clears the stored progress; on any other row
            // only the stored progress, keyed by playlist.getKey, is cleared. The rows are redrawn
            // whenever either happened.
            case MODE_PLAY_FROM_BEGINNING: {
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Reset the player.
                        audioService.startPosition = 0;
                        audioService.setForceStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getKey(index), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getKey(index), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through an intent when the cache service is not bound, or
            // through a direct call when it is.
            case MODE_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev658544.app671843.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Empty or null text shows nothing; the single Toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio198210_activity_title);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev658544.app671843.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's playlist, reapply the
     * saved modes, merge it with the service's list, redraw, and hand it to the service when the
     * service had no list or the same list. NOT_LOADED falls back to expanding, and ERROR stops
     * the progress only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the previous local list.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                // Make sure repeat and shuffle mode are still set.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio198210_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync in case the service has a different version of the list.
                    syncPlaylists();

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after a load writes the list back together with the modes just
                    // applied.
                    savePlaylist();

                    // If edits were made to the new playlist, set it on the service.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // Start the blinker if paused.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlayerState serviceState = audioService.getPlayerState();
                        if (serviceState == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without a save, since the expand request itself asked the
                // manager to save afterwards.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                // Make sure repeat and shuffle mode are still set.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio198210_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync in case the service has a different version of the list.
                    syncPlaylists();

                    // Update the list.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If edits were made to the new playlist, set it on the service.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager's playlist is null, so the refresh progress never
                // stays stuck after an expansion reply.
                hideRefreshAction();

            } else if ("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name. Only ERROR_EXPANDING stops the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist, so events about
     * another list leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev658544.app671843.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Update the UI for playing state.
                switch (state) {
                    // Preparing shows the new title and the pause button, and resets the time
                    // display to 0:00 before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopping resets the bar and the time display, and blanks the title unless it
                    // is already the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the time label blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // After any state change the rows are redrawn so the playing row's indicator
                // follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev658544.app671843.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar from the last updatePlayerUi call; with it
                // nulled in onStop they are dropped.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev658544.app671843.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev658544.app671843.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a real text is blanked while the
                // service is stopped unless the status already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    // Clear the status line if the service is stopped.
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev658544.app671843.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev658544.app671843.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.ERROR_MESSAGE");
                // Show the message in the status field.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Before Android M an app could write system settings without asking, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to onCancel.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        listener)
                .setNegativeButton(android.R.string.cancel,
                        listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stores the request first, so the permission callbacks know which sound and track to set.
     * Without storage permission it either explains through a dialog or asks directly, using
     * soundType as the request code that onRequestPermissionsResult switches on. With permission
     * it starts the ringtone service for the chosen type and clears the pending fields.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingSoundType, which still equals
                                        // soundType unless the request was cleared in between.
                                        ActivityCompat.requestPermissions(Audio198210.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button clears the pending
                                        // request, so a later permission result cannot act on it.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            switch (soundType) {
                case MODE_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MODE_NOTIFICATION:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MODE_ALARM:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MODE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MODE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and asks through a dialog whether to open the system screen that grants
     * write settings for this package; onActivityResult picks the request up again under
     * RQS_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev658544.app671843"));
                                startActivityForResult(intent, RQS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index and an item, a source
     * that is not live, and a phone service when the type is ringtone. Each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; the callers above pass only those three types.
     */
    private String getRingtoneLabel(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Each run copies the service position to the bar and the label and reposts itself after 1000
     * ms while the service plays. A position of -1 shows 0:00, and the SeekBar keeps the -1
     * progress within its range. The chain ends once the service stops playing, the seek bar is
     * nulled or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; stopBlinking stops the
     * timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible as with an empty
     * list, together with the playlist's player state and current index, in this activity's
     * private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrack == -1) {
                firstVisibleTrack = 0;
            }
            SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleTrack);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, defaulting to 0; it needs layoutManager, which onCreate creates.
     */
    private void restoreListPosition() {
        SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
        if (data != null) {
            int firstVisibleTrack = data.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleTrack);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio198210_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Set the controls layout.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout root keeps the id it has in its own layout file.
            musicControlsStub.setInflatedId(View.NO_ID);
            // Inflate the ViewStub by instantiating the referenced resource.
            View inflatedStub = musicControlsStub.inflate();
            if (inflatedStub == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Activate the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The activity is the click listener for every control button, and onClick tells them
            // apart by view id.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (displayNameId == -1) {
            displayNameId = AppColors.getDisplayNameId(this);
        }

        // True while track info is shown or being fetched.
        boolean trackInfoActive;
        // A saved bundle restores the track info fields, the refresh flags and the status line; a
        // saved pendingItem counts as track info being active because the fetch restarts.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Check for track selection from notification.
        Intent intent = getIntent();
        if (intent != null) {
            // A track index passed in the intent is kept for playback once both the playlist and
            // the service exist; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it; otherwise the list is
        // built straight from the four resource arrays and shown at once.
        if (!Audio198210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio198210_track_types, R.array.Audio198210_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Don't check age if showing track details.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio198210/playlist_5";
                Playlist.PlaylistExpander source = expander.setSource(this, R.array.Audio198210_track_files,
                        R.array.Audio198210_track_titles,
                        R.array.Audio198210_track_descriptions,
                        R.array.Audio198210_track_types);
                source.expandMode = Playlist.ExpandMode.AUTOMATIC;
                source.shuffleMode = getShuffleMode();
                source.repeatMode = getRepeatMode();
                source.ownerClassName = getClass().getName();
                playlist = source.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist; the flags are
            // worked out only on a fresh start because a saved bundle already restored them, and
            // an expansion already running shows the refresh progress.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio198210_track_types, R.array.Audio198210_track_files);
            }
            if (Audio198210_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        // Ads are loaded once the layout and the controls exist.
        AdHelper.loadAds();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.restart();
            PlaylistStatus status = Audio198210_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev658544.app671843.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = true;
            bindService(new Intent("com.mivorio.dev658544.app671843.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev658544.app671843.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev658544.app671843.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev658544.app671843.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev658544.app671843.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev658544.app671843.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Each receiver is created only when its field is null, which matches the null
                // reset in onStop and keeps a single registration per start.
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev658544.app671843.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app671843.Audio198210.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onDestroy() {
        // Cancelling the metadata task keeps its result from reaching a destroyed activity, and
        // the service reference is dropped with it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio198210_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, since bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;   // Don't leak.
        seekBar = null;
        hideRefreshAction();
        // A paused player's blink ends with the screen; the connection on the next start blinks
        // again.
        stopBlinking();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();
    }

    // Hands the loaded playlist to the player service, keeping the service's current track.
    private void syncPlaylists() {
        // A service list that is identical needs no index work; one that is not identical and not
        // the same list makes the method return before anything is handed over. For the same list
        // in another version, the service's current item is looked up in the new list by item and
        // then by uri. Example: the service plays X at index 4 of its list, the new list holds X
        // at 6, so index 6 becomes current.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginSync();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.sameAs(playlist)) {
                        return;
                    }
                    // Track audioService's current index if different.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Update the current track.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the new list
                    // keeps its own current track.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's player state so rows show the right state.
                playlist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no list yet, which gives it the activity's list
            // directly.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A named preferences file kept apart from the getPreferences file that holds the scroll
     * position; it stores the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev658544.app671843.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first; because loadRepeatPref returns OFF by default whenever the
     * preferences exist, the playlist and service fallbacks run only when getPlayerPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            String mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            String mode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    /***      Task classes    ***/

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio198210 activity;

        @Override
        protected Boolean doInBackground(Void... nothings) {
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean changed = false;
                // With checkLocal false, isCachedFile is never consulted, so every saved item is
                // treated as having no file and is marked unsaved.
                boolean checkLocal = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // When the service plays another list, every item is compared with
                    // AudioItem.none() instead, so none counts as playing.
                    if (isPlayingPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.none();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        String uri;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        uri = item.uri;
                        boolean isPlayingItem = item.isSame(playingItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            // If not saved to a real file, file no longer exists.  Reset state.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A saved entry whose file is not found is marked unsaved.
                            if (cacheItem.saved) {
                                boolean fileExists = checkLocal && activity.isCachedFile(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = checkLocal && activity.isCachedFile(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Download queued items.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Completed playback?
                                if (!isPlayingPlaylist || !isPlayingItem) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Update the state of the playing item.
                        if (isPlayingPlaylist && isPlayingItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setItemState(uri, state);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        String uri;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            // If not saved to a real file, file no longer exists.  Reset state.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                boolean fileExists = checkLocal && activity.isCachedFile(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = checkLocal && activity.isCachedFile(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                return changed;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /***** onClick handlers ****/

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and starts its current index, or index 0 with no
        // playlist. Prev and next go through the service while it plays this list; otherwise they
        // move the local current index and redraw the rows. The two indicators cycle the modes.
        if (view == null) return;
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Ensure playlist is set.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.playPrevious();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode shows a toast for
            // the new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /***** Events *****/

    private static String getEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /*** Dialog support ***/

    private boolean isDifferentFromLastBad(String url) {
        // A null url counts as not different, so it is never fetched.
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Clears the pending fields and posts the dialog work through handler. The posted step removes
     * the progress dialog, fills the track info fields and shows TRACK_INFO_DIALOG; artist, album
     * and year are always cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final AudioMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        // Show the track info dialog.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Save the data so we can restore it after rotation.
                    if (metadata != null && metadata != AudioMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The metadata title goes two line breaks below the item title when
                        // present.
                        if (metadata.getTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getTitle();
                        else
                            trackInfoTitle = item.title;
                        // The stream block stacks online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one line each.
                        trackInfoShoutcast = getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        final Dialog dialog;
        switch (dialogId) {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops a running loader and removes the dialog
                    // so the next request builds a new one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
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

    /** Fills the track info dialog's views from the saved fields while it is being shown. */
    void updateTrackInfo() {
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Initialize the track info dialog with current data and metadata.
                View childView;
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                childView = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text appear only when its field holds text,
                // and collapse with GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (childView != null)
                        childView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (childView != null)
                        childView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                childView = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (childView != null)
                        childView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (childView != null)
                        childView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                childView = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (childView != null)
                        childView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (childView != null)
                        childView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                childView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (childView != null)
                        childView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (childView != null)
                        childView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                childView = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (childView != null)
                        childView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can take effect.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (childView != null)
                        childView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
        case TRACK_INFO_DIALOG:
            updateTrackInfo();
            break;
        case GETTING_TRACK_INFO_DIALOG:
            final AudioItem playlistItem = pendingItem;
            if (playlistItem != null) {
                if (playlistItem.source.isLive()) {
                    final String uri = playlistItem.uri;
                    if (isDifferentFromLastBad(uri)) {
                        pendingItem = playlistItem;
                        // A failed load marks this url bad so isDifferentFromLastBad skips it next
                        // time.
                        MetadataLoader loader = new MetadataLoader(new TrackMetadataListener(this, playlistItem));
                        pendingTask = loader;
                        loader.execute(uri);
                    }
                    else {
                        handler.post(new TrackInfoFallback(this, playlistItem));
                    }
                }
                else {
                    pendingItem = playlistItem;
                    DialogCallbacks listener = new TrackInfoCallback(this, playlistItem);
                    if (playlistItem.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        pendingTask = assetLoader;
                        try {
                            String trackPath = playlistItem.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is prefixed to the path: folder audio
                            // and uri a.mp3 open audio/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + trackPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            assetLoader.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, playlistItem));
                            }
                        }
                    } else {
                        final String uri = playlistItem.uri;
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        pendingTask = localTask;
                        localTask.execute(uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RQS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*** App theme methods ***/

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the controls stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Audio is the activity type reported for analytics.
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // Change the music controls background and the play button colors.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * A -1 text color takes the style color of the toolbar theme when one resolves; otherwise
     * primaryColor keeps its previous value. accentColor becomes an inactive variant of
     * primaryColor when a toolbar theme exists, or equals it otherwise. The play, pause, prev and
     * next buttons and the time and title text take primaryColor, while shuffle and repeat take
     * accentColor.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // Look for a toolbar style.
            int themeId = ThemeAttributes.resolveResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeAttributes.getStyleColor(ThemeAttributes.getThemedContext(this, themeId));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        accentColor = primaryColor;
        final int foregroundTextThemeId = ThemeAttributes.resolveResource(this, R.attr.toolbar_theme);
        if (foregroundTextThemeId != 0) {
            accentColor = ThemeAttributes.getInactiveColor(
                    ThemeAttributes.getThemedContext(this, foregroundTextThemeId), primaryColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimetextView = (TextView) findViewById(R.id.time_total);
        if (totalTimetextView != null) {
            totalTimetextView.setTextColor(primaryColor);
        }
    }

}
