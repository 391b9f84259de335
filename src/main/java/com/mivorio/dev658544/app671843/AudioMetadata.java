/*
 * Holds one live stream status read from a SHOUTcast 7.html page, with a shared empty instance
 * that callers must compare by identity.
 */
package com.mivorio.dev658544.app671843;

/**
 * A live stream's status, as its SHOUTcast server's 7.html page tells it. {@link #empty()} stands
 * for "no status" and is told apart by identity.
 */
final class AudioMetadata {
	/**
	 * An instance built elsewhere with an empty title is still not this one.
	 */
	private static final AudioMetadata EMPTY = new AudioMetadata("");

	/** 0 when the stream is offline. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** kbit/s */
	int bitrate;
	private final String title;

	AudioMetadata(String title) {
		this.title = title;
	}

	static AudioMetadata empty() {
		return EMPTY;
	}

	/** The song playing now. */
	String getTitle() {
		return title;
	}
}
