/*
 * Writes the map registered under a file name to that file in the app's files, then reports the
 * result by local broadcast. Because it reads through AudioCacheService.getCache, a map
 * unregistered before the request runs is reported as CANCELLED instead of being written.
 */
package com.mivorio.dev658544.app671843;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files and
 * answers SAVED, CANCELLED (nothing is registered under the name any more) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService on API 26 and later.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
		// The map is looked up when the request is handled, not when it was sent.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "CANCELLED";
		if (map != null) {
			try {
				// save copies the map under its lock first, so the main thread can keep updating
				// it during the write.
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException ex) {
				ex.printStackTrace();
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.mivorio.dev658544.app671843.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev658544.app671843.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
