package com.mivorio.dev658544.app671843;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info failed to load.
 */
final class ShowTrackInfoErrorTask implements Runnable {
    final Audio198210 activity;

    ShowTrackInfoErrorTask(Audio198210 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
