/*
 * Shows track info for one item on Audio198201 from the item alone: it closes the progress dialog,
 * drops the request, blanks the other fields and opens the dialog.
 */
package com.mivorio.dev658544.app671843;

final class AudioTrackInfoLoadedTask implements Runnable {
    final Audio198201 audio;
    final AudioItem item;

    AudioTrackInfoLoadedTask(Audio198201 audio, AudioItem item) {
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
