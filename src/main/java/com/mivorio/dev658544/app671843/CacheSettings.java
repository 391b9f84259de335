/*
 * Fixed cache switches: caching and auto-download are always on. Availability follows the external
 * storage state at the moment of the call.
 */
package com.mivorio.dev658544.app671843;

import android.os.Environment;

/** The cache's settings. No screen sets them, so they are plain defaults. */
public final class CacheSettings {
	private CacheSettings() {
	}

	/** Downloaded files are kept after listening. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Items left QUEUED are downloaded when a screen reconciles the cache. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}

	/** The cache directory is on external storage, so it needs that storage mounted. */
	public static boolean isCacheAvailable() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only reports the cache as
		// unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
