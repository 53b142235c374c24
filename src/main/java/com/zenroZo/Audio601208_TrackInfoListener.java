/*
 * Receives a TrackInfo for one AudioItem and shows it in the Audio601208 track info dialog. Title
 * and description come from the item; artist, album and year come from the TrackInfo. It clears
 * the activity's track info, writes the shared fields, refreshes the views and then opens the
 * dialog.
 */
package com.zenroZo;

final class Audio601208_TrackInfoListener
  implements TrackInfoListener
{
  final Audio601208 owner;

  final AudioItem item;

  Audio601208_TrackInfoListener(Audio601208 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * DIALOG_GETTING_TRACK_INFO is closed before DIALOG_TRACK_INFO opens. A null TrackInfo leaves artist, album and year
   * blank, and the Shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(Audio601208.DIALOG_GETTING_TRACK_INFO);
    this.owner.clearTrackInfo();
    // The title comes from the item in both branches, so a null TrackInfo still shows the item's
    // title.
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    // showingTrackInfo is set only after every field has been assigned, just before DIALOG_TRACK_INFO is
    // shown.
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(Audio601208.DIALOG_TRACK_INFO);
  }
}
