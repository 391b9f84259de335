/*
 * Deletes one file on an AsyncTask worker thread and hands File.delete()'s result to the callback
 * on the main thread.
 */
package com.mivorio.dev658544.app671843;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at a path off the main thread and reports back on it. */
public class FileRemovalTask extends AsyncTask<String, Void, Boolean> {
	public interface FileRemovalCallback {
		void onRemoved(boolean success);
	}

	private final FileRemovalCallback callback;

	public FileRemovalTask(FileRemovalCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path given to execute() is used; a file that is not there gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onRemoved(success);
	}
}
