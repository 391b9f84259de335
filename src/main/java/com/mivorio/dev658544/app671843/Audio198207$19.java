/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.mivorio.dev658544.app671843;

import android.widget.Toast;

final class Audio198207$19
  implements Runnable
{
  final Audio198207 activity;

  Audio198207$19(Audio198207 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed before the message shows.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
