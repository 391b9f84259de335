package com.mivorio.dev658544.app671843;

import java.util.Locale;

/** Playback times as the controls show them. */
public final class TimeFormat {

	private TimeFormat() {
	}

	/** Milliseconds as minutes and two-digit seconds: 0 is "0:00", 65000 is "1:05". */
	public static String format(int ms) {
		// For example, 3725999 ms gives 3725 s, which prints as "62:05"; Locale.US keeps the
		// digits ASCII.
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
