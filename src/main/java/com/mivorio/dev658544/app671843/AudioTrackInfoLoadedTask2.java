package com.mivorio.dev658544.app671843;

final class AudioTrackInfoLoadedTask2 implements Runnable {
    final Audio198203 audio;
    final AudioItem item;

    AudioTrackInfoLoadedTask2(Audio198203 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

}
