/*
 * Gives every screen the same start-up order. onCreate sets the layout through the abstract hook,
 * then shows or hides the action bar; onPostCreate reports that there is no swatch and queues the
 * ad hook. Up navigation goes through one shared ParentNavigation, which takes the first loadable
 * class from getParentClassNamesArray(). The up arrow shows only when such a class exists, and
 * pressing it starts that class with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
 */
package com.mivorio.dev658544.app671843;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook, so a screen finds its views
 * right after super.onCreate, and sets the action bar up when isToolbarEnabled(). Up goes to the
 * first class of getParentClassNamesArray() that exists.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Finds the parent screen that up navigation opens. */
	public static class ParentNavigation {
		/**
		 * The first class named by the activity's getParentClassNamesArray() that exists, or null.
		 * The theme names the look of the parent; every screen of this app has the "material" one.
		 */
		public Class<?> findParent(Activity activity, String theme) {
			// Only MivorioActivity subclasses declare parent names, so any other activity has no
			// parent here.
			if (!(activity instanceof MivorioActivity)) {
				return null;
			}
			String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					try {
						// Returns at the first name that loads, so the array's order sets
						// priority. Names that fail to load are skipped, and an empty or null
						// array gives null.
						return Class.forName(name);
					} catch (ClassNotFoundException e) {
						// Try the next name.
					}
				}
			}
			return null;
		}

		public boolean isReachable(Activity activity, String theme) {
			return findParent(activity, theme) != null;
		}
	}

	private static final ParentNavigation parentNavigation = new ParentNavigation();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout hook runs before the action bar is read, so the screen's views exist when the
		// bar is configured.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar() is null under a theme without an action bar, and then nothing is
		// configured.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screens' views exist now. The app has no artwork to take a swatch from: -1 is none.
		onToolbarSwatchReady(-1, -1);
		// View.post runs the ad hook later on the main thread, after this create pass.
		// isFinishing() skips it if the screen was closed in the meantime.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		// With the default empty array this is false, so the up arrow stays hidden unless a screen
		// overrides getParentClassNamesArray().
		return parentNavigation.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		// String.valueOf turns a null title into the text "null".
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	public void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/** bgColor and textColor are -1 when there is no swatch. */
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
	}

	/** Called once the screen is shown, for its ads. */
	public void onDelayedAdLoad() {
	}

	/** Ends a screen's onCreateOptionsMenu(Menu); the screen has inflated its own menu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = parentNavigation.findParent(this, "material");
			if (parent != null) {
				// CLEAR_TOP closes the screens above the parent when the parent is already in the
				// task and brings it forward. finish() also closes this screen when the parent was
				// not in the task.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		// Other items, and home when no parent class loads, go to the framework.
		return super.onOptionsItemSelected(item);
	}
}
