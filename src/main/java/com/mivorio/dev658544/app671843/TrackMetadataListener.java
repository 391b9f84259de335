package com.mivorio.dev658544.app671843;

/**
 * Forwards loaded metadata to the activity. On an error it marks the stream's url bad and shows
 * the failure toast.
 */
final class TrackMetadataListener implements MetadataLoader.ResultListener {
    final Audio198210 activity;
    final AudioItem item;

    TrackMetadataListener(Audio198210 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onMetadataError(String badResponse, int responseCode) {
        // Only codes -3 and -1 mark the stream's url bad; the user is told either way.
        if (responseCode == -3 || responseCode == -1)
            this.activity.lastBadUrl = this.item.uri;
        this.activity.cancelTrackInfoRequest();
        new ShowTrackInfoErrorTask(this.activity).run();
    }
}
