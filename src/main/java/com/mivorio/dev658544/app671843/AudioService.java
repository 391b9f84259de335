/*
 * Dispatches start commands by action. A PLAY that names a different playlist is parked in the
 * pending fields while the manager's load PendingIntent runs. The loaded playlist arrives through
 * the static onPlaylistLoaded or onPlaylistExpanded calls, which reach the running instance and
 * hop to the main thread. play leads to prepare and prepareAsync, then onPrepared starts the
 * track, and onCompletion advances or stops. Every state change goes through setState, which
 * mirrors the state into the shared playlist, broadcasts it and moves the service in or out of the
 * foreground.
 */
package com.mivorio.dev658544.app671843;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: bundled assets under the playlist's folder, remote
 * files and live streams. The screens bind it, hand it their playlist, send it the actions below
 * and follow its local broadcasts. Shows a notification while playing; tapping it opens the
 * playlist's screen with "AutoPlayTrack".
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/**
	 * All actions, extras and broadcasts share this prefix. Broadcasts also carry CATEGORY_DEFAULT
	 * (see broadcast).
	 */
	private static final String P = "com.mivorio.dev658544.app671843.";
	static final String ACTION_START = P + "audio.action.START";
	static final String ACTION_PLAY = P + "audio.action.PLAY";
	static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	static final String ACTION_STOP = P + "audio.action.STOP";
	static final String ACTION_PREV = P + "audio.action.PREV";
	static final String ACTION_NEXT = P + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = P + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = P + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = P + "broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static calls. */
	private static volatile AudioService instance;

	/** Where (ms) the next prepared track starts. */
	public int startPosition;
	/** Restart the track that PLAY names even when it is the current one. */
	private boolean forceStart;
	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	/** The track the player was last prepared with. */
	private AudioItem preparedItem;
	/** Cache-and-play: the playlist (by id) and track that wait for the playlist manager's load. */
	private String pendingPlaylistId;
	/**
	 * -1 means the playlist's current track.
	 */
	private int pendingIndex = -1;
	private String pendingTitle;
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		// A main-looper handler lets offer run its work on the same thread as onStartCommand and
		// the MediaPlayer callbacks.
		handler = new Handler(Looper.getMainLooper());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// LocalBroadcastManager does nothing for a receiver that is not registered, so this works
		// whether or not a wait was active.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistNotLoaded);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: the current playlist is "a" and PLAY names "b", so the service waits for
			// b's manager. PLAY naming "a", or no id, plays now.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
						intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
						(PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			} else {
				// Clears any earlier wait, so a late load of another playlist does not take over.
				pendingPlaylistId = null;
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				// Previous always prepares the current item. Next prepares only when advance
				// reports a move.
				playlist.playPrevious();
				prepare(playlist.getCurrentItem());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				prepare(playlist.getCurrentItem());
			}
		}
		// START_NOT_STICKY: the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public void setPlaylist(Playlist playlist) {
		// The old playlist's screens follow its playerState, so it is marked Stopped when
		// replaced.
		if (this.playlist != null && this.playlist != playlist) {
			this.playlist.playerState = PlayerState.Stopped;
		}
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setForceStart(boolean forceStart) {
		this.forceStart = forceStart;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** Whether a track is prepared (playing or paused). */
	public boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return item != null && item.source.isLive();
	}

	public AudioItem getCurrentItem() {
		return playlist == null ? null : playlist.getCurrentItem();
	}

	/** The current track's title, the title of a track that waits for its playlist, or "". */
	public String getTrackTitle() {
		AudioItem item = getCurrentItem();
		// While a load is pending, its title wins over the track actually playing.
		if (pendingPlaylistId != null && pendingTitle != null) {
			return pendingTitle;
		}
		return item == null || state == PlayerState.Stopped ? "" : item.title;
	}

	/** The position in ms, or -1 when no track is prepared. */
	public int getPosition() {
		// Playing or Paused is reached only after prepare created the player, so player is not
		// null here.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, or -1 when it is unknown (nothing prepared, or a live stream). */
	public int getDuration() {
		int duration = hasTrack() && !isStreaming() ? player.getDuration() : -1;
		// MediaPlayer reports 0 or a negative value for an unknown length, and both become -1.
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	/** A playlist manager has loaded a playlist (called on its worker thread). */
	static void onPlaylistLoaded(Playlist playlist) {
		// Called on the manager's worker thread. offer moves the work to the main thread.
		offer(playlist);
	}

	/** A playlist manager has expanded a playlist; this is the expanded playlist. */
	static void onPlaylistExpanded(Playlist playlist) {
		offer(playlist);
	}

	/** Plays the waiting track when the playlist is the one it waits for and holds that track. */
	private static void offer(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// The id must equal the pending id and the index must exist in the loaded list.
				// Example: pending "b" at index 5 with a loaded b of 3 tracks is ignored, and the
				// wait goes on until NOT_LOADED, ERROR, another PLAY or STOP.
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)
						&& loaded.isValidIndex(service.pendingIndex)) {
					int index = service.pendingIndex;
					service.pendingPlaylistId = null;
					LocalBroadcastManager.getInstance(service).unregisterReceiver(service.playlistNotLoaded);
					service.playlist = loaded;
					service.play(index);
				}
			}
		});
	}

	/**
	 * Asks the playlist's manager to load it; the manager hands it over through onPlaylistLoaded,
	 * or its NOT_LOADED or ERROR broadcast (the prefix names them) ends the wait.
	 */
	private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix,
			PendingIntent loadIntent) {
		// The title is broadcast at once, so the screens show the waiting track during the load.
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		pendingTitle = title;
		if (title != null) {
			broadcastNowPlaying(title);
		}
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		// Dropping an earlier registration keeps one receiver per wait, since registering twice
		// would deliver twice.
		broadcasts.unregisterReceiver(playlistNotLoaded);
		// Without a prefix no failure broadcast is heard. The wait then ends only through offer,
		// another PLAY or STOP.
		if (managerPrefix != null) {
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcasts.registerReceiver(playlistNotLoaded, filter);
		}
		try {
			if (loadIntent == null) {
				// A missing load intent is treated like a cancelled one, so the wait ends at once
				// with an error.
				throw new PendingIntent.CanceledException();
			}
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// The receiver never reads its intent, so null is passed.
			playlistNotLoaded.onReceive(this, null);
		}
	}

	/**
	 * The first NOT_LOADED or ERROR from the manager ends the wait and unregisters the receiver.
	 * The error is broadcast only if the wait had not already ended.
	 */
	private final BroadcastReceiver playlistNotLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(AudioService.this).unregisterReceiver(this);
			if (pendingPlaylistId != null) {
				pendingPlaylistId = null;
				broadcastError(getString(R.string.audio_player_playlist_not_loaded));
			}
		}
	};

	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			// A negative index means the current track, or track 0 when the current index is
			// negative.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// Asking for the track already prepared resumes it if paused and otherwise leaves
		// Preparing or Playing alone. forceStart skips this and restarts it.
		if (!forceStart && AudioItem.isSame(playlist.getItem(index), preparedItem) && state != PlayerState.Stopped) {
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		prepare(playlist.getCurrentItem());
	}

	private void prepare(AudioItem item) {
		// The old player is released before a new one is built. preparedItem is recorded even when
		// null, so the next play never matches a stale track.
		releasePlayer();
		preparedItem = item;
		if (item == null) {
			setState(PlayerState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// The asset path is the playlist folder plus the item's uri. With no folder, the uri
			// goes straight to setDataSource.
			if (item.isAsset() && playlist.folder != null && playlist.folder.length() > 0) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer keeps its own copy of the descriptor, so it can be closed once
				// setDataSource returns.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			broadcastError(getString(R.string.audio_player_unable_to_play, item.title));
			setState(PlayerState.Stopped);
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlaying(item.title);
		setState(PlayerState.Preparing);
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		pendingPlaylistId = null;
		releasePlayer();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The seek happens before start, so playback begins at startPosition ms.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	/** At a track's end the playlist's repeat and shuffle modes choose the next track, if any. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When advance reports no next track, stop also ends the service.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			prepare(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = getCurrentItem();
		broadcastError(getString(R.string.audio_player_unable_to_play, item == null ? "" : item.title));
		stop();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The screens share this playlist object; their rows' menus follow its state.
			playlist.playerState = newState;
		}
		// EXTRA_PLAYER_TYPE is always 0 from this service.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, 0));
		// The service stays in the foreground only while Preparing or Playing.
		// stopForeground(true) removes the notification on pause or stop.
		if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(true);
		}
	}

	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setOngoing(true);
		// Without an owner class the notification has no tap action. With one, tapping opens that
		// screen at the current index.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName)
					.putExtra("AutoPlayTrack", playlist.getCurrentIndex())
					.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras each time. FLAG_IMMUTABLE is added from API 23 on.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT
							| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		return builder.build();
	}

	private void broadcastNowPlaying(String text) {
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// An intent's categories must all appear in a receiver's filter, so every listener here
		// must add CATEGORY_DEFAULT.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
