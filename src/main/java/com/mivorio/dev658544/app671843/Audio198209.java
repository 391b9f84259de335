/*
 * Runs a playlist screen for a fixed set of tracks. It lists the tracks in a RecyclerView, plays
 * them by sending action intents to a bound AudioService, and handles offline copies through a
 * bound AudioCacheService. Loading, expanding and saving the playlist go to
 * Audio198209_PlaylistManager as service intents. Each result comes back as a local broadcast that
 * replaces the shared playlist field and resyncs the player service. onStart binds both services
 * and registers three local receivers, and onStop undoes all of it, so most paths first check the
 * service fields for null. Shuffle and repeat modes are kept in a private SharedPreferences file
 * and take priority over the values each playlist carries.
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
 * The activity is its own click listener for the transport buttons and its own row listener for
 * PlaylistAdapter, which refreshAdapter passes as "this" for both row callbacks.
 */
public class Audio198209 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * serviceBound turns true only in playbackConnection.onServiceConnected, while serviceBinding
     * marks a bindService call still in flight. onStart binds only when both are false, and onStop
     * unbinds when either is true, so a pending bind is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Taken from the binder's service reference when the playback connection comes up, and set
     * back to null in onDestroy. Until the first connection it is null, which is why nearly every
     * caller checks it first.
     */
    private AudioService audioService;
    /**
     * cacheBound is set true before bindService is called in onStart, so a second onStart before
     * onStop does not bind the cache service twice.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding cacheBinding;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop. A null value means "not registered", and onStart tests exactly that.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Made once in showToast and then reused, so quick mode toggles replace the text of one toast
     * instead of queuing several.
     */
    private Toast toast = null;

    private LocalBroadcastManager localBroadcastManager;
    private RefreshCacheTask refreshTask;

    /**
     * -1 means the display name id has not been looked up yet. onCreate fills it from AppColors,
     * and the share fallbacks pass it to AppColors.getDisplayName.
     */
    int displayNameId = -1;
    private int toolbarColor;
    /**
     * Starting tints only. applyColors replaces activeTint from the toolbar theme or swatch, and
     * derives inactiveTint from it. The shuffle and repeat indicators use inactiveTint for their
     * off states.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * The BlinkTimer task flips this on every tick, and the current-time label becomes visible or
     * invisible from it.
     */
    private boolean blinkOn = false;

    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Whichever of refreshAdapter or playbackConnection first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    private MenuItem refreshMenuItem;

    /**
     * A tone request waiting on a permission step: type 1, 2 or 3 (ringtone, notification, alarm)
     * and the track index, with -1 meaning nothing is pending. Every denial, cancel and completed
     * request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The track info dialog's state and its text fields are written to the Bundle in
     * onSaveInstanceState. After a rotation, dialog 2 can then be refilled without a new lookup.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata lookup is running, while the progress dialog (id 3) is up. It is
     * saved as a Parcelable so a recreated activity can restart the lookup in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    MetadataLoadTask metadataTask;
    /**
     * Compared by isDifferentFromLastBad to decide whether a live stream gets a new Shoutcast
     * lookup. It is volatile, so a write from another thread is seen here.
     */
    volatile String lastBadUrl;

    /**
     * Mirrors the text last put on the title view. It is kept even when the view is missing, and
     * saved under "StatusText".
     */
    private String trackTitle;

    /**
     * refreshAnimating records a refresh spinner request made before the menu item existed, and
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
     * the menu at all.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available.
     * refreshAdapter and playbackConnection clear it after acting on it.
     */
    private boolean playFirstPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    private static boolean enabled = true;
    /**
     * Static, so all instances of this screen share one ParentNavigation, which isParentReachable
     * queries.
     */
    private static MivorioActivity.ParentNavigation parentNavigation = new MivorioActivity.ParentNavigation();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. On return, if writing is now allowed and a tone request
        // is still pending, the flow moves on to the storage-permission step. If writing is still
        // refused, the pending request is dropped.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                // Both halves must still be set. For example, pending type 2 with index 5
                // continues as setToneWithPermission(2, 5), which leads to a notification sound.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setToneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id across the music controls that onCreate wired to this listener.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service, restarts at position 0, and sends the play
        // action for the playlist's current index, or index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are forwarded as service actions whatever playlist the service
                // currently holds.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous goes to the service. Otherwise only
            // the local cursor moves back and the rows are redrawn so the highlight follows,
            // without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.playPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // The same split as previous: the service advances when it holds this list, otherwise
            // the local cursor advances with reason MANUAL.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // setShuffleMode persists the change and shows the toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
            case SEQUENTIAL:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            default:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is applied to both
            // lists, persisted and announced with a toast.
            switch (repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onItemContextMenu adds every entry with the track index as its item id and the action as
        // its group id. An id of -1 is therefore not a track entry and goes to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        // Groups 1 to 3 share one flow. If system settings can be written, it goes straight to the
        // storage-permission step; otherwise the user is first sent to the write-settings screen.
        // Each group is also gated by its own allowed flag.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setToneWithPermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setToneWithPermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setToneWithPermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4:
            // Share sends a plain-text ACTION_SEND built from the chosen track. The intent stays
            // null, and nothing is started, when the playlist or the item is missing; a toast
            // explains why.
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String text = getListeningText(item);
                        // An empty text falls back to "listening to" plus the app's display name.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppColors.getDisplayName(this, displayNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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
        // Stores the item and shows the progress dialog. onPrepareDialog case 3 then picks the
        // lookup that suits the item.
        case 6: // track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            break;
        // Download-then-play applies only to downloadable, non-live items. Each request takes a
        // fresh IdGenerator code so its PendingIntent stays distinct. The bound cache service is
        // used directly; otherwise an explicit DOWNLOAD intent carries the same URI, autoplay flag
        // and PendingIntent.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    if (item.isDownloadable() && !item.source.isLive()) {
                        int requestCode = IdGenerator.next();
                        PendingIntent autoIntent = getPlayTrackPendingIntent(index, playlist, item.title, requestCode);
                        if (autoIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, autoIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev658544.app671843.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY_INTENT", autoIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means nothing could be queued, so the user is
                            // told the service could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
            }
            break;
        // Cancelling needs the bound cache service. Without it, the selection does nothing and is
        // still reported as handled.
        case 13: // cancel download
            if (playlist != null) {
                if (cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;
        // The same routing as group 11 but with autoplay off, so the file is only stored for
        // offline use.
        case 12: // save for offline
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    if (item.isDownloadable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev658544.app671843.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev658544.app671843.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        // Both play groups start the chosen track through playTrack, which also moves the local
        // cursor.
        case 14: // play
        case 15: // play
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop affect only the service's current track. They act only when the service
        // holds this playlist and the chosen index is its current one; any other row is ignored.
        case 16: // pause
            if (audioService != null && playlist != null) {
                if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17: // stop
            if (audioService != null && playlist != null) {
                if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // On the service's current track, playback is also rewound with seekTo(0). For any other
        // row only the stored progress is cleared, which needs the cache service. For example, row
        // 3 that is not current, with the cache unbound, leaves changed false and nothing is
        // redrawn.
        case 18: // reset progress
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                    audioService.seekTo(0);
                    changed = true;
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getKey(index), 0);
                    }
                } else {
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getKey(index), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Removes the cached copy of the item, through the bound service or through an explicit
        // DELETE intent.
        case 19:
            if (playlist != null) {
                AudioItem item;

                item = playlist.getItem(index);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev658544.app671843.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group falls through to here to report the selection as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both this manager and every receiver registered in onStart are app-local; nothing here
        // receives system-wide broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio198209_activity_title);

        // The controls bar is a ViewStub swapped for the music_controls layout. With NO_ID, the
        // inflated root keeps the id from its own layout, which onToolbarSwatchReady later looks
        // up.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);

            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields. updateControls looks them up again if the fields are
        // still null.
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
        if (prevButton != null)  {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)  {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, because it is used here without a null check. The
        // adapter is attached later by refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (displayNameId == -1) {
            displayNameId = AppColors.getDisplayNameId(this);
        }

        // The local flag also turns true when a metadata lookup was pending, so the daily refresh
        // below is skipped. The field keeps only the dialog's saved showing state.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is restored at once, so the title shows before any service has
            // connected.
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the playlist manager is not already busy, an expandable list is loaded from its saved
        // file. A fixed list is built right away from array resources and attached to the adapter.
        // If the manager is busy, no second request is sent.
        playFirstPending = false;
        boolean isLoadingOrExpanding = Audio198209_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio198209_track_types,
                    R.array.Audio198209_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Refresh playlists every day
                // If activity is being restored and a track info dialog is showing then don't refresh the list
                long maxAge = showingTrackInfo || this.showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            } else {
                // The fixed list uses the same name as expandPlaylist, with the stored shuffle and
                // repeat modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio198209/playlist_4";

                Playlist.PlaylistExpander trackBuilder = builder.setSource(this, R.array.Audio198209_track_files,
                        R.array.Audio198209_track_titles, R.array.Audio198209_track_descriptions,
                        R.array.Audio198209_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy on a fresh start, the two flags are computed here. A
            // restored activity already took them from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio198209_track_types,
                        R.array.Audio198209_track_files);
            }

            // If an expansion is running, the refresh spinner is requested again so the user sees
            // it continue.
            if (Audio198209_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the tints from the toolbar theme, because no swatch color
        // exists yet.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        // Managed dialog 2 is created once and cached by the Activity. trackInfoView is kept so
        // updateTrackInfoViews and onSaveInstanceState can reach its views. Both OK and cancel
        // clear showingTrackInfo.
        case 2: // track info
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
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
        // Managed dialog 3 is the indeterminate "getting track info" progress. Cancelling it stops
        // the running lookup, forgets the item and discards the cached dialog instance.
        case 3: // finding track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A spinner request recorded before the
        // menu existed (refreshAnimating) is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdHelper.loadAds();
    }

    @Override
    public void onDestroy() {
        // Stops any running metadata lookup and drops the service reference before the activity
        // goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // This screen reports that there is no current track to jump to.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the expansion replaces the list contents.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.share) {
            // Share text: the service's track title, unless it is the no_track placeholder, plus
            // the item URI when the item shows it. Without a service track, the local current item
            // is described instead. For example, title "X" with a shown URI gives the listening
            // text for X, a space, then the URI.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppColors.getDisplayName(this, displayNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave handled false, so the superclass also sees them. The repeat
            // items are marked handled only when a playlist exists.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position, player state and current track every time the screen leaves
        // the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs every time a managed dialog is about to be shown, including after recreation, so
        // each show refreshes its contents or restarts the lookup.
        switch (id) {
        case 2: // track info
            updateTrackInfoViews();
            break;
        case 3: // finding track info
            // A live stream gets a Shoutcast metadata lookup, unless its URL equals lastBadUrl. In
            // that case Audio198209$18 is posted instead and no task is started.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        MetadataLoader shoutcastTask = new MetadataLoader(new Audio198209$16(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        // The Shoutcast task finishes through showStreamInfo, which swaps the
                        // progress dialog for the info dialog, or through the failure toast.
                        return;
                    }
                    handler.post(new Audio198209$18(this, item));
                    return;
                }

                pendingTrackItem = item;
                DialogCallbacks tagListener = new Audio198209$17(this, item);
                // Assets are opened relative to the playlist folder. For example, folder "music"
                // with uri "a.mp3" opens "music/a.mp3"; a null or empty folder uses the uri alone.
                // If the file cannot be opened, the pending state is cleared and Audio198209$18 is
                // posted.
                if (item.isAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(tagListener);
                    metadataTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio198209$18(this, item));
                        }
                    }
                    return;
                }
                // Any other item is read by LocalMetadataTask from its URI, with the same
                // callbacks as the asset case.
                LocalMetadataTask urlTask = new LocalMetadataTask(tagListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
            } else {
                // With no pending item, for example after a cancel, the progress dialog is removed
                // in a posted runnable, which runs after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /** Fills the track info dialog's views from the saved fields while it is being shown. */
    private void updateTrackInfoViews() {
        // Works only while the dialog is showing and its view exists. Artist, album, year,
        // Shoutcast and description each show their heading, rule and text together when the value
        // is non-empty, and hide all three otherwise. The title is always shown, with a
        // placeholder when empty.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once the dialog has been laid out
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /** $17 and $18 fill the dialog's views. */
    static void updateTrackInfoViews(Audio198209 activity) {
        activity.updateTrackInfoViews();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode. Any shuffle mode other than
        // SEQUENTIAL checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;

                switch (shuffleMode) {
                case SEQUENTIAL:
                    id = R.id.shuffle_mode_off;
                    break;
                default:
                    id = R.id.shuffle_mode_on;
                    break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at "off", so a repeat mode not listed below still checks a valid entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the tone type (1, 2 or 3) that setToneWithPermission passed to
        // requestPermissions. A grant continues with the stored pendingTrackIndex; a denial does
        // nothing more.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists re-check the manager status. EXPANDED runs a new expansion, and
        // SAVED reloads the file with a one-day maximum age (86,400,000 ms).
        if (playlistExpandable) {
            AdHelper.restart();

            PlaylistStatus status = Audio198209_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 * 1000L);
            }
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
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when a lookup is running. Its presence on restore makes
        // onCreate treat the dialog as showing.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so the description returns to the same
        // place after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Stores the spinner request, menu flags and status text so onCreate and
        // onCreateOptionsMenu can rebuild the same state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitle);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds the player with a START intent. BIND_AUTO_CREATE creates the service if it is not
        // running. The binding stays held until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev658544.app671843.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service the same way; its connection callback loads the cache data and
        // starts RefreshCacheTask.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent("com.mivorio.dev658544.app671843.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so an onStart without a
        // matching onStop does not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app671843.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app671843.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows whatever playback state is known now. Before the service connects, this is the
        // disabled, zeroed state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written to its file unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio198209_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinds when a bind was made, even one still in progress, and resets both flags so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Drops the cached views so the next refresh looks them up again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner, since the expansion result can no longer be received once
        // the receivers are gone.
        hideRefreshAction();
        // A paused player's blink ends with the screen; the connection on the next start blinks
        // again.
        stopBlink();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio198209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        // -1 means no swatch color. In that case only the tint is applied and the controls bar
        // keeps its background.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int index) {
        // Ignores negative positions; otherwise starts the clicked track.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // Builds a track's menu with the index as item id and the action as group id. Entries are
        // added only for groups 6, 1, 2, 3 and 4. The ringtone entry also needs a device with
        // phone service.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyColors(int tintColor) {
        // -1 takes the active tint from the toolbar theme; any other value is a swatch tint used
        // as given. If the theme attribute resolves to 0, the previous values stay.
        if (tintColor == -1) {
            int id = ThemeAttributes.resolveResource(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeTint = ThemeAttributes.getStyleColor(ThemeAttributes.getThemedContext(this, id));
            }
        } else {
            activeTint = tintColor;
        }

        // inactiveTint starts equal to activeTint and is then derived from it through the toolbar
        // theme. Transport buttons and times take the active tint, and the mode indicators take
        // the inactive tint until updateIndicators recolors them.
        inactiveTint = activeTint;
        int id = ThemeAttributes.resolveResource(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveTint = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, id), activeTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }
        TextView timeTextCurrent = (TextView) findViewById(R.id.time_current);
        if (timeTextCurrent != null) {
            timeTextCurrent.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTextTotal = (TextView) findViewById(R.id.time_total);
        if (timeTextTotal != null) {
            timeTextTotal.setTextColor(activeTint);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 (M), writing system settings needs a runtime grant; on older versions it is
        // treated as already allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE reports no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "title (album, artist, year)" using only the parts present. For example: album "A",
     * artist "B", no year gives "Song (A, B)"; artist "B", year "1999" gives "Song (B, 1999)";
     * only a year gives "Song (1999)". Without a title, the URI alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (!haveArtist) {
                        if (haveYear) {
                            text += year;
                        }
                    } else {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    text += ")";
                }
                // The URI is appended after a space when the item shows it.
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so no Shoutcast lookup starts for it.
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean cachedFileExists(String key) {
        // True only when the cache service is bound, the key is non-empty and the file at the
        // service's path for that key exists.
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getFilePath(key)).exists();
    }

    /**
     * Asks the manager to load the saved playlist file, with the given maximum age. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.action.LOAD", null,
                this, Audio198209_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198209_playlist.json");
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Only real stream metadata adds the status block; AudioMetadata.empty() is recognised by
     * identity. A non-empty now playing text goes under the title after a blank line. Status 0
     * shows offline, anything else online. Album, artist and year are always empty for streams.
     */
    private void fillTrackInfo(AudioItem item, AudioMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != AudioMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, item "Radio" with now-playing "Song" gives "Radio", a blank line, then
            // "Song".
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
            // Builds one line each for status, current and unique listeners, peak, maximum and
            // bitrate, joined by the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, not from the stream.
        trackInfoDescription = item.description;
    }

    private void showStreamInfo(final AudioItem item, final AudioMetadata metadata) {
        // The pending state is cleared at once, so a recreation before the posted runnable runs
        // does not restart the lookup.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes first, then the fields are filled
                    // and the dialog scrolls to the top, then showingTrackInfo is set so
                    // updateTrackInfoViews will fill dialog 2 when it is prepared.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /** $16 shows a live stream's loaded status. */
    static void showTrackInfo(Audio198209 activity, AudioItem item, AudioMetadata metadata) {
        activity.showStreamInfo(item, metadata);
    }

    /** The lookup is over: nothing is pending any more. */
    static void resetTrackInfo(Audio198209 activity) {
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
    }

    /** The track info dialog opens at its top. */
    static void prepareTrackInfoDialog(Audio198209 activity) {
        activity.trackInfoScrollY = 0;
    }

    private void requestWriteSettingsPermission(final int type, int index) {
        // The request is stored before the dialog opens, so onActivityResult code 50 can resume
        // it.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the system write-settings screen for this package. Any other
                        // button clears the pending request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev658544.app671843"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog also drops the pending request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setToneWithPermission(int type, int index) {
        // Second step of the tone flow, the storage permission. The pending fields are set again
        // here because the request may have come straight from the context menu.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains the request first.
            // OK then requests the permission with pendingRequestCode as the code, which
            // onRequestPermissionsResult maps back to a tone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio198209.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale, the permission is requested at once, with the tone type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the tone is set now. For example, type 3 becomes TYPE_ALARM. The
            // pending fields are then cleared.
            switch (type) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, and its switch on "which" tells OK from
        // Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        Dialog dialog = builder.create();

        dialog.show();
    }

    private void showToast(String message) {
        // Null or empty messages are skipped; the menu paths pass null to change a mode without a
        // toast.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The service list is reshuffled only when matchesOrder reports it differs from the activity's
     * playlist, which was already shuffled just above. SEQUENTIAL only changes the mode flag on
     * both lists.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.matchesOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
    }

    /**
     * Applies the mode to both lists, updates the indicator, stores the name under
     * "PLAYLIST_MODE", then shows the toast. commit writes synchronously, so the next
     * getShuffleMode reads the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        applyShuffleMode(shuffleMode);

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        showToast(toastMessage);
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode) {
        // The service is told through its setter, while the local list only gets its field set.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The same sequence as setShuffleMode, stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        applyRepeatMode(repeatMode);

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        showToast(toastMessage);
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
     * The local cursor moves first. The item is then fetched through the adapter, and nothing is
     * played if the adapter is missing or returns no item.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service receives this playlist, position 0 and forceStart false before the play
            // action carries the index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setForceStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes refreshPlaybackUi look the view up again and replace the
            // title with the service's.
            titleView = null;

            // If the service is not bound yet, it is bound with the same intent and the connection
            // callback refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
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

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode takes priority. Because an unset key defaults to OFF, the playlist and
        // service fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();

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

    private void restoreListPosition() {
        // Uses the activity's own preferences file, which is separate from the mode file returned
        // by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible, together with
            // the playlist's player state name and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setRingtoneFromItem(int index, int type) {
        // Checks in order: external storage is mounted, a playlist exists, the index is valid, the
        // track is not a live stream, and phone service exists when the type is a ringtone. Only
        // then are the item, folder and type handed to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) { // ringtones can't be set when there's no phone service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // The manager's current playlist is set to a new descriptor with this list's name and the
        // stored modes before the service starts. The resource ids tell it where the tracks come
        // from.
        Intent intent = new Intent("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio198209_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio198209/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio198209_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198209_track_files);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198209_track_titles);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198209_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198209_track_types);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198209_playlist.json");
        // The expanded list is saved to the playlist file as part of the same request. The spinner
        // shown below stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void refreshAdapter() {
        // The first call creates the adapter with this activity as both row listeners; later calls
        // only swap its playlist. The saved scroll position is then restored.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
        if (existingAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio198209);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) existingAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play runs only if the service is stopped, or paused on a different list; a track
        // paused on this list is not overridden. autoPlayTrack is consumed either way.
        // playFirstPending is cleared only when one of the two requests was present.
        if (playlist != null && audioService != null) {
            // For example, autoPlayTrack 2 with the service paused on another list plays track 2
            // and resets autoPlayTrack to -1. The same service paused on this list only resets it.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean sameList = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstPending = false;
        }
    }

    // Makes the service's playlist follow the given one, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginSync();
                // When the service list is the very list shown here, only the player state is
                // copied. Otherwise the new list must be the same playlist (sameAs) or the method
                // returns without touching the service.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the new list is searched for that item, then for its URI.
                    // For example, an item moved from 4 to 6 is found at 6.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service switches to the new list and resets its start position.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showRefreshAction() {
        boolean animating;

        // With the menu item present, the spinner action view is expanded and nothing stays
        // pending. Without it, refreshAnimating records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            animating = false;
        } else {
            animating = true;
        }

        refreshAnimating = animating;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The manager reads the list to save from its static current playlist, so that is set before
     * the SAVE intent is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.action.SAVE", null,
                this, Audio198209_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.FILENAME", "Audio198209_playlist.json");
        Audio198209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service holding this list, everything is reset: seek bar disabled at 0,
            // both times "0:00", the no_track title, blinking stopped and rows redrawn.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                String duration = "0:00";
                // The seek bar range is the track duration. The title is replaced only when no
                // title view or real title is shown yet. A position or duration of -1 is shown as
                // "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        duration = TimeFormat.format(totalDuration);
                    }
                    setTotalTime(duration);

                    // While playing, progressUpdater starts polling every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh. Dragging seeks only while the
                // service holds this list, but the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

                updateControls(audioService.isPlaying());
            }
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name takes priority. The service and playlist values serve only when getPrefs
        // returns null, and SEQUENTIAL is the last default.
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An unset key yields SEQUENTIAL. A stored name that is not in the enum makes valueOf
            // throw IllegalArgumentException.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An unset key yields OFF, and an unknown stored name throws, as in the shuffle case.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // One private file holds both mode keys. It is separate from the getPreferences file used
        // for the scroll position.
        return getSharedPreferences("com.mivorio.dev658544.app671843.AudioActivity", MODE_PRIVATE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            // SEQUENTIAL resets the shuffle icon and dims it with the inactive tint. SHUFFLE keeps
            // the drawable and applies the active tint.
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;
            case SHUFFLE:
                color = activeTint;
                break;
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            // OFF shows the plain repeat icon, dimmed. ONE_TRACK shows the repeat-one icon and
            // ALL_TRACKS the plain icon, both in the active tint, which the final setColorFilter
            // applies.
            switch (repeatMode) {
            case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                color = activeTint;
                break;
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private String getTypeName(int type) {
        int id;

        // Maps the three RingtoneManager types to display names for the toasts; any other type
        // throws.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Reads the service position into the seek bar and time label, and posts itself again after
     * 1000 ms while the service reports playing. The loop ends by itself after a pause or stop,
     * and a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isPlayingPlaylist() {
        // True whenever the bound service holds the same playlist as this screen, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Intent for AudioService to play track index of this playlist once a download finishes. It
     * carries the playlist id, the manager action prefix and a PendingIntent for loading the saved
     * playlist file. Extras do not make PendingIntents distinct, so each gets its own request code
     * from IdGenerator; a reused code would hand back an existing PendingIntent with its old extras.
     */
    private PendingIntent getPlayTrackPendingIntent(int index, Playlist playlist, String title,
                                                    int requestCode) {
        Intent playIntent = new Intent("com.mivorio.dev658544.app671843.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev658544.app671843.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_ID", playlist.id);
        }
        // The manager's action prefix and a load intent for the saved file go with the play
        // request. Each PendingIntent takes a fresh IdGenerator code and is FLAG_IMMUTABLE.
        playIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_MANAGER_PREFIX", Audio198209_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev658544.app671843.extra.TITLE", title);
        }
        Intent loadIntent = Audio198209_PlaylistManager.createLoadIntent(this, "Audio198209_playlist.json");
        playIntent.putExtra("com.mivorio.dev658544.app671843.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the running service. After connecting, the UI is
            // refreshed and the time label blinks if the service is paused on this list.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service without tracks is given this playlist at position 0.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);
                } else if (playlist.sameAs(serviceList)) {
                    // Adopt the service's instance of the same playlist so current index and
                    // player state are shared. forceStart false lets a later play of the prepared
                    // track resume it instead of preparing it again.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setForceStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending auto-play request is served here once the service is available. It
                // clears both pending requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);

                    playFirstPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private void stopBlink() {
        if (blinkTimer != null) {
            // Visibility is reset to VISIBLE, so stopping mid-blink never leaves the time label
            // hidden.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Each tick shows or hides the current time label and flips blinkOn, so a paused track's time
     * blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void setTrackTitle(String title) {
        // The text is stored even when no title view is found, so it is still saved as
        // "StatusText".
        trackTitle = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updateControls(boolean playing) {
        // Playing counts only when the service holds this list. Exactly one of play and pause is
        // visible: pause while playing, play otherwise.
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // After connecting, the shared cache file is selected and this screen's data file is
            // merged into it. RefreshCacheTask then reconciles item states in the background.
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio198209_cache.dat");

            refreshTask = new RefreshCacheTask();
            refreshTask.activity = Audio198209.this;
            refreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the flag and the binding field, so the next onStart binds again.
            cacheBinding = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from the service are ignored unless it holds this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev658544.app671843.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app671843.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                // Preparing shows the title and pause button and resets the time. Stopped resets
                // progress and clears a real title to "". Playing runs a full refresh, which
                // restarts the progress poll. Paused shows play and starts blinking. Rows are
                // redrawn after every state change.
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    updateControls(true);

                    stopBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    break;
                case Stopped:
                    resetProgress();

                    updateControls(false);

                    stopBlink();

                    if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    refreshPlaybackUi();

                    updateControls(true);

                    stopBlink();
                    break;
                case Paused:
                    updateControls(false);

                    startBlink();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev658544.app671843.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress;
                    // A missing position extra reads as 0.
                    progress = intent.getIntExtra("com.mivorio.dev658544.app671843.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.mivorio.dev658544.app671843.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the service is stopped and a
                // real title is shown, the title is cleared to "" instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (Audio198209.this.trackTitle != null &&
                            !Audio198209.this.trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev658544.app671843.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev658544.app671843.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.ERROR_MESSAGE");
                // A received error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // activePlaylistChanged is decided before the field is replaced. It is true when
                // the service has no list or holds the old version of this playlist.
                boolean activePlaylistChanged = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    activePlaylistChanged = serviceList == null ||
                            serviceList.sameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's loaded list replaces the field and gets the stored modes. It is
                // then synced to the service, attached to the adapter, indicated and saved back to
                // the file.
                Playlist currentPlaylist = Audio198209_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    savePlaylistFile();

                    // The new list is handed to the service when it was playing this playlist or
                    // had none.
                    if (activePlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Refreshes the controls and resumes blinking if the service is paused on the
                    // new list.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as PLAYLIST_LOADED without saving or refreshing the UI; the
                // spinner is collapsed whether or not a list arrived.
                boolean activePlaylistChanged = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    activePlaylistChanged = serviceList == null ||
                            serviceList.sameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio198209_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    if (activePlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev658544.app671843.Audio198209.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING collapses the refresh spinner.
                String statusCode = intent.getStringExtra("com.mivorio.dev658544.app671843.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    // Brings the cache states of the playlist's items in line with the files on disk and the player state
    final class RefreshCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads all state through this reference.
         */
        Audio198209 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Two passes: with the player service bound, states also follow playback; without it,
            // only the saved and downloaded flags are reconciled. The loop checks isCancelled
            // before each item.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepFilesAfterListening = CacheSettings.isCacheEnabled();
                boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaying = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // isCurrent is only acted on together with isCurrentPlaying, which holds when
                    // the service plays this list.
                    AudioItem currentItem = isCurrentPlaying ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSame(currentItem);

                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A saved entry loses its saved flag unless files are kept and the
                                // file is still on disk. A downloaded, unsaved entry becomes saved
                                // if kept and present, and NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(keepFilesAfterListening && activity.cachedFileExists(path))) {
                                        activity.cacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFilesAfterListening && activity.cachedFileExists(path)) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // item on this list becomes STOPPED.
                                if (doAutoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaying || !isCurrent)) {
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused. A stopped
                            // player leaves it unchanged.
                            if (isCurrentPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // Without the player service, a kept file on disk leaves the entry
                                // untouched, and entries that are neither saved nor downloaded are
                                // skipped.
                                if (cacheItem.saved) {
                                    if (keepFilesAfterListening && activity.cachedFileExists(path)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFilesAfterListening && activity.cachedFileExists(path)) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
