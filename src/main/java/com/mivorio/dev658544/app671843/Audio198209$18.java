/*
 * Shows dialog 2 for an item with only its title and description, emptying every other track
 * field. It differs from Audio198209$17 with null info only in order: prepareTrackInfoDialog runs
 * before the fields are set.
 */
package com.mivorio.dev658544.app671843;

final class Audio198209$18 implements Runnable {
    final Audio198209 activity;
    final AudioItem item;

    Audio198209$18(Audio198209 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio198209.resetTrackInfo(this.activity);
        Audio198209.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio198209.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
