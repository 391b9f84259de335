package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio198210Test {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();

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

	@Test
	public void listsItsSavedPlaylistOrBuildsItFromItsArrays() throws Exception {
		// No saved file: the manager expands the arrays (the list entry's server is not there).
		assertEquals("[Live Radio, Morning Theme, City Rain]", rows(open()).toString());

		Playlist saved = new Playlist.PlaylistExpander("id", "Audio198210/playlist_5").expand(
				new String[] {"short_chime.mp3"}, new String[] {"Saved"}, new String[] {""},
				new String[] {"asset"}).build();
		new Playlist.PlaylistLoader(saved).save(context, "Audio198210_playlist.json");
		assertEquals("[Saved]", rows(open()).toString());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		Audio198210 screen = open();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.getChildAt(1).performClick();
		host.run();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Morning Theme", service.getCurrentItem().title);
		assertEquals("Morning Theme", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
