/*
 * A result listener for one AudioItem's metadata request. On success it shows the track info for
 * that item. On error it clears the track info, then runs Audio198209$19 to remove dialog 3 and
 * show a toast.
 */
package com.mivorio.dev658544.app671843;

final class Audio198209$16 implements MetadataLoader.ResultListener {
    final Audio198209 activity;
    final AudioItem item;

    Audio198209$16(Audio198209 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata audioMetadata) {
        Audio198209.showTrackInfo(this.activity, this.item, audioMetadata);
    }

    @Override
    public final void onMetadataError(String response, int code) {
        // Only error codes -3 and -1 mark the stream's url bad; the user is told either way.
        if (code == -3 || code == -1) {
            this.activity.lastBadUrl = this.item.uri;
        }
        Audio198209.resetTrackInfo(this.activity);
        // The toast Runnable runs directly on the calling thread and is not posted.
        new Audio198209$19(this.activity).run();
    }
}
