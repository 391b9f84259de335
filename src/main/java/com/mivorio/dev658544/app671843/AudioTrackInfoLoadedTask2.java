/*
 * Shows track info for one item on Audio198203 from the item alone: it closes the progress dialog,
 * drops the request, blanks the other fields and opens the dialog.
 */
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
        audio.removeDialog(Audio198201.GETTING_TRACK_INFO_DIALOG);
        audio.cancelTrackInfoRequest();
        // Here prepareTrackInfo runs before the fields are set, whereas the playlist info callback
        // calls it after updateTrackInfo.
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoShown = true;
        audio.showDialog(Audio198201.TRACK_INFO_DIALOG);
    }

}
