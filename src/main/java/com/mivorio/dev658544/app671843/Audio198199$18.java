package com.mivorio.dev658544.app671843;

final class Audio198199$18 implements Runnable {
 final Audio198199 owner;
 final AudioItem item;

 Audio198199$18(Audio198199 audio, AudioItem audioItem)
 {
   owner = audio; item = audioItem; }

  @Override
  public final void run() {
	// Shows the track info dialog with only the item's title and description, leaving every other
	// track info field empty.
	owner.removeDialog(Audio198199.DIALOG_GETTING_TRACK_INFO);
	owner.resetTrackInfo();
	owner.clearTrackInfoViews();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.fillTrackInfoFields();
	owner.showingTrackInfo = true;
	owner.showDialog(Audio198199.DIALOG_TRACK_INFO); }
}
