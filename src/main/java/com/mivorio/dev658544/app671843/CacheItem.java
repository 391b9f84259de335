/*
 * Holds one cached track's state, saved flag, file name and progress.
 */
package com.mivorio.dev658544.app671843;

/** One track's record in an AudioCacheMap; the map hands out copies. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

	public CacheState state = CacheState.NONE;
	/** The file is in the cache directory under fileName. */
	public boolean saved;
	/** The file's name in the cache directory, or null. */
	public String fileName;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies field by field into a new object, so changing the copy never changes the record it
	 * came from.
	 */
	CacheItem copy() {
		CacheItem copy = new CacheItem();
		copy.state = state;
		copy.saved = saved;
		copy.fileName = fileName;
		copy.progress = progress;
		return copy;
	}
}
