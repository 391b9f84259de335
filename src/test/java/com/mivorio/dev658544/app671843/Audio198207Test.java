/*
 * Checks the Audio198207 screen, which shows a playlist saved as JSON when there is one and
 * otherwise expands its arrays. It covers play controls, modes, sharing, track info, ringtone
 * rights, cache entries and lifecycle handling. Each test starts a loopback HTTP server that
 * returns the page field for /7.html and short_chime.mp3 bytes for every other path. open(saved)
 * can write a three-track playlist pointing at that server before the activity is built. Row views
 * are reached after a forced layout so real context menus can be built, and until() steps
 * host.run() while background work finishes.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio198207Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private HttpServer server;
	/**
	 * Root URL of this run's server, set after start() because only then is the port known. The
	 * saved playlist and the expected share text are built from it.
	 */
	private String base;
	/** The live stream's status page. */
	private volatile String page = "3,1,5,32,4,128,Morning Show";
	/**
	 * Replaced on every open(), so recreate() and lifecycle steps act on the latest screen.
	 */
	private ActivityController<Audio198207> controller;

	@Before
	public void serve() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] track = Files.readAllBytes(Paths.get("src/main/assets/audio/short_chime.mp3"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The status page is sent raw, without HTML, and with the same audio content type as
			// every other response.
			byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
					? page.getBytes(StandardCharsets.UTF_8) : track;
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Opens the screen, on a saved playlist of a bundled, a remote and a live track if saved. */
	private Audio198207 open(boolean saved) throws Exception {
		if (saved) {
			// Rows are built from parallel arrays of file, title, description and kind, in the
			// order asset, remote, live. Rows 0, 1 and 2 are therefore Chime, Track and Live.
			Playlist playlist = new Playlist.PlaylistExpander("id", "Audio198207/playlist_3").expand(
					new String[] {"short_chime.mp3", base + "/track.mp3", base + "/live"},
					new String[] {"Chime", "Track", "Live"}, new String[] {"", "", ""},
					new String[] {"asset", "remote", "live"}).build();
			// Saving under Audio198207_playlist.json before the activity is built is what makes it
			// load this playlist rather than its arrays.
			new Playlist.PlaylistLoader(playlist).save(app, "Audio198207_playlist.json");
		}
		controller = Robolectric.buildActivity(Audio198207.class).setup().visible();
		host.run();
		return controller.get();
	}

	private static RecyclerView list(Audio198207 screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list is measured and laid out at 480 by 800 so that it has child views; without
		// this, getChildAt has no rows to return.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static List<String> rows(Audio198207 screen) {
		PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		return titles;
	}

	/** Long-presses the row and picks its context menu's entry of that title. */
	private void pick(Audio198207 screen, int row, int title) {
		// A real context menu is built from the row's view and matched by the entry's localized
		// title, so the test follows the screen's own menu ids and groups.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list(screen).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(screen.getString(title))) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		// Reached only when no entry has that title, meaning the row does not offer the action.
		fail("no entry " + screen.getString(title) + " on row " + row);
	}

	private void click(Audio198207 screen, int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(Audio198207 screen, int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.run();
	}

	/** Lets the screen's track-info fetch end and show what it got. */
	private void fetch(Audio198207 screen) throws InterruptedException {
		// The task is captured before waiting, since the screen may clear or replace its field as
		// the fetch ends.
		AsyncTask<?, ?, ?> task = screen.pendingLoadTask;
		until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Runs the app until the condition holds, as long as a background task may take. */
	private void until(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of a 5 ms sleep plus host.run(), about five seconds. The final
		// assert fails the test if the condition never held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(5);
			host.run();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void listsItsSavedPlaylistOrExpandsItsArraysAndRefreshExpandsThemAgain() throws Exception {
		// Nothing saved: the manager expands the arrays (the list entry's server is not there).
		assertTrue(rows(open(false)).contains("Morning Theme"));
		Audio198207 screen = open(true);
		assertEquals("[Chime, Track, Live]", rows(screen).toString());
		menu(screen, R.id.refresh);
		// Refresh drops the saved rows and expands the arrays again, and the manager then reports
		// the status as SAVED.
		assertTrue(rows(screen).contains("Morning Theme"));
		assertFalse(rows(screen).contains("Chime"));
		assertEquals(PlaylistStatus.SAVED, Audio198207_PlaylistManager.getStatus(screen));
	}

	@Test
	public void tapPlayPauseNextSeekAndStopFollowTheService() throws Exception {
		Audio198207 screen = open(true);
		AudioService service = host.service(AudioService.class);
		// Clicking the laid-out child plays that row, and the title view follows what the service
		// plays.
		list(screen).getChildAt(0).performClick();
		host.run();
		assertEquals("Chime", service.getCurrentItem().title);
		assertEquals("Chime", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		click(screen, R.id.next);
		assertEquals("Track", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		// isShown needs the play button and all its parents visible, which pausing must bring
		// about.
		assertTrue(screen.findViewById(R.id.play).isShown());
		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser true makes 30000 count as a user seek that reaches the service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.run();
		assertEquals(30000, service.getPosition());
		menu(screen, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatGoToTheServiceAndStaySetAndGoToCurrentTrackSaysThereIsNone() throws Exception {
		Audio198207 screen = open(true);
		AudioService service = host.service(AudioService.class);
		// One click on the repeat indicator moves to repeating the current track and announces it
		// in a toast.
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		// A screen opened later hands the service its playlist in the same modes.
		Playlist first = service.getPlaylist();
		// A second screen, opened without a saved playlist, gives the service a new Playlist
		// object. That object must keep the shuffle and repeat modes set on the first screen.
		Audio198207 later = open(false);
		assertNotSame(first, service.getPlaylist());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		menu(later, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheRowOrWhatIsPlaying() throws Exception {
		Audio198207 screen = open(true);
		pick(screen, 0, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// A bundled row shares only its title, while the playing remote track below shares its
		// title and uri.
		assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
		list(screen).getChildAt(1).performClick();
		host.run();
		menu(screen, R.id.share);
		assertEquals("Listening to Track " + base + "/track.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsABundledTracksTagsAndKeepsThemOnRotation() throws Exception {
		Audio198207 screen = open(true);
		pick(screen, 0, R.string.audio_context_menu_track_info);
		// Waits for the fetch to finish, so the dialog holds the tags read from the bundled chime.
		fetch(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Chime", text(dialog, R.id.title_text));
		assertEquals("Bell Works", text(dialog, R.id.artist_text));
		assertEquals("2021", text(dialog, R.id.year_text));
		// After recreate() and one host.run(), the latest dialog must show the album again.
		controller.recreate();
		host.run();
		assertEquals("Signals", text(ShadowDialog.getLatestDialog(), R.id.album_text));
	}

	@Test
	public void aLiveStreamShowsItsServerStatus() throws Exception {
		Audio198207 screen = open(true);
		pick(screen, 2, R.string.audio_context_menu_track_info);
		fetch(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(text(dialog, R.id.title_text).endsWith("Morning Show"));
		// From the default page, the 3 in the first field is shown as the listeners now and the 4
		// in the fifth as the listeners in all.
		assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 3 now, 4 in all"));
	}

	@Test
	public void aLiveStreamWhoseStatusFailsGivesTheToastAndIsNotAskedAgain() throws Exception {
		// Set before opening, so the status request gets a page that cannot be read.
		page = "Stream not found";
		Audio198207 screen = open(true);
		pick(screen, 2, R.string.audio_context_menu_track_info);
		fetch(screen);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Its info shows at once, without a status.
		pick(screen, 2, R.string.audio_context_menu_track_info);
		// No task is started the second time, since the failed stream is remembered. The dialog
		// shows after one host.run() with just the title.
		assertNull(screen.pendingLoadTask);
		host.run();
		assertEquals("Live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void setAsRingtoneAsksForTheRightsItNeedsAndRefusesALiveStream() throws Exception {
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// The op is set to errored before the screen opens, so the ringtone request first asks for
		// settings access.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio198207 screen = open(true);
		pick(screen, 0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// receiveResult hands the settings intent back to the screen once access is allowed, which
		// leads on to the storage permission request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// peek leaves the intent queued; the service must be started with the regular ringtone
		// type.
		Intent set = shadowOf(app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.mivorio.dev658544.app671843.SetRingtoneService.RINGTONE_TYPE", -1));
		// Row 2 is the live stream, refused with a toast for the alarm sound.
		pick(screen, 2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheEntriesDownloadAndPlayDeleteDownloadAndCancelARemoteTrack() throws Exception {
		Audio198207 screen = open(true);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = base + "/track.mp3";
		pick(screen, 1, R.string.audio_context_menu_cache_and_play);
		host.run();
		// The cache's own path for the uri must now hold a file, downloaded from the server during
		// the preceding host.run().
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		assertEquals("Track", host.service(AudioService.class).getCurrentItem().title);
		pick(screen, 1, R.string.audio_context_menu_delete_download);
		// Deletion is asynchronous, so the test waits for the cache item to report not saved
		// before checking the file.
		until(() -> !cache.getCacheItem(uri).saved);
		assertFalse(file.exists());
		// A download not yet run is offered to be cancelled; the downloader is told to cancel it.
		pick(screen, 1, R.string.audio_context_menu_download);
		pick(screen, 1, R.string.audio_context_menu_cancel_download);
		List<String> started = new ArrayList<>();
		// Every queued service start is drained, since download and cancel each start one; the
		// cancel action only has to appear among them.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent.getAction());
		}
		assertTrue(started.contains("com.mivorio.dev658544.app671843.FileDownloader.action.CANCEL"));
	}

	@Test
	public void backOnTheScreenItReconcilesTheCacheAndPlaysATrackFromTheBeginning() throws Exception {
		Audio198207 screen = open(true);
		AudioService service = host.service(AudioService.class);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = base + "/track.mp3";
		pick(screen, 1, R.string.audio_context_menu_download);
		host.run();
		list(screen).getChildAt(1).performClick();
		host.run();
		// The 30 s seek is what play from beginning must later reset to zero.
		service.seekTo(30000);
		// The user leaves the screen and comes back: it reconciles the cache and takes the service's state.
		controller.pause().stop().restart().resume();
		// Waits until the playing track's cache item reaches PLAYING; it must still be saved then.
		until(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.PLAYING);
		assertTrue(cache.getCacheItem(uri).saved);
		pick(screen, 1, R.string.audio_context_menu_play_from_beginning);
		host.run();
		assertEquals(0, service.getPosition());
		assertTrue(service.isPlaying());
	}

	@Test
	public void leavingTheScreenReleasesItsServicesAndEndsAPausedTracksBlinkUntilItIsBack() throws Exception {
		// Stopped before its services connect, the screen still lets go of both.
		Robolectric.buildActivity(Audio198207.class).create().start().stop();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

		Audio198207 screen = open(true);
		list(screen).getChildAt(0).performClick();
		host.run();
		click(screen, R.id.pause);
		// Pausing makes the indicator blink, so INVISIBLE appears among the visibilities
		// AppHost.blinks reports.
		assertTrue(AppHost.blinks(screen).contains(View.INVISIBLE));
		controller.pause().stop();
		// After stop, both reported visibilities are VISIBLE, so the blinking has ended with the
		// indicator shown.
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), AppHost.blinks(screen));
		controller.restart().resume();
		host.run();
		// Resuming with the track still paused starts the blink again.
		assertTrue(AppHost.blinks(screen).contains(View.INVISIBLE));
	}
}
