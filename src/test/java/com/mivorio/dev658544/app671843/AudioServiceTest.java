/*
 * Drives AudioService under Robolectric with a three-track playlist in which every track reports a
 * length of 10000 ms. Each local broadcast the service sends is recorded as a short word in heard.
 * Setup builds the service, reaches the instance through its binder and hands it the playlist.
 * Each test then sends start commands and idles the main looper, so that preparation and
 * broadcasts finish before it asserts. The last tests clear the playlist, so a play command has to
 * load it through Audio198210_PlaylistManager, which either succeeds or ends in an error.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	static final String BASE = "http://localhost:1/";
	private final Context context = RuntimeEnvironment.getApplication();
	/** What the service broadcast: state names, "TRACK" for a track change, "ERROR". */
	private final List<String> heard = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	/** A bundled and two remote tracks of 10 s: the host's media info, as Robolectric documents it. */
	@Before
	public void bindAService() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		String[] files = {"short_chime.mp3", BASE + "b.mp3", BASE + "c.mp3"};
		playlist = new Playlist.PlaylistExpander("id", "Audio198210/playlist_5")
				.expand(files, files, files, new String[] {"asset", "remote", "remote"}).build();
		// The notification's content intent is expected to open this class, as the first test
		// checks.
		playlist.ownerClassName = context.getPackageName() + ".Audio198210";
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the service is built, so every broadcast from creation
		// on is heard.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String state = intent.getStringExtra(AudioService.EXTRA_STATE);
				// A state change carries EXTRA_STATE and is recorded by its value. Otherwise the
				// action decides: an action ending in "ERROR" gives "ERROR" and a track change
				// gives "TRACK".
				heard.add(state != null ? state : intent.getAction().endsWith("ERROR") ? "ERROR" : "TRACK");
			}
		}, filter);
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) created.onBind(new Intent(AudioService.ACTION_START));
		service = binder.serviceReference.get();
		service.setPlaylist(playlist);
	}

	/**
	 * Actions that do not pick a track are sent with index -1. Idling afterwards lets posted work
	 * and LocalBroadcastManager deliveries on the main looper finish.
	 */
	private void send(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * 10001 ms is one past the 10000 ms length set in setup, so the track's end is reached.
	 */
	private void playToTheEnd() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
	}

	@Test
	public void playsAPlaylistsTrackWithANotificationThatOpensItsScreen() {
		send(service.getPlayAction(), 1);
		// Choosing a track gives TRACK before the Preparing and Playing states.
		assertEquals("[TRACK, Preparing, Playing]", heard.toString());
		assertTrue(service.isPlaying());
		assertEquals(BASE + "b.mp3", service.getCurrentItem().uri);
		assertEquals(10000, service.getDuration());
		// From index 1, previous goes to index 0, which is the bundled short_chime.mp3.
		send(service.getPrevAction(), -1);
		assertTrue("a bundled track, from the playlist's folder", service.isPlaying());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(playlist.ownerClassName, open.getComponent().getClassName());
		// The notification's intent carries the current index, 0, under AutoPlayTrack.
		assertEquals(0, open.getIntExtra("AutoPlayTrack", -1));
	}

	@Test
	public void pauseStopNextAndPreviousChangeStateAndTrack() {
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
		// Playing track 0 again resumes it, so only Playing is heard, without TRACK or Preparing.
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		send(service.getPrevAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getStopAction(), -1);
		assertEquals("[TRACK, Preparing, Playing, Paused, Playing, TRACK, Preparing, Playing,"
				+ " TRACK, Preparing, Playing, Stopped]", heard.toString());
		// After stop the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void repeatDecidesWhatFollowsATracksEnd() {
		send(service.getPlayAction(), 2);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK, the end of track 2 replays track 2.
		playToTheEnd();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, the end of the last track, index 2, wraps round to 0.
		playToTheEnd();
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Track 2 is chosen again because ALL_TRACKS left the index at 0. heard is then cleared,
		// so only what its end brings is checked.
		send(service.getPlayAction(), 2);
		heard.clear();
		playToTheEnd();
		assertEquals("[Stopped]", heard.toString());
	}

	/**
	 * With no playlist set, an ACTION_PLAY that carries a playlist id, a title and a load
	 * PendingIntent makes the service start the manager through that intent. The helper takes the
	 * started intent, checks that its action matches createLoadIntent's, and checks that the title
	 * "C" is already shown. It then runs the manager's onHandleIntent on the test thread and
	 * idles, so the manager's broadcast reaches the service.
	 */
	private Intent cacheAndPlay(String fileName) {
		Intent load = Audio198210_PlaylistManager.createLoadIntent(context, fileName);
		service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id).putExtra(AudioService.EXTRA_TITLE, "C")
				.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio198210_PlaylistManager.getPrefix())
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
						PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());
		assertEquals("C", service.getTrackTitle());
		Robolectric.buildService(Audio198210_PlaylistManager.class).create().get().onHandleIntent(sent);
		shadowOf(Looper.getMainLooper()).idle();
		return sent;
	}

	@Test
	public void cacheAndPlayLoadsTheSavedPlaylistThroughItsManager() throws Exception {
		// Clearing the playlist forces the play to go through the manager.
		service.setPlaylist(null);
		new Playlist.PlaylistLoader(playlist).save(context, "Audio198210_playlist.json");
		cacheAndPlay("Audio198210_playlist.json");
		assertTrue(service.isPlaying());
		assertEquals(BASE + "c.mp3", service.getCurrentItem().uri);
	}

	@Test
	public void cacheAndPlayEndsWithAnErrorWhenTheManagerCannotLoadThePlaylist() {
		service.setPlaylist(null);
		cacheAndPlay("missing.json");
		assertEquals("[ERROR]", heard.toString());
		// A failed load is expected to reset the title from "C" to empty.
		assertEquals("", service.getTrackTitle());
	}
}
