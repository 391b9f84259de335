/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread,
 * reporting each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the extras and calls downloadFile, which holds a WiFi lock
 * around DownloadHelper.download and hands it a ProgressListener. CANCEL intents are acted on in
 * onStartCommand on the main thread by setting the shared cancelled flags, and downloadUrl and
 * timestamp record the current job so a cancel can be matched to it. Broadcasts carry the
 * request's extras plus FROM_URI.
 */
package com.mivorio.dev658544.app671843;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download and reached from onStartCommand and onDestroy so a cancel can
	 * flag the running transfer.
	 */
	ProgressListener progressListener;

	/**
	 * Written by the worker in onHandleIntent and read by onStartCommand on the main thread, hence
	 * volatile.
	 */
	private volatile String downloadUrl;
	private volatile long timestamp;

	/**
	 * Set by a matching cancel or by onDestroy and cleared at the start of each job; checked after
	 * downloadFile returns to choose CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the destination file, or null after an IOException, which is reported as an ERROR
	 * broadcast; with overwrite false an existing file is returned without network access or a
	 * DOWNLOADING broadcast.
	 */
	private File downloadFile(String downloadUrl, String fileName, String acceptHeader, Collection<String> unacceptableMimeTypes,
	                          boolean overwrite, Intent intent) {
		File destPath = null;
		if (downloadUrl != null && fileName != null) {
			File file = new File(fileName);
			// A directory as TO_PATH gets a name guessed from the URL, so a URL ending in
			// /docs/report.pdf saves as report.pdf inside it; the exception below propagates to
			// onHandleIntent.
			if (file.isDirectory()) {
				String destFilename = URLUtil.guessFileName(downloadUrl, null, null);
				if (destFilename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, destFilename);
			}

			if (!overwrite && file.exists()) {
				destPath = file;
			}
			else {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					// hold a WiFi lock while the download is in progress
					if (wifiLock != null) {
						// Not reference counted, so the single release in finally frees it however
						// many times acquire ran.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						}
						catch (UnsupportedOperationException ex) {
							ex.printStackTrace();
						}
					}

					String destPathString = file.getAbsolutePath();
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev658544.app671843.FileDownloader.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						downloadingIntent.putExtras(intent.getExtras());
					}
					downloadingIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", downloadUrl);
					downloadingIntent.putExtra("com.mivorio.dev658544.app671843.extra.TO_PATH", destPathString);
					broadcastManager.sendBroadcast(downloadingIntent);

					// A fresh listener per download, given a copy of the request so its extras
					// ride on each PROGRESS broadcast; stored in the field so a cancel can reach
					// it.
					progressListener = new ProgressListener(downloadUrl, new Intent(intent));
					// Blocks this worker thread until the transfer ends; destPath is set only when
					// it returns without throwing.
					DownloadHelper.download(downloadUrl, file, acceptHeader, unacceptableMimeTypes, progressListener);
					destPath = file;
				}
				catch (IOException ex) {
					ex.printStackTrace();
					sendErrorBroadcast(downloadUrl, ex.getMessage(), intent);
				}
				finally {
					// Release WIFI Lock
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}
		return destPath;
	}

	private void sendCancelledBroadcast(String downloadUrl, Intent intent) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.mivorio.dev658544.app671843.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			// A cancel of everything may come with no extras at all; this copies what there is.
			cancelledIntent.putExtras(intent);
		}
		cancelledIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", downloadUrl);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	private void sendErrorBroadcast(String downloadUrl, String errorMessage, Intent intent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev658544.app671843.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			errorIntent.putExtras(intent.getExtras());
		}
		errorIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", downloadUrl);
		errorIntent.putExtra("com.mivorio.dev658544.app671843.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// set flag to cancel download
		cancelled = true;
		// The listener keeps its own flag, which it reports back through publishProgress.
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; it names no TO_PATH to download.
		if ("com.mivorio.dev658544.app671843.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// A cancel stops only the download it was meant for.
		cancelled = false;
		// Stored before the download starts so onStartCommand can match a CANCEL against this job.
		downloadUrl = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev658544.app671843.extra.TIMESTAMP", 0L);
		String fileName = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev658544.app671843.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so a request without the extra replaces an existing file.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev658544.app671843.extra.OVERWRITE", true);

		if (downloadUrl != null && fileName != null) {
			File destPath = downloadFile(downloadUrl, fileName, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// A cancel wins even if the transfer completed; a null destPath without a cancel means
			// downloadFile already sent ERROR.
			if (cancelled) {
				sendCancelledBroadcast(downloadUrl, intent);
			}
			else if (destPath != null) {
				String destPathString = destPath.getAbsolutePath();
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.mivorio.dev658544.app671843.FileDownloader.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", downloadUrl);
				downloadedIntent.putExtra("com.mivorio.dev658544.app671843.extra.TO_PATH", destPathString);
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		}
		else {
			// Reached when FROM_URI or TO_PATH is missing, so downloadUrl in the broadcast may be
			// null.
			sendErrorBroadcast(downloadUrl, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev658544.app671843.FileDownloader.action.CANCEL")) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev658544.app671843.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.mivorio.dev658544.app671843.extra.TIMESTAMP", 0L);
				boolean greaterThanTimestamp = true;
				long currentTimestamp = this.timestamp;
				// A cancel older than the current job is ignored: with a job timestamp of 1000, a
				// cancel stamped 900 makes greaterThanTimestamp false, while 1000, 2000 or a 0 on
				// either side leave it true.
				if (timestamp != 0 && currentTimestamp != 0 && timestamp < currentTimestamp) {
					greaterThanTimestamp = false;
				}
				// A cancel without FROM_URI stops whatever job is current; otherwise the URL must
				// be non-empty, equal the current one and pass the timestamp test. CANCELLED is
				// sent here at once, and onHandleIntent sends its own when the running job
				// returns.
				if (fromUrl == null || (fromUrl.length() > 0 && fromUrl.equals(downloadUrl) && greaterThanTimestamp)) {
					// set flag to cancel download and notify that we're cancelled
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					sendCancelledBroadcast(downloadUrl, intent);
				}
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, which then
		// skips CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	final class ProgressListener implements DownloadHelper.ProgressCallback {

		private static final int MAX_CHUNK_SIZE_DIVISOR = 20; // 20 = 5%
		private static final int MIN_CHUNK_SIZE = 2 * 1024 * 1024; // 2 MB
		boolean cancelled;
		private long totalBytes;
		private String url;
		private Intent intent;

		ProgressListener(String url, Intent intent) {
			this.url = url;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, but never below 2 MB: 100 MB total gives 5 MB chunks, 10
			// MB total gives 512 KB and so 2 MB, and an unset total of 0 gives 2 MB.
			return Math.max((int) (totalBytes * (1D / MAX_CHUNK_SIZE_DIVISOR)), MIN_CHUNK_SIZE);
		}

		@Override
		public final boolean publishProgress(long progressBytes) {
			// No PROGRESS is sent once the flag is set; returning it tells the caller a cancel
			// happened.
			if (!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction("com.mivorio.dev658544.app671843.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					progressIntent.putExtras(intent.getExtras());
				}
				progressIntent.putExtra("com.mivorio.dev658544.app671843.extra.FROM_URI", url);
				progressIntent.putExtra("com.mivorio.dev658544.app671843.extra.PROGRESS_BYTES", progressBytes);
				progressIntent.putExtra("com.mivorio.dev658544.app671843.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(progressIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Until this is called totalBytes stays 0, so broadcasts report TOTAL_BYTES as 0 and
			// chunks are 2 MB.
			this.totalBytes = totalBytes;
		}
	}
}
