/*
 * Once playlist info for an item arrives, this callback removes dialog 3 and resets the track-info
 * fields. It then fills them from the item and the info, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev658544.app671843;

final class Audio198209$17 implements DialogCallbacks {
    final Audio198209 activity;
    final AudioItem item;

    Audio198209$17(Audio198209 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        this.activity.removeDialog(3);
        Audio198209.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (playlistInfo != null) {
            this.activity.trackInfoArtist = playlistInfo.artist;
            this.activity.trackInfoAlbum = playlistInfo.album;
            this.activity.trackInfoYear = playlistInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // On this path the Shoutcast field is always empty, and the description always comes from
        // the item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio198209.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio198209.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
