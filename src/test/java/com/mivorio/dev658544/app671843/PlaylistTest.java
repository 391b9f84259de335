/*
 * Checks Playlist on its own through five behaviours. It builds a playlist from a screen's string
 * arrays, and replaces a list entry with the tracks of an M3U file served over HTTP. It saves a
 * playlist to a JSON file and reads it back, moves between tracks under each repeat mode, and
 * tells which screens' arrays need expanding. The helpers give a playlist either from a screen's
 * four arrays, found by name, or from a given number of numbered asset tracks.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The four arrays are looked up as screen + "_track_files", "_track_titles",
	 * "_track_descriptions" and "_track_types"; setSource takes their IDs and build gives the
	 * playlist.
	 */
	private Playlist build(String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.name = screen + "/playlist";
		android.content.res.Resources res = context.getResources();
		String pkg = context.getPackageName();
		return expander.setSource(context,
				res.getIdentifier(screen + "_track_files", "array", pkg),
				res.getIdentifier(screen + "_track_titles", "array", pkg),
				res.getIdentifier(screen + "_track_descriptions", "array", pkg),
				res.getIdentifier(screen + "_track_types", "array", pkg)).build();
	}

	/**
	 * Each track also uses its file name, such as t0.mp3, as its title and description, and every
	 * track is of type asset.
	 */
	private static Playlist tracks(int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".mp3";
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("id", "name").expand(files, files, files, types).build();
	}

	@Test
	public void builtFromAScreensArraysHoldsItsTracks() {
		Playlist playlist = build("Audio198199");
		assertEquals(3, playlist.size());
		assertEquals("morning_theme.mp3", playlist.getItem(0).uri);
		assertEquals("Morning Theme", playlist.getItem(0).title);
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(2).isDownloadable());
		// A new playlist has no current track, so the index is -1.
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void anExpandableEntryIsReplacedByTheTracksOfItsList() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; it is read back below
		// to make the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list.m3u", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:60,One\n/a/one.mp3\n#EXTINF:60,Two\nhttp://localhost:1/two.mp3\n"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			// The list entry's file is an M3U holding two tracks, so the playlist grows from two
			// entries to 1 + 2 = 3.
			Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
					new String[] {"x.mp3", base + "/list.m3u"}, new String[] {"X", "List"},
					new String[] {"", ""}, new String[] {"asset", "list"}).build();
			assertEquals(3, playlist.size());
			// The path /a/one.mp3 in the list is resolved against the server it came from.
			assertEquals(base + "/a/one.mp3", playlist.getItem(1).uri);
			// The title comes from the entry's #EXTINF line, and the absolute URL makes the track
			// downloadable.
			assertEquals("Two", playlist.getItem(2).title);
			assertTrue(playlist.getItem(2).isDownloadable());
		} finally {
			// Stopping in finally releases the port even if an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aSavedPlaylistReadsBackWithItsSaveTime() throws Exception {
		Playlist saved = build("Audio198210");
		saved.setCurrentIndex(1);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Taken before saving, so the read-back timestamp can be checked to lie between this
		// moment and now.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist read = loader.getPlaylist(context);
		// Beyond the tracks, the repeat mode and each track's source survive the round trip.
		assertTrue(read.isIdentical(saved));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(saved.getItem(0).source, read.getItem(0).source);

		try {
			// A file that was never saved makes load throw FileNotFoundException; fail() runs only
			// if it does not.
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void advanceFollowsRepeatAndShuffleAtTheEnds() {
		Playlist playlist = tracks(3);
		playlist.setCurrentIndex(2);
		// At the last index, with the repeat mode the playlist was built with, a track's end does
		// not move on and advance returns false.
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		// Under ONE_TRACK a manual advance returns false, while a track's end replays the same
		// index.
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// Going back from index 0 wraps to the last index, 2.
		playlist.playPrevious();
		assertEquals(2, playlist.getCurrentIndex());

		AudioItem current = playlist.getCurrentItem();
		Playlist before = tracks(3);
		playlist.shuffle();
		assertTrue(AudioItem.isSame(current, playlist.getCurrentItem()));
		// After shuffling, the current track stays current and the playlist is still sameAs a
		// fresh list of the same three tracks.
		assertTrue(playlist.sameAs(before));
	}

	@Test
	public void isExpandableTellsTheSixPlaylistsApart() {
		String[] screens = {"Audio198199", "Audio198201", "Audio198203", "Audio198207", "Audio198209", "Audio198210"};
		// Only the Audio198207 and Audio198210 arrays are expected to need expanding.
		boolean[] expandable = {false, false, false, true, false, true};
		android.content.res.Resources res = context.getResources();
		for (int i = 0; i < screens.length; i++) {
			int types = res.getIdentifier(screens[i] + "_track_types", "array", context.getPackageName());
			int files = res.getIdentifier(screens[i] + "_track_files", "array", context.getPackageName());
			assertEquals(screens[i], expandable[i], Playlist.isExpandable(context, types, files));
		}
	}
}
