/*
 * Runs readTags over a stream opened from the first AssetFileDescriptor in doInBackground, then
 * hands the result to the DialogCallbacks listener in onPostExecute.
 */
package com.mivorio.dev658544.app671843;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a bundled track through its AssetFileDescriptor, which it closes. */
final class AssetInfoLoader extends MetadataLoadTask<AssetFileDescriptor, PlaylistInfo> {
	private final DialogCallbacks listener;

	AssetInfoLoader(DialogCallbacks listener) {
		this.listener = listener;
	}

	@Override
	protected PlaylistInfo doInBackground(AssetFileDescriptor... files) {
		try (InputStream in = files[0].createInputStream()) {
			return readTags(in);
		} catch (IOException e) {
			// A failed read gives null, which onPlaylistInfo still receives.
			return null;
		}
	}

	@Override
	protected void onPostExecute(PlaylistInfo info) {
		listener.onPlaylistInfo(info);
	}
}
