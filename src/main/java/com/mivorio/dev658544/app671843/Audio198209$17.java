package com.mivorio.dev658544.app671843;

final class Audio198209$17 implements DialogCallbacks {
    final Audio198209 this$0;
    final AudioItem val$item;

    Audio198209$17(Audio198209 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen.
        this.this$0.removeDialog(3);
        Audio198209.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null info gives empty strings rather than nulls, so the views show blanks. The shoutcast
        // field is always cleared on this path.
        if (playlistInfo != null) {
            this.this$0.trackInfoArtist = playlistInfo.artist;
            this.this$0.trackInfoAlbum = playlistInfo.album;
            this.this$0.trackInfoYear = playlistInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio198209.updateTrackInfoViews(this.this$0);
        // Set before the dialog is prepared and shown.
        this.this$0.showingTrackInfo = true;
        Audio198209.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
