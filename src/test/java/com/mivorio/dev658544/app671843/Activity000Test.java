/*
 * Robolectric tests of the home screen Activity000 and of the Up navigation a MivorioActivity gets
 * from its parent class names. Entries are tapped through ListView.performItemClick. The activity
 * a tap starts is read from the shadow's started-activity queue, not actually launched.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

	private static ListView entries(Activity000 home) {
		return (ListView) home.findViewById(R.id.entries);
	}

	/**
	 * Passes no row view and uses the position as the item id, which is enough to fire the list's
	 * item click listener.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(null, position, position);
	}

	@Test
	public void listsTheScreensAndOpensOne() {
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		ListView list = entries(home);
		// Seven entries; the last two, the audio screen and the mail entry, are checked by their
		// title strings.
		assertEquals(7, list.getCount());
		assertEquals(home.getString(R.string.Audio198210_activity_title), list.getItemAtPosition(5));
		assertEquals(home.getString(R.string.Email24453_activity_title), list.getItemAtPosition(6));

		tap(list, 5);
		Intent opened = shadowOf(home).getNextStartedActivity();
		// The audio entry opens the class named by the package plus ".Audio198210".
		assertEquals(home.getPackageName() + ".Audio198210", opened.getComponent().getClassName());
	}

	/** A screen as the playlist screens are written: its parent is R.array.activity_000_classes. */
	public static class Screen extends MivorioActivity {
		@Override
		protected void setContentView() {
			setContentView(new android.widget.FrameLayout(this));
		}

		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}
	}

	@Test
	public void upFromAScreenReturnsHome() {
		Screen screen = Robolectric.setupActivity(Screen.class);
		// Home-as-Up must already be on in the action bar before the home item is sent.
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
				screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Going up both starts the home screen and finishes this one.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emailEntryStartsAMailIntent() {
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		tap(entries(home), 6);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		// The mail entry goes through a chooser. Its wrapped SENDTO intent carries the recipient
		// both in the mailto data and in EXTRA_EMAIL, along with the subject and text strings.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("playlists@example.com", mail.getData().getSchemeSpecificPart());
		assertArrayEquals(new String[] {"playlists@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(home.getString(R.string.Email24453_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(home.getString(R.string.Email24453_text), mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
