package com.mivorio.dev658544.app671843;

import android.widget.Toast;

final class Audio198199$19 implements Runnable {
 final Audio198199 owner;

 Audio198199$19(Audio198199 audio)
 {
   owner = audio; }

  @Override
  public final void run() {	
	// Removes the progress dialog and reports the failure in a long toast.
	owner.removeDialog(Audio198199.DIALOG_GETTING_TRACK_INFO);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
