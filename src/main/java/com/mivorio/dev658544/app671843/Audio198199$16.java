package com.mivorio.dev658544.app671843;

final class Audio198199$16 implements MetadataLoader.ResultListener {
 final Audio198199 owner;
 final AudioItem item;

 Audio198199$16(Audio198199 audio, AudioItem audioItem)
 {
   owner = audio; item = audioItem; }

  @Override
  public final void onMetadataLoaded(AudioMetadata info) { owner.showTrackInfo(item, info); }

  @Override
  public final void onMetadataError(String response, int code)
  {
    // Only error codes -3 and -1 mark the stream's uri bad; the user is told either way.
    if ((code == -3) || (code == -1))
    	owner.lastBadUrl = item.uri;
    owner.resetTrackInfo();
    new Audio198199$19(owner).run();
  }
}
