/*
 * Robolectric tests of the Audio198210 screen: its saved or array-built playlist, the player
 * controls, kept shuffle and repeat modes, sharing, track info, ringtone permission flows, cache
 * entries and its lifecycle. Context menu entries are picked by group id, not by title, using the
 * constants below. Here AppHost also serves media: host.serve registers a path and returns its
 * url, and host.started records the intents the app started. The @After method stops that server.
 * Playlists are written to the file the screen's manager reads, so a test chooses between the
 * saved file and the arrays before calling open.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio198210Test {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The base url shared by the arrays' remote tracks, as the row share text expects it.
	 */
	private static final String MEDIA = "http://localhost:8642";
	// The screen's context menu groups.
	private static final int RINGTONE = 1, ALARM = 3, SHARE = 4, TRACK_INFO = 6, CACHE_AND_PLAY = 11,
			DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PAUSE = 16, PLAY_FROM_BEGINNING = 18, DELETE_DOWNLOAD = 19;
	private final AppHost host = new AppHost();

	@After
	public void stopTheMediaServer() {
		host.stop();
	}

	private Audio198210 open() {
		ActivityController<Audio198210> controller = Robolectric.buildActivity(Audio198210.class).setup().visible();
		host.run();
		return controller.get();
	}

	private static List<String> rows(Audio198210 screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
		}
		return titles;
	}

	/**
	 * The arrays' rows before their list entry, which is replaced: by nothing, or by the list's
	 * tracks when the media stand-in serves it.
	 */
	private static void assertBuiltFromTheArrays(List<String> rows) {
		// Only the first three rows are fixed. Whatever the list entry expands into follows them,
		// and the entry itself must never appear as a row.
		assertEquals("[Live Radio, Morning Theme, City Rain]", rows.subList(0, 3).toString());
		assertFalse(rows.toString(), rows.contains("Weekly Audio"));
	}

	/** Saves the screen's playlist file, fresh, with these tracks: uri, title and type each. */
	private void save(String... tracks) throws IOException {
		// The arguments are read as triples; integer division drops one or two trailing values.
		// For example, six arguments give n = 2 tracks.
		int n = tracks.length / 3;
		String[] files = new String[n], titles = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = tracks[3 * i];
			titles[i] = tracks[3 * i + 1];
			types[i] = tracks[3 * i + 2];
		}
		// The titles array is passed twice, filling both the titles and the third array, and save
		// overwrites any earlier file.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "Audio198210/playlist_5")
				.expand(files, titles, titles, types).build()).save(context, "Audio198210_playlist.json");
	}

	@Test
	public void listsItsSavedPlaylistOrBuildsItFromItsArrays() throws Exception {
		// No saved file: the manager expands the arrays.
		assertBuiltFromTheArrays(rows(open()));

		save("short_chime.mp3", "Saved", "asset");
		// A saved file takes precedence over the arrays, so the list holds only the one saved
		// track.
		assertEquals("[Saved]", rows(open()).toString());
	}

	private static View row(Audio198210 screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private void click(Audio198210 screen, int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private static String text(Audio198210 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		Audio198210 screen = open();
		row(screen, 1).performClick();
		host.run();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Morning Theme", text(screen, R.id.track_title));
		// A total of 1:00 shows the track's length formatted as minutes and seconds.
		assertEquals("1:00", text(screen, R.id.time_total));

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertTrue(service.isPlaying());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, so 30000 ms is both the service's
		// position and "0:30" on screen.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.run();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(screen, R.id.time_current));
		// Another row starts its own track, from its beginning.
		row(screen, 2).performClick();
		host.run();
		assertEquals("City Rain", text(screen, R.id.track_title));
		// A new row starts at its beginning, so the position is below one second and not the 30000
		// reached before.
		assertTrue(service.getPosition() < 1000);
		click(screen, R.id.prev);
		assertEquals("Morning Theme", service.getCurrentItem().title);
		click(screen, R.id.next);
		assertEquals("City Rain", text(screen, R.id.track_title));


		// The row's PAUSE entry pauses the service just as the pause button does.
		choose(screen, 2, PAUSE);
		assertTrue(service.isPaused());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatFollowTheirButtonsAndMenusAndPersist() {
		Audio198210 screen = open();
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
		click(screen, R.id.indicator_repeat);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// finish and host.run() end the first screen, so the next open reads the modes back
		// instead of reusing this screen's state.
		screen.finish();
		host.run();

		Audio198210 again = open();
		again.findViewById(R.id.indicator_repeat).performClick();
		host.run();
		// The modes came back from the preferences: ALL_TRACKS cycles to OFF, and shuffle is off.
		assertEquals(Playlist.RepeatMode.OFF, host.service(AudioService.class).getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getShuffleMode());
	}

	/** Opens the row's context menu and picks its entry of that group. */
	private void choose(Audio198210 screen, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		MenuItem chosen = null;
		// There is no break, so if several entries share a group the last one is chosen.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				chosen = menu.getItem(i);
			}
		}
		assertNotNull("no entry of group " + group, chosen);
		screen.onContextItemSelected(chosen);
		host.run();
	}

	@Test
	public void sharesWhatPlaysFromTheMenuAndATrackFromItsRow() {
		Audio198210 screen = open();
		row(screen, 1).performClick();
		host.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Morning Theme",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		choose(screen, 2, SHARE);
		// The row share adds the track's url under MEDIA. The options-menu share above has no url.
		assertEquals("Listening to City Rain " + MEDIA + "/audio/city_rain.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgainAndSavesIt() throws Exception {
		save("short_chime.mp3", "Saved", "asset");
		Audio198210 screen = open();
		// Refresh discards the saved single-track file and builds the list from the arrays again.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.run();
		// Built anew from the arrays.
		assertBuiltFromTheArrays(rows(screen));
		// After the refresh the manager's status reads SAVED, showing that the rebuilt list was
		// written back.
		assertEquals(PlaylistStatus.SAVED, Audio198210_PlaylistManager.readStatus(screen));
	}

	@Test
	public void trackInfoShowsAStreamsStatusAFilesTagsOrTheFailureToast() throws Exception {
		// By the asserts below, the first field of this line is the current listener count, the
		// fifth the total, and the seventh the title shown after the row's name.
		host.serve("/7.html", "text/html", "<html><body>2,1,5,32,3,128,Song A</body></html>"
				.getBytes(StandardCharsets.UTF_8));
		// The return value of host.serve is the served url, used here as the live track's uri next
		// to a bundled asset.
		save(host.serve("/live", "audio/mpeg", new byte[0]), "Live", "live", "morning_theme.mp3", "Morning", "asset");
		Audio198210 screen = open();
		choose(screen, 0, TRACK_INFO);
		// The dialog's visible texts are joined with newlines so that prefix and substring checks
		// can run on one string.
		String info = String.join("\n", texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)));
		assertTrue(info, info.startsWith("Live\n\nSong A"));
		assertTrue(info, info.contains("Listeners: 2 now, 3 in all"));
		// Dismissed so that the next dialog found is the one the next pick opens.
		ShadowDialog.getLatestDialog().dismiss();

		choose(screen, 1, TRACK_INFO);
		assertTrue(texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview))
				.containsAll(Arrays.asList("The Placeholders", "Quiet Hours", "2019")));
		ShadowDialog.getLatestDialog().dismiss();

		// A page without the comma-separated line cannot be read, so this fetch must end in the
		// failure toast.
		host.serve("/7.html", "text/html", "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
		// The first test class shows that a url in lastBadUrl is not fetched again. Clearing it
		// makes sure this pick fetches the new page.
		screen.lastBadUrl = null;
		choose(screen, 0, TRACK_INFO);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Only visible TextViews are collected. A ViewGroup is searched whatever its own
		// visibility, and a hidden TextView adds nothing.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	@Test
	public void soundsGoThroughTheirPermissionFlowsToSetRingtoneService() {
		Audio198210 screen = open();
		choose(screen, 1, RINGTONE);
		// Storage is asked for first; granted, the service is started for the track.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The request code passed back is the RINGTONE group id, so the screen resumes the
		// ringtone action for the same row.
		screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		Intent started = lastStarted();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", -1));
		assertEquals("Morning Theme", ((AudioItem) started.getParcelableExtra(SET_RINGTONE + "AUDIO_ITEM")).title);

		// With storage granted, a sound goes straight to the service; a live stream is refused.
		choose(screen, 1, ALARM);
		assertEquals(RingtoneManager.TYPE_ALARM, lastStarted().getIntExtra(SET_RINGTONE + "RINGTONE_TYPE", -1));
		choose(screen, 0, ALARM);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	private Intent lastStarted() {
		// The last intent the app started, of any kind. An empty list throws.
		return host.started.get(host.started.size() - 1);
	}

	private static final String SET_RINGTONE = "com.mivorio.dev658544.app671843.SetRingtoneService.";

	@Test
	public void theCacheEntriesReachTheCacheService() throws Exception {
		String uri = host.serve("/audio/city_rain.mp3", "audio/mpeg", new byte[] {1, 2, 3});
		save("morning_theme.mp3", "Morning", "asset", uri, "City Rain", "remote");
		Audio198210 screen = open();
		AudioCacheService cache = host.service(AudioCacheService.class);
		choose(screen, 1, DOWNLOAD);
		// saved is checked right after the pick, with no waiting, so the entry must change while
		// the pick is being handled.
		assertTrue(cache.getCacheItem(uri).saved);
		choose(screen, 1, DELETE_DOWNLOAD);
		assertFalse(cache.getCacheItem(uri).saved);
		// The entry is forced to QUEUED before the cancel entry is chosen. The cancel then reaches
		// FileDownloader as its CANCEL action among the started intents.
		cache.setItemState(uri, CacheItem.CacheState.QUEUED);
		choose(screen, 1, CANCEL_DOWNLOAD);
		assertTrue(host.started.stream().anyMatch(
				intent -> "com.mivorio.dev658544.app671843.FileDownloader.action.CANCEL".equals(intent.getAction())));

		choose(screen, 1, CACHE_AND_PLAY);
		assertTrue(cache.getCacheItem(uri).saved);
		assertEquals("City Rain", host.service(AudioService.class).getCurrentItem().title);
		// Progress is set to 5000 so that play from beginning can be seen resetting it to 0.
		cache.setItemProgress(uri, 5000);
		choose(screen, 1, PLAY_FROM_BEGINNING);
		assertEquals(0, cache.getCacheItem(uri).progress);
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		Audio198210 screen = open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsTheTrackInfoDialog() throws Exception {
		ActivityController<Audio198210> controller = Robolectric.buildActivity(Audio198210.class).setup().visible();
		host.run();
		choose(controller.get(), 1, TRACK_INFO);
		controller.recreate();
		host.run();
		// After recreate, the new activity's showingTrackInfo is true and its dialog again shows
		// the bundled tags.
		assertTrue(controller.get().showingTrackInfo);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertTrue(texts(info).contains("Quiet Hours"));
	}

	@Test
	public void leavingTheScreenReleasesItsServicesAndEndsAPausedTracksBlinkUntilItIsBack() {
		// Stopped before its services connect, the screen still lets go of both.
		Robolectric.buildActivity(Audio198210.class).create().start().stop();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		ActivityController<Audio198210> controller = Robolectric.buildActivity(Audio198210.class).setup().visible();
		host.run();
		Audio198210 screen = controller.get();
		row(screen, 1).performClick();
		host.run();
		click(screen, R.id.pause);
		// While a track is paused, the visibilities AppHost.blinks records include INVISIBLE.
		assertTrue(AppHost.blinks(screen).contains(View.INVISIBLE));
		controller.pause().stop();
		// Once the screen is paused and stopped, the recorded visibilities are exactly two VISIBLE
		// values, so the blink has ended.
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), AppHost.blinks(screen));
		controller.restart().resume();
		host.run();
		// Restarting and resuming the screen brings INVISIBLE back, so the blink resumes for the
		// still-paused track.
		assertTrue(AppHost.blinks(screen).contains(View.INVISIBLE));
	}
}
