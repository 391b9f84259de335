package com.mivorio.dev658544.app671843;

/**
 * Stands in for the ad service the screens once showed content ads from (in their
 * contentAdLayout); that service is not part of this project. Both calls do nothing.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/** Where the screen loads its content ad. */
	public static void loadAds() {
	}

	/** Where the screen restarts its content ad (onRestart). */
	public static void restart() {
	}
}
