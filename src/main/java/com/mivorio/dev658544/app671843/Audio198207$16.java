package com.mivorio.dev658544.app671843;

final class Audio198207$16
  implements MetadataLoader.ResultListener
{
  final Audio198207 activity;
  final AudioItem item;

  Audio198207$16(Audio198207 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(AudioMetadata result)
  {
    Audio198207.showTrackInfo(this.activity, this.item, result);
  }

  @Override
  public final void onMetadataError(String response, int code)
  {
    // Only error codes -3 and -1 mark the stream's uri as failed; the user is told either way.
    if ((code == -3) || (code == -1))
      this.activity.lastBadUrl = this.item.uri;
    Audio198207.clearTrackInfoState(this.activity);
    new Audio198207$19(this.activity).run();
  }
}
