/*
 * Relays one item's metadata lookup back to Audio198203: success hands over the metadata, while
 * failure may record the item's uri as bad, drops the pending request and shows an error toast.
 */
package com.mivorio.dev658544.app671843;

final class AudioTrackCallback2 implements MetadataLoader.ResultListener {
    final Audio198203 audio;
    final AudioItem item;

    AudioTrackCallback2(Audio198203 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata) {
        audio.onTrackMetadataLoaded(item, metadata);
    }

    @Override
    public final void onMetadataError(String message, int statusCode) {
        // Only codes -3 and -1 mark the stream's url bad; the user is told either way.
        if (statusCode == -3 || statusCode == -1) {
            audio.lastBadUrl = item.uri;
        }
        audio.cancelTrackInfoRequest();
        // The error task is run directly on the calling thread, not posted.
        new AudioTrackInfoErrorTask2(audio).run();
    }

}
