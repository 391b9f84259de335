/*
 * Supplies the base screen Audio198201 with this playlist's wiring. It gives the name, playlist
 * path, title, row layout and the four track arrays, and routes every manager call to the static
 * methods of Audio198203_PlaylistManager. It also builds the AudioTrack*2 helpers for a given
 * item. Each override returns a fixed value or forwards one call.
 */
package com.mivorio.dev658544.app671843;

import android.app.Service;
import android.content.Intent;

/**
 * Screen for the third audio playlist: Audio198201's screen for its own playlist, manager, row
 * layout and AudioTrack*2 helpers.
 */
public class Audio198203 extends Audio198201 {

    @Override
    String name() {
        return "Audio198203";
    }

    @Override
    String playlistName() {
        return "Audio198203/playlist_2";
    }

    @Override
    int titleId() {
        return R.string.Audio198203_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio198203;
    }

    @Override
    int[] trackArrays() {
        // The types array names AudioItem.Source values in lower case, which
        // AudioItem.Source.fromType reads.
        return new int[] {R.array.Audio198203_track_files, R.array.Audio198203_track_titles,
                R.array.Audio198203_track_descriptions, R.array.Audio198203_track_types};
    }

    @Override
    Class<? extends Service> manager() {
        return Audio198203_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio198203_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent managerLoadIntent() {
        // The file name is built from name(), so the manager is asked to load
        // "Audio198203_playlist.json".
        return Audio198203_PlaylistManager.buildLoadIntent(this, name() + "_playlist.json");
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio198203_PlaylistManager.readStatus(this);
    }

    @Override
    boolean managerLoading() {
        return Audio198203_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerSaving() {
        return Audio198203_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    boolean managerExpanding() {
        return Audio198203_PlaylistManager.isExpanding(this);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio198203_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist list) {
        Audio198203_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    MetadataLoader.ResultListener streamInfoListener(AudioItem item) {
        // Each call builds a new helper bound to this screen and the given item.
        return new AudioTrackCallback2(this, item);
    }

    @Override
    DialogCallbacks tagsListener(AudioItem item) {
        return new AudioTrackInfoCallback2(this, item);
    }

    @Override
    Runnable infoWithoutMetadata(AudioItem item) {
        return new AudioTrackInfoLoadedTask2(this, item);
    }
}
