/*
 * Runs SetRingtoneService with a small content provider, registered under the media authority,
 * that keeps its inserted rows in a list. Each run builds an intent with the track, the audio
 * folder and the ringtone type. It handles the intent on the test thread and idles the main looper
 * so the local broadcast arrives. The tests then check four things: the broadcast, the copied file
 * in the type's public directory, the inserted row, and the default sound that RingtoneManager
 * reports.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String P = "com.mivorio.dev658544.app671843.SetRingtoneService.";

	/** The device's media store: rows as inserted; their MIME type is what RingtoneManager asks. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows are kept in insert order. The id given out is the row count after adding, so the
		 * first row gets 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public String getType(Uri uri) {
			// Maps an id back to a list index: id 1 reads rows.get(0).
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}
		/**
		 * Queries return null, and deletes and updates report zero rows.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<>();
	private MediaStoreProvider mediaStore;

	@Before
	public void setUp() {
		// MediaStore URIs use the authority media, so inserts through MediaStore.Audio.Media reach
		// this provider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
	}

	private void set(AudioItem item, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "audio").putExtra(P + "RINGTONE_TYPE", type);
		// buildIntentService with create and handleIntent runs the service's work directly on the
		// test thread.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aBundledTrackBecomesTheRingtoneNotificationOrAlarmSound() {
		AudioItem item = new AudioItem("short_chime.mp3", "Short Chime", "", AudioItem.Source.ASSET);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		// Each type is set in turn, so the i-th broadcast and the i-th row belong to the i-th
		// type.
		for (int i = 0; i < 3; i++) {
			set(item, types[i]);
			assertEquals(P + "RINGTONE_SET", answers.get(i));
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "short_chime.mp3");
			assertTrue(file.length() > 0);
			ContentValues row = mediaStore.rows.get(i);
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(row.getAsBoolean(kinds[i]));
			// The default sound points at row id i + 1 because ids start at 1 in insert order; the
			// alarm, inserted third, gets id 3.
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
					RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
		}
	}

	@Test
	public void aTrackThatCannotBeCopiedEndsWithError() {
		set(new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);
		// An asset that does not exist cannot be copied, so ERROR is the only answer expected.
		assertEquals(P + "ERROR", answers.get(0));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.mp3").exists());
		// After a failed copy, no default alarm sound is set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}
}
