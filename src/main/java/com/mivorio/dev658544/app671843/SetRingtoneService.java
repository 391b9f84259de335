/*
 * Each intent runs on the IntentService worker thread. onHandleIntent reads the track, the asset
 * folder and the sound type from the extras and calls setSound. setSound copies the bytes through
 * open into the folder that directoryFor picks. It then removes any media store row for that path,
 * inserts a new row and sets it as the default for the type. Any exception on that path turns into
 * the ERROR broadcast, so the caller learns every outcome from one local broadcast.
 */
package com.mivorio.dev658544.app671843;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound: copies it into the shared sound folder
 * of that type, registers it with the media store as that kind of sound and makes it the type's
 * default. Answers with the local broadcast RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev658544.app671843.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";
	/**
	 * This key sits outside PREFIX, so readers must use this exact string.
	 */
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev658544.app671843.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Success is assumed and is replaced only when something throws.
		Intent result = new Intent(BROADCAST_RINGTONE_SET);
		try {
			// A missing track extra fails inside setSound, and so is reported as ERROR like any
			// other failure.
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			// Without the type extra, the sound is set as the ringtone.
			setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
					intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		} catch (Exception e) {
			// e.toString() gives the exception class and its message as the reason.
			result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// An intent with a category matches only filters that list that category, so receivers
		// must register with CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
		File file = new File(dir, new File(item.uri).getName());
		// The folder is made before the output is opened, and an existing file of that name is
		// overwritten.
		dir.mkdirs();
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// Copies in 8 KiB chunks until read reports the end. Try-with-resources closes both
			// streams even when the copy fails, and the exception then reaches onHandleIntent.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// Only the chosen type's flag is true; for example, TYPE_ALARM stores IS_ALARM true and
		// the other two false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// A file set before is in the media store already, and the store takes one row per file.
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A null uri becomes an IOException, so it is reported like any other failure.
		if (uri == null) {
			throw new IOException("The media store did not take " + file);
		}
		// The new row's uri becomes the default for this one type only.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/** A bundled track is read from the playlist's asset folder, anything else from its uri. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "audio" and uri "short_chime.mp3" the asset path is
			// "audio/short_chime.mp3"; with a null or empty folder it is the uri alone.
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		// A uri with no scheme, such as "/sdcard/x.mp3", is opened as a local file; one with a
		// scheme, such as http, is opened as a URL.
		return Uri.parse(item.uri).getScheme() == null
				? new FileInputStream(item.uri) : new URL(item.uri).openStream();
	}

	private static String directoryFor(int type) {
		// Any type other than notification or alarm, an unknown one included, goes to the
		// ringtones folder.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
