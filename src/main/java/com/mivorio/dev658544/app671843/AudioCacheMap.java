/*
 * Holds the cache's per-uri records in a LinkedHashMap ordered by access and bounded by maxSize.
 * It is written to and read from a private app file in a simple binary format. Mutators take the
 * object lock through item(). Listener and callback calls on state changes happen after the lock
 * is released, but the delete callback runs inside it. save and mergeFrom work from copied
 * snapshots, so disk writes and merges never hold two maps' locks or block the main thread during
 * I/O.
 */
package com.mivorio.dev658544.app671843;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by uri: state, progress, saved flag and file name. At most maxSize items; the
 * least recently used one is dropped past that, its file deleted and reported through
 * deleteCallback. Thread-safe: the saver reads a map while the main thread changes it. A change of
 * state or saved flag is reported to cacheStatusListener.
 */
public class AudioCacheMap {
	/**
	 * Called for an evicted item whose file was saved. It gets the uri, the absolute path and
	 * whether File.delete succeeded, and runs while the map's lock is held.
	 */
	public interface DeleteCallback {
		void onDelete(String key, String path, boolean success);
	}

	/** Stands for no map; never changed. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile so it can be read without the lock just before notifying.
	 */
	volatile CacheBinding.CacheStatusListener cacheStatusListener;
	volatile DeleteCallback deleteCallback;
	private final int maxSize;
	/**
	 * Access order (true) moves an entry to the end on get or put. The first entry in iteration is
	 * therefore always the least recently used, the one item() evicts.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	/** Reads a map written by save from the app's files. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// A loaded map uses the default size and has no delete callback. Evictions during loading
		// still delete saved files but report nothing.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// The format is a count, then for each item its uri, state name, saved flag, file name
			// ("" for none) and progress. Items are re-added in file order, which restores their
			// recency order.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readUTF());
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.saved = in.readBoolean();
				String fileName = in.readUTF();
				item.fileName = fileName.length() > 0 ? fileName : null;
				item.progress = in.readInt();
			}
		} finally {
			in.close();
		}
		return map;
	}

	/** Writes the map to the app's files under filename. */
	void save(Context context, String filename) throws IOException {
		// The copy is taken under the lock. The file is then written without it, so the main
		// thread can keep changing the map.
		Map<String, CacheItem> snapshot = snapshot();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.saved);
				out.writeUTF(item.fileName != null ? item.fileName : "");
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Each item is copied, so later changes do not reach a snapshot being written. Iterating
	 * entrySet does not change the access order.
	 */
	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> snapshot = new LinkedHashMap<String, CacheItem>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			snapshot.put(entry.getKey(), entry.getValue().copy());
		}
		return snapshot;
	}

	/** Copies the other map's items into this one, replacing those with the same uri. */
	public void mergeFrom(AudioCacheMap other) {
		// The other map is locked only while it is copied, before this one is locked. Two maps
		// merging into each other therefore cannot deadlock.
		Map<String, CacheItem> snapshot = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				// item makes room for a new uri; put then replaces its record.
				item(entry.getKey());
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** The item for key, added (and the least recently used item dropped) if it is new. */
	private synchronized CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// The isEmpty check covers maxSize 0, where 0 >= 0 would otherwise try to evict from
			// an empty map. With maxSize 3 and items a, b, c (a least recent), adding d evicts a.
			if (items.size() >= maxSize && !items.isEmpty()) {
				Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
				items.remove(eldest.getKey());
				remove(eldest.getKey(), eldest.getValue());
			}
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void remove(String key, CacheItem item) {
		// Only items with a saved file and a file name have anything to delete.
		if (item.saved && item.fileName != null) {
			File file = new File(getDirectory(), item.fileName);
			boolean success = file.delete();
			DeleteCallback callback = deleteCallback;
			if (callback != null) {
				callback.onDelete(key, file.getAbsolutePath(), success);
			}
		}
	}

	/**
	 * Callers invoke this after leaving the synchronized block, so the listener never runs under
	 * the map's lock.
	 */
	private void statusChanged(String key, CacheItem.CacheState state) {
		CacheBinding.CacheStatusListener listener = cacheStatusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/** A copy of the item, or an empty one. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields CacheItem.empty() and adds nothing. The copy keeps callers from
		// changing the stored record.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	public void setState(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			// The listener hears only real changes. Setting the same state twice notifies once.
			changed = item.state != state;
			item.state = state;
		}
		if (changed) {
			statusChanged(key, state);
		}
	}

	public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		// Progress and state are set under separate lock acquisitions. A reader in between can see
		// the new progress with the old state.
		setProgress(key, progress);
		setState(key, state);
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setSaved(String key, boolean saved) {
		CacheItem.CacheState state = null;
		synchronized (this) {
			CacheItem item = item(key);
			if (item.saved != saved) {
				item.saved = saved;
				// A change of the saved flag is reported with the item's current state, since the
				// listener takes a state.
				state = item.state;
			}
		}
		if (state != null) {
			statusChanged(key, state);
		}
	}

	/** Whether the item's file was saved in the cache. */
	public boolean isCached(String key) {
		return getItem(key).saved;
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	/** The item's file name, or "". */
	public String getName(String key) {
		String fileName = getItem(key).fileName;
		return fileName != null ? fileName : "";
	}

	/** The item's file in the cache directory, or "" when it has no file name. */
	public String getFilePath(String key) {
		String fileName = getName(key);
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
	}

	/** The app's own folder on external storage. */
	public String getDirectory() {
		// The path is under external storage at Android/data/<package>/cache/audio and is rebuilt
		// on each call.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev658544.app671843/cache/audio").getAbsolutePath();
	}

	/** A name from the uri's hash and extension that no other item uses. */
	public synchronized String generateFileName(String key) {
		// The extension comes from the uri's suffix and is "" when there is none.
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		// For example, a uri whose hash is 255 with an mp3 extension gives "ff.mp3". If another
		// uri holds that name, the result becomes "ff-1.mp3", then "ff-2.mp3".
		String base = Integer.toHexString(key.hashCode());
		String suffix = extension.length() > 0 ? "." + extension : "";
		String fileName = base + suffix;
		List<String> taken = new ArrayList<String>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The key's own current name is excluded, so regenerating for the same uri can return
			// its existing name.
			if (!entry.getKey().equals(key)) {
				taken.add(entry.getValue().fileName);
			}
		}
		for (int n = 1; taken.contains(fileName); n++) {
			fileName = base + "-" + n + suffix;
		}
		return fileName;
	}
}
