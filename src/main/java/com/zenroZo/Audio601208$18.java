package com.zenroZo;

final class Audio601208$18
  implements Runnable
{
  final Audio601208 owner;

  final AudioItem item;

  Audio601208$18(Audio601208 paramAudio601208, AudioItem paramAudioItem)
  {
    this.owner = paramAudio601208;
    this.item = paramAudioItem;
  }

  /**
   * Fallback that shows only the item's own title and description. Here prepareTrackInfoDialog
   * runs before the fields are assigned, unlike the TrackInfoListener path.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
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
    this.owner.showDialog(2);
  }
}
