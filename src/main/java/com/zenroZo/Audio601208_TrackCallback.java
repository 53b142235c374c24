/*
 * ItemInfoTask callback that passes metadata to Audio601208.showTrackInfo together with the item
 * it was created for, and keeps certain error messages in lastErrorHtml.
 */
package com.zenroZo;

/**
 * This callback is bound to one AudioItem, so metadata results are applied to the item that asked
 * for them.
 */
final class Audio601208_TrackCallback
  implements ItemInfoTask.TrackCallback
{
  /**
   * The activity that receives the metadata and the kept error message.
   */
  final Audio601208 owner;

  /**
   * The item passed to showTrackInfo with every metadata result.
   */
  final AudioItem item;

  Audio601208_TrackCallback(Audio601208 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }

  /**
   * Any other code drops the message. A kept message overwrites the previous lastErrorHtml.
   */
  @Override
  public final void onError(String message, int code)
  {
    // Only the codes -3 and -1 keep their message
    if ((code == -3) || (code == -1))
      this.owner.lastErrorHtml = message;
  }
}
