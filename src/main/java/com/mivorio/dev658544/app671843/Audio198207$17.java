/*
 * DialogCallbacks listener that, once playlist info arrives, removes dialog 3, resets the
 * activity's track-info fields and fills them from the item and the tags before showing dialog 2.
 */
package com.mivorio.dev658544.app671843;

final class Audio198207$17
  implements DialogCallbacks
{
  final Audio198207 activity;
  final AudioItem item;

  Audio198207$17(Audio198207 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onPlaylistInfo(PlaylistInfo tags)
  {
    this.activity.removeDialog(3);
    Audio198207.clearTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // With null tags, artist, album and year are set blank, so values from an earlier track do not
    // carry over.
    if (tags != null)
    {
      this.activity.trackInfoArtist = tags.artist;
      this.activity.trackInfoAlbum = tags.album;
      this.activity.trackInfoYear = tags.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio198207.updateTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    Audio198207.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
