/*
 * Robolectric tests that drive the playlist screen Audio198199 end to end through AppHost, with a
 * loopback HTTP server of the test's own for remote tracks. Each test acts as a user would: it
 * taps views, chooses options items, or long-presses rows and chooses context menu entries. It
 * then calls host.run() or await(), so that started services, background loaders and main-thread
 * work finish. Only then does it check the player service, the cache service, toasts, dialogs and
 * started activities.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio198199Test {
	/**
	 * The prefix of the app's intent actions and extras.
	 */
	private static final String P = "com.mivorio.dev658544.app671843.";
	private final AppHost host = new AppHost();
	private ActivityController<Audio198199> controller;
	private Audio198199 screen;
	private HttpServer server;
	private String base;

	/** The media server: a tagged track, and a live stream's status page that is not one. */
	@Before
	public void serve() throws Exception {
		// Read from the source tree, so the tests must run with the module directory as the
		// working directory.
		byte[] track = Files.readAllBytes(Paths.get("src/main/assets/audio/short_chime.mp3"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The path decides the body: /harbour_walk.mp3 gets the chime bytes and /live gets the
			// text, both with status 200.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".mp3") ? track : "Stream not found".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// serveAs points rows at this base.
		base = "http://localhost:" + server.getAddress().getPort();
		// Mounted storage lets the cache and ringtone code write their files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup runs create, start and resume; visible attaches the window so views can be
		// clicked.
		controller = Robolectric.buildActivity(Audio198199.class).setup().visible();
		// Runs the services the screen started, and the main-thread work they post, before any
		// test looks at the list.
		host.run();
		screen = controller.get();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A RecyclerView creates no child rows until it is laid out, so without this getChildAt
		// would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private AudioItem track(int row) {
		// Returns the adapter's own track object, so changes to it are seen by the screen.
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row);
	}

	/** The row's track, served by this test's server under the name and as the kind given. */
	private void serveAs(int row, String name, AudioItem.Source source) {
		// Edits the track in place, so later menu actions and playback use the new uri and source.
		track(row).uri = base + "/" + name;
		track(row).source = source;
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	/** Long-presses the row and picks the entry of that title from its context menu. */
	private void pick(int row, int title) {
		pick(row, title, true);
	}

	private void pick(int row, int title, boolean run) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Builds the menu as a long-press would, through RowHolder's listener, so both the
		// screen's entries and the adapter's state-dependent entries are present.
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem entry = menu.getItem(i);
			// Matches on the shown title and the first match wins. A missing title fails the test,
			// so each pick also checks that the entry is offered in the row's current state.
			if (entry.getTitle().toString().equals(screen.getString(title))) {
				screen.onContextItemSelected(entry);
				// Without run, the started services stay queued, which leaves a download in its
				// queued state.
				if (run) {
					host.run();
				}
				return;
			}
		}
		throw new AssertionError("no entry " + screen.getString(title));
	}

	/** Runs the app until the condition holds (loaders and downloads work in the background). */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 tries of 10 ms each, about five seconds, with the host run between tries.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.run();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// A hidden view reads as empty, so checking its text also checks that the view is showing.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private Dialog trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog with an artist field counts, which tells the track info dialog
		// apart from others such as the alarm confirmation.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.artist_text) != null ? dialog : null;
	}

	@Test
	public void listsItsTracksAndHasNoCurrentTrackToGoTo() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			titles.add(track(i).title);
		}
		assertEquals("[Morning Theme, Evening Theme, Harbour Walk]", titles.toString());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// Nothing has played yet, so the go-to-current option only shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playbackControlsDriveThePlayerAndFollowIt() {
		list().getChildAt(0).performClick();
		host.run();
		AudioService player = host.service(AudioService.class);
		assertEquals("Morning Theme", player.getCurrentItem().title);
		assertEquals("Morning Theme", text(screen.getWindow().getDecorView(), R.id.track_title));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// With fromUser true the screen seeks the player, and 30000 ms shows as 0:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		host.run();
		assertEquals(30000, player.getPosition());
		assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
		// next moves from Morning Theme to Evening Theme; after a pause, prev and play return to
		// Morning Theme and resume.
		tap(R.id.next);
		assertEquals("Evening Theme", player.getCurrentItem().title);
		tap(R.id.pause);
		assertTrue(player.isPaused());
		// Pausing shows the play button.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tap(R.id.prev);
		tap(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Morning Theme", player.getCurrentItem().title);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertTrue(player.isStopped());
	}

	@Test
	public void aLaunchIntentsAutoPlayTrackPlays() {
		Robolectric.buildActivity(Audio198199.class,
				new Intent(screen, Audio198199.class).putExtra("AutoPlayTrack", 1)).setup();
		host.run();
		assertEquals("Evening Theme", host.service(AudioService.class).getCurrentItem().title);
	}

	@Test
	public void aLiveStreamWithoutStatusGivesTheFailureToastThenOnlyWhatThePlaylistKnows() throws Exception {
		serveAs(2, "live", AudioItem.Source.LIVE);
		pick(2, R.string.audio_context_menu_track_info);
		// The text body fails as status data, which gives the failure toast.
		await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
		// Asked again, the stream marked bad is not queried.
		pick(2, R.string.audio_context_menu_track_info);
		await(() -> trackInfo() != null);
		assertEquals("Harbour Walk", text(trackInfo().getWindow().getDecorView(), R.id.title_text));
		// Only the title is filled in, and the stream status field stays hidden.
		assertEquals("", text(trackInfo().getWindow().getDecorView(), R.id.shoutcast_text));
	}

	@Test
	public void shuffleAndRepeatApplyToThePlayerAndAreKept() {
		AudioService player = host.service(AudioService.class);
		// One tap on the repeat indicator gives ONE_TRACK; the menu then switches to ALL_TRACKS.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

		// The screen opened again hands the player its list in the kept modes.
		controller.pause().stop().destroy();
		// Clearing the player's list means the modes checked below must come from what the screen
		// stored, not from the old list.
		player.setPlaylist(null);
		screen = Robolectric.buildActivity(Audio198199.class).setup().visible().get();
		host.run();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	private String shared() {
		// The next started activity must be a SEND intent; its text is returned.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesARowOrWhatIsPlaying() {
		pick(1, R.string.audio_context_menu_share);
		// Row 1's share text is its title alone, while sharing the remote track that is playing
		// below adds its url.
		assertEquals("Listening to Evening Theme", shared());
		serveAs(2, "harbour_walk.mp3", AudioItem.Source.REMOTE);
		list().getChildAt(2).performClick();
		host.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Harbour Walk " + track(2).uri, shared());
	}

	@Test
	public void aTrackBecomesTheAlarmSoundOnceTheUserAllowsItButALiveStreamIsRefused() {
		// Registers the media store provider from SetRingtoneServiceTest under the media
		// authority, so the ringtone service's insert gets a uri back.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// The write-settings op starts out denied, so confirming the dialog sends the user to the
		// system's write-settings screen for a result.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		pick(0, R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Back from the settings, allowed; then the storage permission is asked for and granted.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// Delivering the settings result with the op now allowed moves the screen on to the
		// storage permission request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Runs SetRingtoneService, which must set the alarm default.
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		serveAs(2, "live", AudioItem.Source.LIVE);
		pick(2, R.string.audio_context_menu_alarm_sound);
		// A live stream is refused at once with a toast, and no dialog or service follows.
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackIsCachedAndPlayedThenDeletedAndAQueuedDownloadCancelled() throws Exception {
		serveAs(2, "harbour_walk.mp3", AudioItem.Source.REMOTE);
		// Caching and playing downloads the remote track first, and await waits until it plays.
		pick(2, R.string.audio_context_menu_cache_and_play);
		AudioService player = host.service(AudioService.class);
		await(player::isPlaying);
		assertEquals("Harbour Walk", player.getCurrentItem().title);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The cache service maps the track's uri to its local file.
		File file = new File(cache.getFilePath(track(2).uri));
		assertTrue(file.exists());
		pick(2, R.string.audio_context_menu_delete_download);
		// Deleting clears the saved flag and removes the file.
		await(() -> !cache.getCacheItem(track(2).uri).saved);
		assertFalse(file.exists());

		// A queued download is offered for cancelling, and its downloader is told to stop.
		pick(2, R.string.audio_context_menu_download, false);
		// The queued download makes the menu offer cancelling instead of downloading; otherwise
		// pick would fail.
		pick(2, R.string.audio_context_menu_cancel_download, false);
		ShadowApplication app = shadowOf(screen.getApplication());
		// The queue holds the download intent with the track's uri first, then the downloader's
		// cancel intent.
		assertEquals(track(2).uri, app.getNextStartedService().getStringExtra(P + "extra.FROM_URI"));
		assertEquals(P + "FileDownloader.action.CANCEL", app.getNextStartedService().getAction());
	}

	@Test
	public void aCachedTrackWhoseFileIsGoneIsMarkedUnsavedWhenTheScreenStarts() throws Exception {
		serveAs(2, "harbour_walk.mp3", AudioItem.Source.REMOTE);
		pick(2, R.string.audio_context_menu_download);
		AudioCacheService cache = host.service(AudioCacheService.class);
		await(() -> cache.getCacheItem(track(2).uri).saved);
		// Deletes the cached file without telling the cache service, so its saved flag stays true.
		assertTrue(new File(cache.getFilePath(track(2).uri)).delete());
		// Restarting the screen makes it check the saved files and clear the flag of one that is
		// gone.
		controller.stop().start();
		await(() -> !cache.getCacheItem(track(2).uri).saved);
	}

	@Test
	public void aTracksOwnTagsShowInItsTrackInfo() throws Exception {
		// Row 0's own tags fill the artist and year fields.
		pick(0, R.string.audio_context_menu_track_info);
		await(() -> trackInfo() != null);
		assertEquals("The Placeholders", text(trackInfo().getWindow().getDecorView(), R.id.artist_text));
		assertEquals("2019", text(trackInfo().getWindow().getDecorView(), R.id.year_text));
	}

	@Test
	public void aRotatedScreenShowsWhatIsStillPlaying() {
		list().getChildAt(0).performClick();
		host.run();
		// recreate destroys and rebuilds the activity as a rotation would, while the player
		// service keeps playing.
		controller.recreate();
		screen = controller.get();
		host.run();
		assertTrue(host.service(AudioService.class).isPlaying());
		assertEquals("Morning Theme", text(screen.getWindow().getDecorView(), R.id.track_title));
		// The rebuilt screen shows the pause button, so it has picked up that playback is on.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}
}
