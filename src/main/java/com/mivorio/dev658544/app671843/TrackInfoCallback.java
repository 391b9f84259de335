/*
 * Receives the looked-up info for one track, closes the progress dialog, and ends the pending
 * request. It fills the activity's track-info fields, taking the title and description from the
 * item, artist, album and year from the info when present, and clearing the shoutcast field. It
 * then marks the track info as showing and opens the dialog.
 */
package com.mivorio.dev658544.app671843;

/**
 * Shows the track info dialog, using the loaded details or blanks.
 */
final class TrackInfoCallback implements DialogCallbacks {
    final Audio198210 activity;
    final AudioItem item;

    TrackInfoCallback(Audio198210 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo info) {
        this.activity.removeDialog(Audio198210.GETTING_TRACK_INFO_DIALOG);
        this.activity.cancelTrackInfoRequest();
        activity.trackInfoTitle = this.item.title;

        // A null info yields empty strings, so the dialog shows blanks rather than values left
        // from an earlier track.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        this.activity.prepareTrackInfo();
        this.activity.showDialog(Audio198210.TRACK_INFO_DIALOG);
    }
}
