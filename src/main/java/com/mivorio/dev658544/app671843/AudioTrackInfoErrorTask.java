/*
 * Closes the getting-track-info dialog on Audio198201 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev658544.app671843;

import android.widget.Toast;

final class AudioTrackInfoErrorTask implements Runnable {
    final Audio198201 audio;

    AudioTrackInfoErrorTask(Audio198201 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio198201.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
