/*
 * Opens the uri with URL.openStream() in the background and reads only its leading ID3v2 tag
 * through readTags. It then passes the result, or null after an I/O error, to the listener on the
 * main thread.
 */
package com.mivorio.dev658544.app671843;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Reads the tags of a local (file:) or remote (http:) track by its uri. */
final class LocalMetadataTask extends MetadataLoadTask<String, PlaylistInfo> {
	private final DialogCallbacks listener;

	LocalMetadataTask(DialogCallbacks listener) {
		this.listener = listener;
	}

	@Override
	protected PlaylistInfo doInBackground(String... uris) {
		try (InputStream in = new URL(uris[0]).openStream()) {
			return readTags(in);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(PlaylistInfo info) {
		listener.onPlaylistInfo(info);
	}
}
