package com.mivorio.dev658544.app671843;

/** Hears from a tag reader (AssetInfoLoader, LocalMetadataTask), on the main thread. */
interface DialogCallbacks {
	/** The track's tags, or null when it has none or they could not be read. */
	void onPlaylistInfo(PlaylistInfo info);
}
