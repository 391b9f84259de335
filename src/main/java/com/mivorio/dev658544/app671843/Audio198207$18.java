/*
 * Runnable that shows dialog 2 with only the item's title and description, and blank artist,
 * album, year and shoutcast fields.
 */
package com.mivorio.dev658544.app671843;

final class Audio198207$18
  implements Runnable
{
  final Audio198207 activity;
  final AudioItem item;

  Audio198207$18(Audio198207 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio198207.clearTrackInfoState(this.activity);
    // Here the dialog is prepared before the fields are filled, whereas Audio198207$17 fills the
    // fields first.
    Audio198207.prepareTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio198207.updateTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
