/*
 * A package-private plain holder with three mutable string fields and no behaviour.
 */
package com.mivorio.dev658544.app671843;

/** A track's own tags; a field is null where the track has no such tag. */
final class PlaylistInfo {
	String artist;
	String album;
	String year;
}
