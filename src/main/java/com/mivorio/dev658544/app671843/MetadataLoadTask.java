/*
 * Gives the loaders two stream helpers. read() gathers bytes in blocks of up to 4 KB. readTags()
 * uses it to take the 10-byte header, then exactly the tag body the header declares, and hands
 * those bytes to mp3agic.
 */
package com.mivorio.dev658544.app671843;

import android.os.AsyncTask;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the track-info loaders have in common, so a screen can hold the one it started and cancel
 * it. A loader reads in the background and calls its listener on the main thread; a cancelled one
 * stops reading and calls nothing.
 */
abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {

	/** Up to count bytes of in: fewer at its end, or as many as were read when cancelled. */
	byte[] read(InputStream in, int count) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Each read asks for no more than the bytes still missing, so with a count of 10 exactly
		// 10 bytes are consumed despite the 4 KB buffer.
		while (out.size() < count && !isCancelled()
				&& (n = in.read(buffer, 0, Math.min(buffer.length, count - out.size()))) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The ID3v2 tags that start in (only those bytes are read); null when it has none. */
	PlaylistInfo readTags(InputStream in) throws IOException {
		byte[] header = read(in, 10);
		// Fewer than 10 bytes or no "ID3" marker means no tag.
		if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return null;
		}
		// The header's size leaves out the header and the footer that flag 0x10 announces.
		int size = BufferTools.unpackSynchsafeInteger(header[6], header[7], header[8], header[9])
				+ ((header[5] & 0x10) != 0 ? 10 : 0);
		// Synchsafe sizes use 7 bits per byte: 00 00 02 01 gives 2 × 128 + 1 = 257. That means 267
		// bytes in all, or 277 with a footer.
		ByteArrayOutputStream tag = new ByteArrayOutputStream(10 + size);
		tag.write(header);
		tag.write(read(in, size));
		try {
			AbstractID3v2Tag id3 = ID3v2TagFactory.createTag(tag.toByteArray());
			PlaylistInfo info = new PlaylistInfo();
			info.artist = id3.getArtist();
			info.album = id3.getAlbum();
			// The year is TYER up to ID3v2.3; v2.4 has the recording time TDRC instead.
			info.year = id3 instanceof ID3v24Tag ? ((ID3v24Tag) id3).getRecordingTime() : id3.getYear();
			return info;
		} catch (BaseException e) {
			return null;
		}
	}
}
