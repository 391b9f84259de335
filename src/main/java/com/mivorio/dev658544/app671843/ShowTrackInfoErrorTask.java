package com.mivorio.dev658544.app671843;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and tells the user the track info failed to load.
 */
final class ShowTrackInfoErrorTask implements Runnable {
    final Audio198210 activity;

    ShowTrackInfoErrorTask(Audio198210 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio198210.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
