/*
 * Does the network work and the parsing in doInBackground. The page and error code are kept in
 * fields because onPostExecute receives only the parsed result. A null result sends
 * onMetadataError with those fields instead of onMetadataLoaded.
 */
package com.mivorio.dev658544.app671843;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Loads a live stream's status from the 7.html page of the stream's SHOUTcast server: one line
 * "current,status,peak,max,unique,bitrate,song title". A page that cannot be read is error -1, one
 * that is not such a line error -3; either passes on the page as read (null when none was).
 */
final class MetadataLoader extends MetadataLoadTask<String, AudioMetadata> {

	/** Hears from a MetadataLoader, on the main thread. */
	interface ResultListener {
		void onMetadataLoaded(AudioMetadata metadata);

		void onMetadataError(String response, int code);
	}

	private final ResultListener listener;
	private String response;
	private int code;

	MetadataLoader(ResultListener listener) {
		this.listener = listener;
	}

	/** Reads the status page of the server of the stream uris[0]. */
	@Override
	protected AudioMetadata doInBackground(String... uris) {
		try {
			HttpURLConnection connection =
					(HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// A SHOUTcast server sends the page to browsers only, and its stream to other clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				// With the limit at Integer.MAX_VALUE, the page is read until it ends or the task
				// is cancelled.
				response = new String(read(in, Integer.MAX_VALUE), StandardCharsets.UTF_8);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			code = -1;
			return null;
		}
		// Tags are stripped first. The split limit of 7 keeps commas inside the title:
		// "5,1,9,100,7,128,A, B" gives the title "A, B".
		String[] fields = response.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			if (fields.length == 7) {
				AudioMetadata metadata = new AudioMetadata(fields[6].trim());
				metadata.currentListeners = Integer.parseInt(fields[0].trim());
				metadata.status = Integer.parseInt(fields[1].trim());
				metadata.peakListeners = Integer.parseInt(fields[2].trim());
				metadata.maxListeners = Integer.parseInt(fields[3].trim());
				metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
				metadata.bitrate = Integer.parseInt(fields[5].trim());
				return metadata;
			}
		} catch (NumberFormatException e) {
			// not a status line
		}
		// Both a wrong field count and a non-numeric count end here, with response still holding
		// the page.
		code = -3;
		return null;
	}

	@Override
	protected void onPostExecute(AudioMetadata metadata) {
		if (metadata != null) {
			listener.onMetadataLoaded(metadata);
		} else {
			listener.onMetadataError(response, code);
		}
	}
}
