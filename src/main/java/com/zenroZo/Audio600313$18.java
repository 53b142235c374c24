package com.zenroZo;

final class Audio600313$18
    implements Runnable
{

    Audio600313$18(Audio600313 audio600313, AudioItem audioitem)
    {
        activity = audio600313;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback showing only the item's title and description. Artist, album, year and
        // shoutcast are blanked, and prepareTrackInfoDialog runs before showingTrackInfo is set.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio600313 activity;
    final AudioItem item;
}
