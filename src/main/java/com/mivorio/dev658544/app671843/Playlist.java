/*
 * Keeps an ordered track list and a current index, and moves through the list according to the
 * shuffle and repeat modes; lookups and comparisons go through AudioItem.isSame or the uri. A
 * PlaylistExpander turns a screen's parallel arrays into tracks, fetching M3U lists for LIST
 * entries, and build() copies its settings and tracks into a new Playlist. A PlaylistLoader writes
 * a playlist and its save time as JSON to a private file and rebuilds one from it. Both helpers
 * keep a volatile state, so another thread can watch them or end their loops.
 */
package com.mivorio.dev658544.app671843;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, the current track and the shuffle and repeat modes. Built by
 * a {@link PlaylistExpander} from a screen's four resource arrays (files, titles, descriptions,
 * types); saved to and read from the app's files by a {@link PlaylistLoader}.
 */
public class Playlist {

	/** The assets folder that bundled tracks are named in. */
	static final String ASSET_FOLDER = "audio";

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ALL_TRACKS, ONE_TRACK }

	public enum ExpandMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked, or the track came to its end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String name;
	/** Folder of the assets that bundled tracks name; null or "" means the uri is the path. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String preferredAlbumArtist;
	public String preferredAlbum;
	public String preferredGenre;
	/** The class name of the screen that shows this playlist; the player's notification opens it. */
	public String ownerClassName;
	/** The player's state while the player service holds this playlist; Stopped otherwise. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track. setCurrentIndex turns any out-of-range index into -1, while
	 * fromJson restores the saved value as it is.
	 */
	private int currentIndex = -1;

	/** Marks, in the log, that a screen hands its playlist to the player service. */
	public static void beginSync() {
		android.util.Log.v("Playlist", "syncing a playlist with the player service");
	}

	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Entries past the end of the shorter array are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// A LIST entry with a non-empty file is one an expander would fetch a list for.
			if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.LIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// Guards against -1, so asking about index -1 with no current track gives false.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by AudioItem.isSame, unlike indexOf(String), which compares uris with
			// equals.
			if (items.get(i).isSame(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The key of the track in the cache: its uri. */
	public String getKey(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** Reorders the tracks at random; the current track stays current. */
	public void shuffle() {
		// The current item is looked up again after the reorder, so the index follows the track
		// rather than its old position.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves to the next track. At the track's end, ONE_TRACK keeps it. Past the last track,
	 * ALL_TRACKS starts again from the first (shuffled anew in SHUFFLE mode); otherwise there is
	 * no next track: false, and the index stays.
	 */
	public boolean advance(AdvanceReason reason) {
		// An empty list never advances, whatever the modes.
		if (items.isEmpty()) {
			return false;
		}
		// Only a natural end repeats in ONE_TRACK; a manual skip moves on as in the other modes.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& currentIndex != -1) {
			return true;
		}
		// Starting from -1, this picks the first track. With 3 tracks at index 2, OFF returns
		// false and keeps 2, while ALL_TRACKS sets 0.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode != RepeatMode.ALL_TRACKS) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// The reshuffle happens before index 0 is chosen, so the first track of the new order
			// may be the one just played.
			Collections.shuffle(items);
		}
		currentIndex = 0;
		return true;
	}

	/** Moves to the previous track; before the first, ALL_TRACKS goes to the last. */
	public void playPrevious() {
		// At index 0 or -1 with repeat not ALL_TRACKS, the index does not change.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		}
	}

	/** The same tracks in the same order. */
	public boolean matchesOrder(Playlist other) {
		// Positions are compared pair by pair with isSame, so the lengths must be equal and every
		// pair must match.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSame(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same playlist: same name and the same tracks, in any order. */
	public boolean sameAs(Playlist other) {
		if (other == null || other.items.size() != items.size()
				|| !(name == null ? other.name == null : name.equals(other.name))) {
			return false;
		}
		for (AudioItem item : items) {
			// Only membership is checked, so equal-length lists such as [a, a, b] and [a, b, b]
			// pass.
			if (other.indexOf(item) == -1) {
				return false;
			}
		}
		return true;
	}

	/** The same playlist, in the same order, at the same track. */
	public boolean isIdentical(Playlist other) {
		// Reference equality settles it at once. Otherwise name, tracks, order and current index
		// must all agree.
		return this == other || (sameAs(other) && matchesOrder(other) && currentIndex == other.currentIndex);
	}

	/**
	 * Builds a playlist from the four arrays. A LIST entry names a list on a server (an M3U file);
	 * expanding reads it and puts its tracks in the entry's place. Can be cancelled from another
	 * thread.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String id;
		public String name;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String preferredAlbumArtist;
		public String preferredAlbum;
		public String preferredGenre;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so that a cancel() from another thread is seen by the loops in expand and
		 * readList, between entries and between list lines.
		 */
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Reads the screen's arrays and expands them (see {@link #expand}). */
		public PlaylistExpander setSource(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// A cancel before the start leaves the expander empty and CANCELLED.
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;
			// titles, descriptions and types use the same index, so they must be at least as long
			// as files. A cancel ends the loop but keeps the tracks added so far.
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				AudioItem.Source source = AudioItem.Source.fromType(types[i]);
				if (source == AudioItem.Source.LIST) {
					try {
						// A list that fails to load is skipped after its stack trace is printed,
						// and the remaining entries still go in.
						items.addAll(readList(files[i]));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
				}
			}
			// A cancel during the run stays CANCELLED rather than being overwritten with DONE.
			if (state != State.CANCELLED) {
				state = State.DONE;
			}
			return this;
		}

		/** The tracks of an M3U list: "#EXTINF:seconds,title" before each track's uri. */
		private List<AudioItem> readList(String uri) throws IOException {
			List<AudioItem> tracks = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), StandardCharsets.UTF_8))) {
				String title = null;
				// The cancel check is part of the loop condition, so a long list stops at its next
				// line.
				for (String line; (line = reader.readLine()) != null && state != State.CANCELLED; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// The title is the text after the first comma: "#EXTINF:215,Artist - Song"
						// gives "Artist - Song".
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						String trackUri = new URL(new URL(uri), line).toString();
						tracks.add(new AudioItem(trackUri, title != null ? title : line, "",
								AudioItem.Source.REMOTE));
						// Resetting ties each #EXTINF title to the single uri after it. A uri
						// without one is titled with its own line.
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			return tracks;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			// With no id, the name serves as the id.
			playlist.id = id != null ? id : name;
			playlist.name = name;
			// The folder is always the bundled-asset folder, whatever the sources of the tracks.
			playlist.folder = ASSET_FOLDER;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.preferredAlbumArtist = preferredAlbumArtist;
			playlist.preferredAlbum = preferredAlbum;
			playlist.preferredGenre = preferredGenre;
			playlist.ownerClassName = ownerClassName;
			// The list is copied, but the AudioItem objects are shared with the expander.
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/** Saves a playlist with its save time to a JSON file in the app's files, and reads it back. */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * There is no cancel method, so CANCELLED comes only from a caller writing this field.
		 * Being volatile, it is seen by load()'s read loop after every block.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in ms. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String fileName) throws IOException {
			// A loader already set to CANCELLED does nothing.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
				// A cancel mid-read returns without parsing. The playlist and timestamp stay as
				// they were, and the state stays CANCELLED.
				if (state == LoaderState.CANCELLED) {
					return;
				}
				// Parsing starts only once the whole file is in memory, and the state becomes DONE
				// only if fromJson did not throw.
				fromJson(new JSONObject(bytes.toString("UTF-8")));
				state = LoaderState.DONE;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * Null until a load succeeds, unless the constructor was given a playlist.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			// The time is taken before writing, so the file and this field hold the same value.
			timestamp = System.currentTimeMillis();
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.DONE;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * Needs a playlist, from the constructor or an earlier load.
		 */
		private JSONObject toJson() throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				// uri, title, description and source use put. artist, album and year use putOpt,
				// which leaves a null value out.
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("source", item.source.name())
						.putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
			}
			// Only these fields are saved, so playerState and the preferred album artist, album
			// and genre come back as their defaults after a load.
			return new JSONObject().put("timestamp", timestamp).putOpt("id", playlist.id)
					.putOpt("name", playlist.name).putOpt("folder", playlist.folder)
					.putOpt("ownerClassName", playlist.ownerClassName)
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
		}

		private void fromJson(JSONObject json) throws JSONException {
			timestamp = json.getLong("timestamp");
			playlist = new Playlist();
			// optString with a null fallback keeps a missing key as null.
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.folder = json.optString("folder", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			// Mode names must match the enum constants exactly, as name() wrote them.
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
						track.getString("description"), AudioItem.Source.valueOf(track.getString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				playlist.items.add(item);
			}
			// The index is restored as saved, with no range check against the tracks read.
			playlist.currentIndex = json.getInt("currentIndex");
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
