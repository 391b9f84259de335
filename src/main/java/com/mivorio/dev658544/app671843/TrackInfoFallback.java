package com.mivorio.dev658544.app671843;

/**
 * Shows track info with only the item's title and description; all other fields are blank.
 */
final class TrackInfoFallback implements Runnable {
    final Audio198210 activity;
    final AudioItem item;

    TrackInfoFallback(Audio198210 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio198210.access$5300(this.activity);
        // Unlike TrackInfoCallback, this call runs before the fields are set.
        Audio198210.access$5500(this.activity);
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio198210.access$5100(this.activity);
        activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
