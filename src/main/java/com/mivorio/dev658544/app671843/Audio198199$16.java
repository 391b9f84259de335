package com.mivorio.dev658544.app671843;

final class Audio198199$16 implements StreamInfoFetcher.Listener {
 final Audio198199 owner;
 final AudioItem item;

 Audio198199$16(Audio198199 audio, AudioItem audioItem)
 {
   owner = audio; item = audioItem; }

  @Override
  public final void onStreamInfo(StreamInfo info) { owner.showTrackInfo(item, info); }

  @Override
  public final void onError(String response, int code)
  {
    // Only error codes -3 and -1 keep the response in lastBadHtml; all other errors are dropped
    // without any effect.
    if ((code == -3) || (code == -1))
    	owner.lastBadHtml = response;
  }
}
