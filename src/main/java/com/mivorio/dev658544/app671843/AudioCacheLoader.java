/*
 * Runs on the IntentService worker thread, one request at a time. It loads the named cache map
 * file and registers the map with AudioCacheService before announcing the outcome by local
 * broadcast. The reply's action suffix is the result, and the request's FILENAME and
 * MERGE_AND_DELETE ride along so the receiver can tell which request finished.
 */
package com.mivorio.dev658544.app671843;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files, registers the map with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		// The string names the worker thread.
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FILENAME");
		String result;
		try {
			// Registered before LOADED is sent, since AudioCacheService adopts it through getCache.
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException ex) {
			result = "FILE_NOT_FOUND";
		} catch (IOException ex) {
			ex.printStackTrace();
			result = "ERROR";
		}
		// The action ends in LOADED, FILE_NOT_FOUND or ERROR. Receivers' filters need
		// CATEGORY_DEFAULT, because every category of an intent must be in the filter.
		Intent reply = new Intent("com.mivorio.dev658544.app671843.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev658544.app671843.extra.FILENAME", filename);
		// An absent flag is echoed as false.
		reply.putExtra("com.mivorio.dev658544.app671843.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
