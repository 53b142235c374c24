/*
 * ItemInfoTask callback bound to one Audio600313 and one AudioItem. Metadata goes to
 * onTrackInfoReady with that item, and errors with code -3 or -1 store their HTML in the
 * activity's lastBadHtml.
 */
package com.zenroZo;

final class Audio600313_TrackCallback
    implements com.zenroZo.ItemInfoTask.TrackCallback
{

    /**
     * Hands the metadata on together with the item this callback was created for.
     */
    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata)
    {
        activity.onTrackInfoReady(item, trackmetadata);
    }

    /**
     * A kept HTML replaces any earlier lastBadHtml.
     */
    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the HTML; any other code is ignored.
        if(code == -3 || code == -1)
            activity.lastBadHtml = html;
    }

    Audio600313_TrackCallback(Audio600313 audio600313, AudioItem audioitem)
    {
        activity = audio600313;
        item = audioitem;
    }

    final Audio600313 activity;
    final AudioItem item;
}
