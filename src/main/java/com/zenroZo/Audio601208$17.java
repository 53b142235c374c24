package com.zenroZo;

final class Audio601208$17
  implements TrackInfoListener
{
  final Audio601208 owner;

  final AudioItem item;

  Audio601208$17(Audio601208 paramAudio601208, AudioItem paramAudioItem)
  {
    this.owner = paramAudio601208;
    this.item = paramAudioItem;
  }

  /**
   * Dialog 3 is closed before dialog 2 opens. A null TrackInfo leaves artist, album and year
   * blank, and the Shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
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
    // showingTrackInfo is set only after every field has been assigned, just before dialog 2 is
    // shown.
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
