/*
 * Robolectric tests that drive the Audio198209 screen through its rows, buttons, options menu and
 * row context menus, then check AudioService, AudioCacheService, toasts, dialogs and the intents
 * it starts. A loopback HttpServer serves one 1000-byte audio file and a status page. That page's
 * reply follows the volatile status field, so a test can switch it between a page and a 404 while
 * the screen runs. Almost every action is followed by host.run() before anything is asserted. Work
 * that finishes on other threads is awaited with settle, which polls. openServed replaces the
 * bundled tracks with a saved playlist of two served streams and one served file, loaded through
 * the playlist manager service.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio198209Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Kept as a field so that a test can recreate the same activity and then read the new instance
	 * through controller.get().
	 */
	private ActivityController<Audio198209> controller;
	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it between
	 * fetches.
	 */
	private volatile String status;

	/** The test's server: one audio file, and its streams' status page once status is set. */
	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		// base is then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/a.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length of 1000 must match the bytes written below, or the exchange ends
			// short and the download fails.
			exchange.sendResponseHeaders(200, 1000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1000]);
			}
		});
		server.createContext("/7.html", exchange -> {
			// While status is null the page is empty and answered with 404, which is how the tests
			// make a status fetch fail.
			byte[] page = status == null ? new byte[0] : status.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status == null ? 404 : 200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private Audio198209 open() {
		// setup() runs create, start and resume, and visible() attaches the window, so the views
		// can be found and clicked. The host.run() call that follows lets the screen's queued work
		// complete before the test looks at it.
		controller = Robolectric.buildActivity(Audio198209.class).setup().visible();
		host.run();
		return controller.get();
	}

	/** The screen on the test server's two streams and file, as its manager loads a saved playlist. */
	private Audio198209 openServed() throws Exception {
		Audio198209 screen = open();
		// The four parallel arrays give each entry its uri, title, an empty third value and its
		// type. Rows end up as 0 Live, 1 File and 2 Radio, and the tests pick rows by these
		// indexes.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("served", "served").expand(
				new String[] {base + "/live", base + "/a.mp3", base + "/radio"}, new String[] {"Live", "File", "Radio"},
				new String[] {"", "", ""}, new String[] {"live", "remote", "live"}).build())
				.save(app, "Audio198209_playlist.json");
		// The load intent must name the same file that was just saved, or the manager keeps the
		// bundled playlist.
		app.startService(Audio198209_PlaylistManager.createLoadIntent(app, "Audio198209_playlist.json"));
		host.run();
		return screen;
	}

	/** Runs the app until done holds: its tasks' background work runs on their own threads. */
	private void settle(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms, so a condition that never holds fails after about ten
		// seconds.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.run();
		}
		// Checked once more after the loop, so a timeout ends in a plain assertion failure rather
		// than silently continuing.
		assertTrue(done.getAsBoolean());
	}

	private static View row(Audio198209 screen, int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and laying the list out at 480 by 800 makes the RecyclerView create its row
		// views. Without this layout getChildAt would find no children. The list is never
		// scrolled, so a child index is also the adapter position.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(index);
	}

	private static List<String> rows(Audio198209 screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// The adapter's items are cast to AudioItem to read their title. The loop covers every
			// adapter item, not only the rows that are laid out.
			titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
		}
		return titles;
	}

	/** Long-presses the row and taps its menu's entry of that title. */
	private void select(Audio198209 screen, int index, String title) {
		// The menu is filled by the row's own createContextMenu, as a long press would do, and the
		// chosen entry is then passed straight to onContextItemSelected.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				screen.onContextItemSelected(menu.getItem(i));
				host.run();
				return;
			}
		}
		// Reached only when no entry has exactly that title, so the failure names the title that
		// was missing.
		throw new AssertionError("no " + title);
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String shared(Audio198209 screen) {
		// getNextStartedActivity consumes the intent, so each call sees the next share that was
		// started.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listsItsTracksAndItsControlsDriveThePlayer() {
		Audio198209 screen = open();
		assertEquals("[Evening Theme, Short Chime, Harbour Walk]", rows(screen).toString());
		row(screen, 1).performClick();
		host.run();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Short Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The change listener is called directly with fromUser true, as a drag would call it, to
		// seek to 30000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.run();
		assertEquals(30000, service.getPosition());
		click(screen, R.id.next);
		assertEquals("Harbour Walk", service.getCurrentItem().title);
		click(screen, R.id.prev);
		assertEquals("Short Chime", service.getCurrentItem().title);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertTrue(service.isStopped());
	}

	@Test
	public void aLaunchIntentsAutoPlayTrackPlays() {
		// AutoPlayTrack 2 picks the third bundled track, Harbour Walk, which should play without
		// any row being tapped.
		Robolectric.buildActivity(Audio198209.class, new Intent(app, Audio198209.class).putExtra("AutoPlayTrack", 2))
				.setup();
		host.run();
		assertEquals("Harbour Walk", host.service(AudioService.class).getCurrentItem().title);
		assertTrue(host.service(AudioService.class).isPlaying());
	}

	@Test
	public void shuffleAndRepeatFollowTheButtonsAndMenusAndAreKept() {
		Audio198209 screen = open();
		AudioService service = host.service(AudioService.class);
		// From the starting mode the repeat button gives ONE_TRACK. The menu then sets ALL_TRACKS,
		// so the second screen's single click shows that ALL_TRACKS was kept and moves on to OFF.
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// A new screen goes on from the kept modes.
		Audio198209 again = open();
		click(again, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		again.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	@Test
	public void shareSendsWhatPlaysOrTheRowsTrackAndGoToCurrentTrackSaysThereIsNone() {
		Audio198209 screen = open();
		row(screen, 0).performClick();
		host.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The options-menu share sends only the title of what plays. The row share below also
		// appends the track's uri.
		assertEquals("Listening to Evening Theme", shared(screen));
		select(screen, 2, "Share");
		assertEquals("Listening to Harbour Walk http://localhost:8642/audio/harbour_walk.mp3", shared(screen));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsABundledTracksTagsAgainAfterRotation() throws Exception {
		open();
		select(controller.get(), 1, "Track info");
		// The tags are read off the main thread, so the test waits until the latest dialog is an
		// AlertDialog rather than asserting at once.
		settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		assertEquals("Bell Works", text(dialog(), R.id.artist_text));
		assertEquals("2021", text(dialog(), R.id.year_text));
		// After recreate the dialog found is the one shown on the new activity, and it must still
		// carry the tags.
		controller.recreate();
		host.run();
		assertEquals("Bell Works", text(dialog(), R.id.artist_text));
	}

	@Test
	public void aStreamShowsItsServersStatusOrTheFailureToast() throws Exception {
		Audio198209 screen = openServed();
		// Per the asserts below, the seventh field of this line becomes the title after the row's
		// name, and the sixth becomes the bitrate.
		status = "<html><body>3,1,5,32,4,128,Morning Show</body></html>";
		select(screen, 2, "Track info");
		settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		assertEquals("Radio\n\nMorning Show", text(dialog(), R.id.title_text));
		assertTrue(text(dialog(), R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
		// With status null the page returns 404, so the fetch for the Live row fails and only a
		// toast appears.
		status = null;
		select(screen, 0, "Track info");
		settle(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// The url is now known bad: no second fetch, the dialog has what the row knows.
		select(screen, 0, "Track info");
		assertEquals("Live", text(dialog(), R.id.title_text));
		assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	private void letWriteSettings(int mode) {
		// The WRITE_SETTINGS app-op mode decides whether the app may write system settings.
		// MODE_ERRORED makes the screen send the user to the settings screen first.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void aToneIsSetOnceTheUserLetsTheAppWriteSettings() {
		// Mounted storage and the granted storage permission leave the write-settings check as the
		// only thing that stops the tone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		letWriteSettings(AppOpsManager.MODE_ERRORED);
		Audio198209 screen = open();
		select(screen, 1, "Set as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		letWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The mode is allowed before the result arrives, so the screen's check on return passes
		// and SetRingtoneService is started.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Short Chime", ((AudioItem) set.getParcelableExtra(
				"com.mivorio.dev658544.app671843.SetRingtoneService.AUDIO_ITEM")).title);
		// 1 is RingtoneManager.TYPE_RINGTONE, matching the "Set as ringtone" entry.
		assertEquals(1, set.getIntExtra("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void aToneIsRefusedWithoutStorageOrForALiveStream() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage is unmounted only for the first pick, so that refusal comes from storage. It is
		// mounted again before the live-stream case, so the second refusal comes from the stream
		// type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Audio198209 screen = openServed();
		select(screen, 1, "Set as alarm sound");
		assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(screen, 0, "Set as notification sound");
		assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aServedTrackIsDownloadedDeletedOrDownloadedAndPlayed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio198209 screen = openServed();
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = base + "/a.mp3";
		select(screen, 1, "Download");
		// The download runs on another thread, so the test polls until the cache service reports
		// the uri as cached.
		settle(() -> cache.isCached(uri));
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		select(screen, 1, "Delete download");
		settle(() -> !cache.isCached(uri));
		assertFalse(file.exists());
		select(screen, 1, "Download and play");
		AudioService service = host.service(AudioService.class);
		// Download and play must first finish the download, then start playback of that row.
		settle(service::isPlaying);
		assertEquals("File", service.getCurrentItem().title);
	}

	@Test
	public void openingTheScreenReconcilesTheCacheWithItsFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cache service is fetched before any screen exists, and an entry is marked DOWNLOADED
		// although no file is ever written for it.
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.selectFile("audio_cache.dat");
		String uri = "http://localhost:8642/audio/harbour_walk.mp3";
		cache.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
		open();
		// Opening the screen must notice the missing file and move the entry back to NONE.
		settle(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.NONE);
	}

	@Test
	public void aScreenStoppedBeforeItsServicesConnectLetsGoOfBoth() {
		// Without resume or host.run() the services never connect. Stopping must still unbind
		// both, which leaves no bound connections.
		Robolectric.buildActivity(Audio198209.class).create().start().stop();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
	}
}
