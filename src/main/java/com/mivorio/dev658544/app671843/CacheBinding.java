/*
 * Lets a bound screen start a download and read the cache directory. It can also set one item's
 * state, progress or saved flag by uri, and load and merge a named file.
 */
package com.mivorio.dev658544.app671843;

/** What a bound screen may ask of the cache service. */
public interface CacheBinding {
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	boolean downloadFile(String uri);

	String getCacheDirectory();

	void setItemState(String uri, CacheItem.CacheState state);

	void setItemProgress(String uri, int progress);

	void setItemSaved(String uri, boolean saved);

	void loadAndMerge(String filename);
}
