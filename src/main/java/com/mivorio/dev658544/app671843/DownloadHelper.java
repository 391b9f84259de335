/*
 * Copies one HTTP response into a file in 8 KB reads. It first checks the content type against a
 * refusal list and reports the total length, then asks the callback after each chunk whether to
 * stop. The connection is disconnected on every path.
 */
package com.mivorio.dev658544.app671843;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads one url into a file over HTTP, reporting progress to a callback that may stop it. */
final class DownloadHelper {
	interface ProgressCallback {
		int getChunkSize();

		/** Returns true to stop the download. */
		boolean publishProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadHelper() {
	}

	/**
	 * A refused content type throws before the file is opened; a download that is stopped or
	 * fails midway leaves no file behind.
	 */
	static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			InputStream in = connection.getInputStream();
			String contentType = connection.getContentType();
			// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
			// the set must hold lower-case types without parameters.
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + contentType + " from " + url);
			}
			// getContentLength() gives -1 when the length is unknown, and the callback then sees
			// 0.
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			boolean complete = false;
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long nextProgress = callback.getChunkSize();
				boolean stopped = false;
				int count;
				while (!stopped && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					bytes += count;
					// A report goes out once at least getChunkSize() bytes have arrived since the
					// last one. With a chunk of 100000 and full 8192-byte reads, the first report
					// comes at 106496 bytes.
					if (bytes >= nextProgress) {
						stopped = callback.publishProgress(bytes);
						nextProgress = bytes + callback.getChunkSize();
					}
				}
				// A stop from the callback counts as incomplete. An exception from read or write
				// skips this line, so in both cases the partial file is deleted below.
				complete = !stopped;
			} finally {
				out.close();
				if (!complete) {
					dest.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
