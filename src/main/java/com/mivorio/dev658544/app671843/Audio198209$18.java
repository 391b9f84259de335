package com.mivorio.dev658544.app671843;

final class Audio198209$18 implements Runnable {
    final Audio198209 this$0;
    final AudioItem val$item;

    Audio198209$18(Audio198209 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio198209.resetTrackInfo(this.this$0);
        // This path prepares the dialog before the fields are filled, while the loaded-info path
        // does so after updating the views. Artist, album and year are always empty here.
        Audio198209.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio198209.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
