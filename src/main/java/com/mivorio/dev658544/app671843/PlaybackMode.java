package com.mivorio.dev658544.app671843;

/** How the player gets a track: streamed from its uri. */
public enum PlaybackMode { STREAM }
