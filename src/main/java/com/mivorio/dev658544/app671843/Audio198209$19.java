package com.mivorio.dev658544.app671843;

import android.widget.Toast;

final class Audio198209$19 implements Runnable {
    final Audio198209 this$0;

    Audio198209$19(Audio198209 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
