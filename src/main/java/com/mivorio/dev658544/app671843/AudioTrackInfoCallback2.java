package com.mivorio.dev658544.app671843;

final class AudioTrackInfoCallback2 implements DialogCallbacks {
    final Audio198203 audio;
    final AudioItem item;

    AudioTrackInfoCallback2(Audio198203 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo pli) {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;

        if (pli != null) {
            audio.trackInfoArtist = pli.artist;
            audio.trackInfoAlbum = pli.album;
            audio.trackInfoYear = pli.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The comment is always blank; only title and description come from the item.
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfo();

        audio.trackInfoShown = true;

        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
