/*
 * Shows the track info dialog for an item when no details were looked up. It closes the progress
 * dialog, ends the pending request, and sets the title and description from the item with every
 * other field blank.
 */
package com.mivorio.dev658544.app671843;

final class TrackInfoFallback implements Runnable {
    final Audio198210 activity;
    final AudioItem item;

    TrackInfoFallback(Audio198210 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio198210.GETTING_TRACK_INFO_DIALOG);
        this.activity.cancelTrackInfoRequest();
        // Here prepareTrackInfo runs before the fields are set, while TrackInfoCallback calls it
        // after them.
        this.activity.prepareTrackInfo();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        this.activity.showDialog(Audio198210.TRACK_INFO_DIALOG);
    }
}
