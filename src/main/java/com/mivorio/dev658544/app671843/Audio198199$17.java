/*
 * Callback bound to one audio item and its owning screen: on receiving playlist info it copies
 * artist, album and year into the owner's track info fields, takes the title and description from
 * the item, then shows the track info dialog.
 */
package com.mivorio.dev658544.app671843;

final class Audio198199$17 implements DialogCallbacks {
 final Audio198199 owner;
 final AudioItem item;

 Audio198199$17(Audio198199 audio, AudioItem audioItem)
 {
   owner = audio; item = audioItem; }

  @Override
  public final void onPlaylistInfo(PlaylistInfo info) {
	// Removes the progress dialog before filling the fields and showing the track info dialog.
	owner.removeDialog(Audio198199.DIALOG_GETTING_TRACK_INFO);
	owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null info still shows the dialog, with artist, album and year left empty.
    if (info != null) {
    	owner.trackInfoArtist = info.artist;
    	owner.trackInfoAlbum = info.album;
    	owner.trackInfoYear = info.year;
    } else {
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.fillTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.clearTrackInfoViews();
    owner.showDialog(Audio198199.DIALOG_TRACK_INFO);
  }
}
