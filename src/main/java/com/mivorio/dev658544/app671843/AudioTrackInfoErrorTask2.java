/*
 * Closes the getting-track-info dialog on Audio198203 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev658544.app671843;

import android.widget.Toast;

final class AudioTrackInfoErrorTask2 implements Runnable {
    final Audio198203 audio;

    AudioTrackInfoErrorTask2(Audio198203 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio198201.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
