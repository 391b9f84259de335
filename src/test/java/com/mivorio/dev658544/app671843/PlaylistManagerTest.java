/*
 * Exercises the playlist manager services, one per screen, through their load, expand and cancel
 * jobs, and listens for what each one broadcasts. Action and broadcast names are built from the
 * package prefix, the screen name and a fixed middle part. Extras share one prefix across all
 * screens, so a test only has to name its screen. Each test registers for one screen's broadcasts
 * and calls onHandleIntent directly on a freshly created service. It idles the main looper so the
 * broadcasts arrive, then checks them, the stored status and the manager's current playlist.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The managers' jobs, each through one of the six managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "com.mivorio.dev658544.app671843.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	private final ContextWrapper context = RuntimeEnvironment.getApplication();
	/** Each broadcast heard: its last name part, and its STATUS extra when it has one. */
	private final List<String> heard = new ArrayList<>();

	/**
	 * Registers for the five broadcasts of one screen only, so another screen's manager is never
	 * heard.
	 */
	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String action = intent.getAction();
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, an action ending in ".PLAYLIST_NOT_LOADED" with STATUS "STALE" is
				// recorded as "PLAYLIST_NOT_LOADED STALE".
				heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private static Intent intent(String screen, String action, String fileName) {
		return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	/**
	 * The array IDs are looked up by name from the arrays prefix, which may differ from the
	 * screen; getIdentifier gives 0 for a name that does not exist. The playlist is written to the
	 * screen's own file, for example Audio198207_playlist.json.
	 */
	private Intent expand(String screen, String arrays, boolean save) {
		String pkg = context.getPackageName();
		return intent(screen, "EXPAND", screen + "_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", context.getResources().getIdentifier(arrays + "_track_files", "array", pkg))
				.putExtra(EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier(arrays + "_track_titles", "array", pkg))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier(arrays + "_track_descriptions", "array", pkg))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(arrays + "_track_types", "array", pkg))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	/**
	 * Builds an empty playlist whose id and name are both Audio198199/playlist_0 and whose owner
	 * is the Audio198199 screen; only an expansion fills it with tracks.
	 */
	private static Playlist template() {
		Playlist playlist = new Playlist.PlaylistExpander("Audio198199/playlist_0", "Audio198199/playlist_0").build();
		playlist.ownerClassName = P + "Audio198199";
		return playlist;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadOfAFreshFileBroadcastsPlaylistLoaded() throws Exception {
		listen("Audio198203");
		// The file is written through PlaylistLoader and then loaded with no age limit given, so
		// it counts as fresh.
		new Playlist.PlaylistLoader(template()).save(context, "fresh.json");
		Robolectric.buildService(Audio198203_PlaylistManager.class).create().get()
				.onHandleIntent(Audio198203_PlaylistManager.buildLoadIntent(context, "fresh.json"));
		idle();
		assertEquals("[PLAYLIST_LOADED]", heard.toString());
		assertEquals(PlaylistStatus.FRESH, Audio198203_PlaylistManager.readStatus(context));
		assertEquals("Audio198199/playlist_0", Audio198203_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void loadOfAStaleOrMissingFileBroadcastsPlaylistNotLoaded() throws Exception {
		listen("Audio198201");
		new Playlist.PlaylistLoader(template()).save(context, "stale.json");
		// The 5 ms pause makes the file older than the 1 ms MAX_AGE_MILLISECS given next, so the
		// load finds it stale.
		Thread.sleep(5);
		Audio198201_PlaylistManager manager = Robolectric.buildService(Audio198201_PlaylistManager.class).create().get();
		manager.onHandleIntent(intent("Audio198201", "LOAD", "stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		idle();
		assertEquals(PlaylistStatus.STALE, Audio198201_PlaylistManager.getStatus(context));
		// With no file the status is NOT_FOUND. Both failures broadcast PLAYLIST_NOT_LOADED with
		// the status as an extra.
		manager.onHandleIntent(intent("Audio198201", "LOAD", "missing.json"));
		idle();
		assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND]", heard.toString());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio198201_PlaylistManager.getStatus(context));
	}

	@Test
	public void expandBroadcastsPlaylistExpandedAndSavesWhenAsked() throws Exception {
		listen("Audio198207");
		Audio198207_PlaylistManager.setCurrentPlaylist(template());
		// The player waits for the playlist's third track, which only the expansion adds.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// The play carries the template's id. The expansion is expected to hand the player the
		// resulting playlist, whose third track is checked below.
		player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio198199/playlist_0")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
						PendingIntent.getService(context, 1, new Intent(context, Audio198207_PlaylistManager.class),
								PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		// Arrays from Audio198199 expand Audio198207's playlist, and saving is asked for.
		Robolectric.buildService(Audio198207_PlaylistManager.class).create().get()
				.onHandleIntent(expand("Audio198207", "Audio198199", true));
		idle();
		// Expansion is reported before saving.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
		assertEquals("http://localhost:8642/audio/harbour_walk.mp3", player.getCurrentItem().uri);
		assertEquals(PlaylistStatus.SAVED, Audio198207_PlaylistManager.getStatus(context));
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(context, "Audio198207_playlist.json");
		assertEquals(3, saved.getPlaylist(context).size());
		// The saved file keeps all three tracks and the template's owner class, not the expanding
		// screen's.
		assertEquals(P + "Audio198199", saved.getPlaylist(context).ownerClassName);
	}

	/** A manager to which a CANCEL comes while it reads the playlist's arrays: mid-expansion. */
	public static class CancelledWhileExpanding extends Audio198209_PlaylistManager {
		@Override
		public Resources getResources() {
			final Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					onStartCommand(intent("Audio198209", "CANCEL", null), 0, 2);
					return res.getStringArray(id);
				}
			};
		}
	}

	@Test
	public void cancelEndsARunningExpansionWithCancelledExpanding() {
		listen("Audio198209");
		Audio198209_PlaylistManager.setCurrentPlaylist(template());
		Robolectric.buildService(CancelledWhileExpanding.class).create().get()
				.onHandleIntent(expand("Audio198209", "Audio198209", true));
		idle();
		// A cancelled expansion broadcasts only ERROR with status CANCELLED_EXPANDING; neither
		// PLAYLIST_EXPANDED nor PLAYLIST_SAVED follows.
		assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio198209_PlaylistManager.readStatus(context));
	}

	@Test
	public void anExpandQueuedBehindACancelIsReportedCancelledOnce() {
		listen("Audio198199");
		Audio198199_PlaylistManager.setCurrentPlaylist(template());
		Audio198199_PlaylistManager manager = Robolectric.buildService(Audio198199_PlaylistManager.class).create().get();
		// The CANCEL goes only through onStartCommand and is never handed to onHandleIntent. The
		// expand that follows is still expected to see it.
		manager.onStartCommand(intent("Audio198199", "CANCEL", null), 0, 1);
		manager.onHandleIntent(expand("Audio198199", "Audio198199", true));
		idle();
		// Exactly one error broadcast is expected, not one for the cancel and another for the
		// expand.
		assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio198199_PlaylistManager.readStatus(context));
	}
}
