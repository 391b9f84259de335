/*
 * Fills Audio198203's track-info fields from a playlist info result and opens the track info
 * dialog, after closing the progress dialog and dropping the pending request.
 */
package com.mivorio.dev658544.app671843;

final class AudioTrackInfoCallback2 implements DialogCallbacks {
    final Audio198203 audio;
    final AudioItem item;

    AudioTrackInfoCallback2(Audio198203 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo info) {
        // Dialog ids come from Audio198201's constants even though the target here is Audio198203.
        audio.removeDialog(Audio198201.GETTING_TRACK_INFO_DIALOG);
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;

        // With no info, artist, album and year become empty strings, so values from an earlier
        // track are not left on screen.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The SHOUTcast status is always blank; only title and description come from the item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfo();

        audio.trackInfoShown = true;

        audio.prepareTrackInfo();
        audio.showDialog(Audio198201.TRACK_INFO_DIALOG);
    }
}
