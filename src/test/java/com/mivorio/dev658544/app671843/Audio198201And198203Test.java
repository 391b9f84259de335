/*
 * Runs the two playlist screens Audio198201 and Audio198203 through the same user-level checks,
 * once per row of screens(), each against its own expected titles. Before each test a loopback
 * HTTP server starts on a free port. It answers /7.html with an HTML page built from the page
 * field and every other path with the bytes of short_chime.mp3. Each list row's localhost:8642
 * address is then rewritten to that port. Tests drive the screen through clicks, options items and
 * context items, call host.run() after each action, and read results from the services, the latest
 * dialog and toasts.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The two screens for playlists 2 and 3, each as the user runs it from its own arrays. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio198201And198203Test {
	/**
	 * Package prefix that the app's extra keys and intent actions begin with, so the asserts can
	 * rebuild names like SetRingtoneService.AUDIO_ITEM and FileDownloader.action.CANCEL.
	 */
	private static final String P = "com.mivorio.dev658544.app671843.";

	/**
	 * Each array is one run: the screen class passed as type and its expected titles in list
	 * order; {0} names the run after the class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{Audio198201.class, "[Short Chime, Live Radio]"},
				{Audio198203.class, "[City Rain, Live Radio]"}});
	}

	private final Class<? extends Audio198201> type;
	/**
	 * Compared as a whole string with the titles list's toString(), so both the order and the
	 * bracket-and-comma format must match.
	 */
	private final String tracks;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Kept so tests can call recreate(); after that, screen must be reread from controller.get(),
	 * because recreation builds a new activity instance.
	 */
	private ActivityController<? extends Audio198201> controller;
	private Audio198201 screen;
	private HttpServer server;
	/**
	 * Body of the stream's status page. It is volatile because the server thread reads it while a
	 * test may reassign it, as the failing-status test does. With the default, the assertions show
	 * 128 coming out as the bitrate and Morning Show in the title.
	 */
	private volatile String page = "3,1,5,32,4,128,Morning Show";

	public Audio198201And198203Test(Class<? extends Audio198201> type, String tracks) {
		this.type = type;
		this.tracks = tracks;
	}

	/** Stands in for the media server: the stream's status page, and any file (tagged). */
	@Before
	public void open() throws Exception {
		// Read once, so every non-status request gets the same tagged MP3. The path is relative,
		// so the tests must run from the module directory.
		byte[] tagged = Files.readAllBytes(Paths.get("src/main/assets/audio/short_chime.mp3"));
		// Port 0 lets the system pick a free port, and backlog 0 takes the default; only the
		// loopback address is bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean status = exchange.getRequestURI().getPath().equals("/7.html");
			// Only the exact path /7.html gets the HTML page; any other path, including a remote
			// track's file, gets the MP3.
			byte[] body = status ? ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8) : tagged;
			exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
			// The length is sent up front, so the whole body must be written before
			// try-with-resources closes the stream.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() runs create, start and resume, and host.run() then lets what the screen started
		// proceed before the instance is taken.
		controller = Robolectric.buildActivity(type).setup().visible();
		host.run();
		screen = controller.get();
		for (int i = 0; i < list().getItemCount(); i++) {
			// Each row's uri is replaced in place on the adapter's items, so later plays, shares
			// and cache lookups reach this server. A uri without that prefix is left unchanged.
			row(i).uri = row(i).uri.replace("http://localhost:8642", "http://localhost:" + server.getAddress().getPort());
		}
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private PlaylistAdapter list() {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private AudioItem row(int i) {
		return (AudioItem) list().getItem(i);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A field of the track info dialog. */
	private static String info(int id) {
		// Always reads from the most recent dialog, so it must be called after the info dialog
		// appears and before any other dialog shows.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** A row's context menu entry (its group), then what the app starts runs. */
	private void choose(int group, int row) {
		// The item id carries the row index and the group id picks the action, which is how the
		// screen's onContextItemSelected receives them here.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run();
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.run();
	}

	/** Lets background tasks (track info, file removal) finish and report. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times with 5 ms sleeps, about five seconds, idling the main looper each
		// round so results posted by background work are delivered. The final assert fails the
		// test if the condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private String sent() {
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listsItsTracksFromItsArraysAndUpGoesHome() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getItemCount(); i++) {
			titles.add(row(i).title);
		}
		assertEquals(tracks, titles.toString());
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		AudioService service = host.service(AudioService.class);
		screen.onItemClick(0);
		host.run();
		assertTrue(service.isPlaying());
		assertEquals(row(0).title, text(R.id.track_title));
		// Both runs expect a first track one minute long, so the total reads 1:00.
		assertEquals("1:00", text(R.id.time_total));

		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals(row(1).title, service.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		host.run();
		assertEquals(row(0).title, service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser true makes the listener treat 30000 ms as a user seek. The service reports it
		// as its position and the screen shows it as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.run();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));
		menu(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuChangeAndPersistTheModes() {
		screen.onItemClick(0);
		host.run();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		// Whatever the repeat indicator click set, this menu choice must leave the service in
		// ALL_TRACKS.
		menu(R.id.repeat_mode_all);
		AudioService service = host.service(AudioService.class);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		menu(R.id.shuffle_mode_off);
		// Recreation checks persistence: the new instance must show shuffle off and repeat all as
		// checked.
		controller.recreate();
		screen = controller.get();
		android.view.Menu options = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void menuAndRowShareTheirTextAndGoToCurrentTrackShowsItsToast() {
		menu(R.id.share);
		// With nothing playing, the options share sends only the fixed phrase, with no track.
		assertEquals("Listening to Audio Playlists", sent());
		choose(4, 0);
		// Row share is checked only by its prefix, since what follows the title is not pinned
		// here.
		assertTrue(sent().startsWith("Listening to " + row(0).title));
		screen.onItemClick(1);
		host.run();
		menu(R.id.share);
		// Once row 1 plays, the options share sends its title followed by its uri, here the
		// rewritten loopback address.
		assertEquals("Listening to Live Radio " + row(1).uri, sent());

		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheFilesTagsAndKeepsThemOnRotation() throws Exception {
		choose(6, 0);
		// trackInfoShown becomes true once the dialog shows the fetched tags, which are read from
		// the chime audio for row 0.
		await(() -> screen.trackInfoShown);
		assertEquals("Bell Works|Signals|2021", info(R.id.artist_text) + "|"
				+ info(R.id.album_text) + "|" + info(R.id.year_text));

		controller.recreate();
		screen = controller.get();
		// Checked right after recreate() with no waiting, so the restored dialog must already hold
		// the tags and the row's description.
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("Bell Works", info(R.id.artist_text));
		assertEquals(row(0).description, info(R.id.description_text));
	}

	@Test
	public void trackInfoShowsTheStreamsStatus() throws Exception {
		choose(6, 1);
		await(() -> screen.trackInfoShown);
		// The title field holds the row title, a blank line, and then the stream title from the
		// last field of the status page.
		assertEquals("Live Radio\n\nMorning Show", info(R.id.title_text));
		assertTrue(info(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
	}

	@Test
	public void aStreamWhoseStatusCannotBeReadShowsTheToastThenItsInfoWithoutStatus() throws Exception {
		page = "Stream not found";
		choose(6, 1);
		// The wait is on pendingTask clearing, since no dialog appears when the status cannot be
		// read.
		await(() -> screen.pendingTask == null);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// That stream is not asked again.
		choose(6, 1);
		// The second request is answered at once, without waiting, and the status view is hidden.
		assertEquals("Live Radio", info(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void ringtoneNotificationAndAlarmGoThroughTheirPermissionsToTheService() {
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// MODE_ERRORED for this op makes the screen see no write settings access.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(1, 1);
		// No write settings access: the user is asked, and OK opens the system's page.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		host.run();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		// Back with access but no storage permission: the system asks; granted, the live stream is refused.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With access now allowed, the screen moves on from the settings return to asking for
		// storage with request code 1.
		screen.onActivityResult(50, 0, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Grant result 0 is PERMISSION_GRANTED; the screen then refuses row 1, the live stream,
		// with a toast.
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());

		// With access and permission already in place, group 3 on row 0 starts SetRingtoneService
		// directly, carrying the row's item and a type.
		screen.onContextItemSelected(menuItem(3, 0));
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(row(0).uri, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	private static RoboMenuItem menuItem(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void cacheEntriesReachTheCacheService() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService player = host.service(AudioService.class);
		// Only a remote file is downloaded; a bundled file and a live stream are not.
		for (int i = 0; i < list().getItemCount(); i++) {
			// Every row gets the same cache entry; only rows whose item is downloadable end up
			// cached.
			choose(12, i);
		}
		List<String> cached = new ArrayList<>();
		for (int i = 0; i < list().getItemCount(); i++) {
			if (cache.isCached(row(i).uri)) {
				cached.add(row(i).title);
			}
		}
		// Row 0 decides the branch: it is downloadable on Audio198203 and not on Audio198201,
		// whose expected list is empty.
		boolean remote = row(0).isDownloadable();
		assertEquals(remote ? "[City Rain]" : "[]", cached.toString());
		// Audio198201 has no file to download.
		if (!remote) {
			return;
		}
		choose(19, 0);
		// Removal runs in the background, so the test waits until the cache reports the uri gone.
		await(() -> !cache.isCached(row(0).uri));

		choose(11, 0);
		// Group 11 caches and plays in one step: the lookup is true right after it, with the
		// player on City Rain.
		assertTrue(cache.isCached(row(0).uri));
		assertTrue(player.isPlaying());
		assertEquals("City Rain", player.getCurrentItem().title);
		player.seekTo(20000);
		host.run();
		choose(18, 0);
		// After a seek to 20 s, group 18 must restart the track, leaving the position under one
		// second.
		assertTrue(player.getPosition() < 1000);

		choose(19, 0);
		await(() -> !cache.isCached(row(0).uri));
		screen.onContextItemSelected(menuItem(12, 0));
		screen.onContextItemSelected(menuItem(13, 0));
		// The first started service is dropped; the next one must be the downloader's cancel
		// action for the group 13 choice.
		shadowOf(app).getNextStartedService();
		assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
	}
}
