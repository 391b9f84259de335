/*
 * Ignores its context and always answers STREAM, so no stored setting changes playback.
 */
package com.mivorio.dev658544.app671843;

import android.content.Context;

/** The player's preferences. */
public class PodcastPreferences {
	/** The app streams every track. */
	public static PlaybackMode getPlaybackMode(Context context) {
		return PlaybackMode.STREAM;
	}
}
