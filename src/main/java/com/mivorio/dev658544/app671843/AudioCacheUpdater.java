/*
 * Marks a finished download in a named cache map file other than the current one. It prefers a map
 * still registered under that name, then the file on disk, then a new empty map, and saves the
 * result. The reply carries every extra of the request, so the sender can match it by KEY, PATH or
 * file name.
 */
package com.mivorio.dev658544.app671843;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY at PATH) in the cache map file
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. Answers SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService on API 26 and later.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.PATH");
		String result = "SAVED";
		try {
			// A map still registered under the name is the one that will be saved there next.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					// Only a missing file falls back to a new map. Other read failures end in
					// ERROR without saving.
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException ex) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Only the base name is stored. AudioCacheMap.getFilePath rebuilds the full path from
			// its own directory.
			map.setFileName(key, new File(path).getName());
			// The saved flag is set before the state. A listener on a registered map hears the old
			// state first, then DOWNLOADED.
			map.setSaved(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent("com.mivorio.dev658544.app671843.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied to the reply.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
