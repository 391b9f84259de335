package com.mivorio.dev658544.app671843;

final class Audio198209$16 implements MetadataLoader.ResultListener {
    final Audio198209 this$0;
    final AudioItem val$item;

    Audio198209$16(Audio198209 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata audioMetadata) {
        Audio198209.showTrackInfo(this.this$0, this.val$item, audioMetadata);
    }

    @Override
    public final void onMetadataError(String s, int type) {
        // Only error types -3 and -1 mark the stream's url bad; the user is told either way.
        if (type == -3 || type == -1) {
            this.this$0.lastBadUrl = this.val$item.uri;
        }
        Audio198209.resetTrackInfo(this.this$0);
        new Audio198209$19(this.this$0).run();
    }
}
