/*
 * Fills the home screen's list with seven titles: the six screens named in SCREENS, then the
 * e-mail entry. A tap on rows 0 to 5 starts the activity named by the package name plus that
 * SCREENS entry; a tap on the last row runs Email24453 instead.
 */
package com.mivorio.dev658544.app671843;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: the six playlist screens and the e-mail entry. */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

	private static final String[] SCREENS = {
			"Audio198199", "Audio198201", "Audio198203", "Audio198207", "Audio198209", "Audio198210"};

	/**
	 * Holds one more entry than SCREENS, so row i below SCREENS.length maps to SCREENS[i] and the
	 * extra last row is the e-mail entry.
	 */
	private static final int[] TITLES = {
			R.string.Audio198199_activity_title, R.string.Audio198201_activity_title,
			R.string.Audio198203_activity_title, R.string.Audio198207_activity_title,
			R.string.Audio198209_activity_title, R.string.Audio198210_activity_title,
			R.string.Email24453_activity_title};

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView entries = (ListView) findViewById(R.id.entries);
		entries.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		entries.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 6 is one past the last screen, so it is the e-mail entry; row 1 would instead start
		// <package>.Audio198201.
		if (position == SCREENS.length) {
			new Email24453().runIntent(this);
			return;
		}
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
