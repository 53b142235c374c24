/*
 * Runnable that replaces DIALOG_GETTING_TRACK_INFO with DIALOG_TRACK_INFO on an Audio601208 for
 * one AudioItem. It fills the activity's shared trackInfo fields from the item's title and
 * description and blanks artist, album, year and shoutcast.
 */
package com.zenroZo;

final class Audio601208_TitleOnlyTrackInfo
  implements Runnable
{
  final Audio601208 owner;

  final AudioItem item;

  Audio601208_TitleOnlyTrackInfo(Audio601208 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Fallback that shows only the item's own title and description. Here prepareTrackInfoDialog
   * runs before the fields are assigned, unlike the TrackInfoListener path.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio601208.DIALOG_GETTING_TRACK_INFO);
    this.owner.clearTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // The dialog opens last, after the views are refreshed and showingTrackInfo is set.
    this.owner.showDialog(Audio601208.DIALOG_TRACK_INFO);
  }
}
