package com.mivorio.dev658544.app671843;

final class Audio198207$16
  implements TrackInfoRequest.Listener
{
  final Audio198207 activity;
  final AudioItem item;

  Audio198207$16(Audio198207 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfoResult result)
  {
    Audio198207.showTrackInfo(this.activity, this.item, result);
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only error codes -3 and -1 keep the response text in lastFailedHtml. Other codes are
    // ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastFailedHtml = response;
  }
}
