/*
 * Launches Activity000 under Robolectric and prints the visible content of its window as an
 * indented text tree. If the system property open is set, it taps the matching entry of the home
 * screen's R.id.entries list and prints the intent that the tap started. When that intent names an
 * explicit component, it builds that activity from the same intent, calls host.run() and prints
 * the new screen as well. Each print first idles the main looper, so work posted by the screens
 * shows in the output.
 */
package com.mivorio.dev658544.app671843;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: launches the manifest's launcher activity and
 * prints what it shows; with -Dopen=TITLE it taps that entry and prints the screen that opens.
 * Run only by name: mvn -q test -Dtest=Start [-Dopen=TITLE] (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		// setup() runs create, start, postCreate and resume, and visible() attaches the window, so
		// the decor view that print walks holds the inflated content.
		Activity home = Robolectric.buildActivity(Activity000.class).setup().visible().get();
		print(home);
		// With the property missing or empty, only the home screen is printed.
		String open = System.getProperty("open");
		if (open == null || open.isEmpty()) {
			return;
		}
		AdapterView<?> entries = (AdapterView<?>) home.findViewById(R.id.entries);
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries match by String.valueOf of the adapter item, so TITLE must equal the item's
			// toString exactly, case included; the first match wins.
			if (open.equals(String.valueOf(entries.getItemAtPosition(i)))) {
				entries.performItemClick(null, i, i);
				// Robolectric records the started intent instead of launching it, so the next
				// screen has to be built by hand below.
				Intent next = shadowOf(home).getNextStartedActivity();
				System.out.println("> tapped \"" + open + "\": " + describe(next));
				// An intent without a component, such as a chooser or a view action, is only
				// described and not opened.
				if (next != null && next.getComponent() != null) {
					// A class that cannot be found or is not an Activity throws here and fails the
					// run.
					Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class);
					// Building from next hands the new screen the same extras the tap put in the
					// intent.
					Activity opened = Robolectric.buildActivity(screen, next).setup().visible().get();
					host.run();
					print(opened);
				}
				return;
			}
		}
		System.out.println("> no entry \"" + open + "\"");
	}

	private static String describe(Intent intent) {
		if (intent == null) {
			return "nothing started";
		}
		// A chooser wraps the real intent in EXTRA_INTENT, so that inner intent is the one
		// described.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		return intent.toUri(0);
	}

	private static void print(Activity activity) {
		// Idling runs anything posted to the main thread, such as adapter updates, before the tree
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		// Starting at android.R.id.content leaves the window's decor and action bar out of the
		// output.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		// INVISIBLE and GONE views are skipped along with all their children.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Playlist rows are printed from the adapter's data rather than from laid-out children,
		// each as title and description; an item that is not an AudioItem throws
		// ClassCastException.
		if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof PlaylistAdapter) {
			PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) view).getAdapter();
			for (int i = 0; i < rows.getItemCount(); i++) {
				AudioItem track = (AudioItem) rows.getItem(i);
				System.out.println(indent + "- " + track.title + " (" + track.description + ")");
			}
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println(indent + "- " + list.getItemAtPosition(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children keep the same indent, so nesting is flattened and only list rows gain the
			// "- " marker.
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
