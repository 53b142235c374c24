package com.zenroZo;

/**
 * This callback is bound to one AudioItem, so metadata results are applied to the item that asked
 * for them.
 */
final class Audio601208$16
  implements ItemInfoTask.TrackCallback
{
  final Audio601208 owner;

  final AudioItem item;

  Audio601208$16(Audio601208 paramAudio601208, AudioItem paramAudioItem)
  {
    this.owner = paramAudio601208;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata paramTrackMetadata)
  {
    this.owner.showTrackInfo(this.item, paramTrackMetadata);
  }

  /**
   * Any other code drops the message. A kept message overwrites the previous lastErrorHtml.
   */
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only the codes -3 and -1 keep their message
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastErrorHtml = paramString;
  }
}
