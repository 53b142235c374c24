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
   * Fallback that shows only the item's own title and description. Here access$4700 runs before
   * the fields are assigned, unlike the TrackInfoListener path.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio601208.access$4500(this.owner);
    Audio601208.access$4700(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio601208.access$4300(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
