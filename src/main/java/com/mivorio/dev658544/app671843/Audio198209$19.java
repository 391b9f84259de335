/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast. Audio198209$16
 * runs it directly after a metadata error.
 */
package com.mivorio.dev658544.app671843;

import android.widget.Toast;

final class Audio198209$19 implements Runnable {
    final Audio198209 activity;

    Audio198209$19(Audio198209 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
