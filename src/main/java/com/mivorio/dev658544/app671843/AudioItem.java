/*
 * Describes one playlist track by uri, title, description, optional tag fields and a Source kind
 * that decides how it is played and whether it may be downloaded. Items travel between components
 * as Parcelables, and two items count as the same track when source and uri match.
 */
package com.mivorio.dev658544.app671843;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

	/** Where a track comes from; the playlists' type arrays name these in lower case. */
	public enum Source {
		/** Bundled in the app's assets, under the playlist's folder. */
		ASSET,
		/** A file on a server. */
		REMOTE,
		/** A live stream. */
		LIVE,
		/** A list on a server whose tracks replace this entry when the playlist is expanded. */
		LIST;

		public boolean isLive() {
			return this == LIVE;
		}

		static Source fromType(String type) {
			// Surrounding spaces are trimmed and the text is upper-cased with Locale.ROOT, so "
			// remote " maps to REMOTE under any device locale. Unknown names throw
			// IllegalArgumentException.
			return valueOf(type.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}

	/**
	 * Shared instance with empty strings and the REMOTE source, returned by none().
	 */
	private static final AudioItem NONE = new AudioItem("", "", "", Source.REMOTE);

	public String title;
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The "no item" value. */
	public static AudioItem none() {
		return NONE;
	}

	/** Whether the uri means something to a person, e.g. in shared text. */
	public boolean showsUri() {
		return source != Source.ASSET;
	}

	public boolean isDownloadable() {
		return source == Source.REMOTE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** The same track: same source and uri. */
	public boolean isSame(AudioItem other) {
		// Title, description and tags are ignored, and two null uris match.
		return other != null && source == other.source
				&& (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null and an item are not.
		return a == b || (a != null && a.isSame(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in createFromParcel. The source travels as its enum
		// name.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
