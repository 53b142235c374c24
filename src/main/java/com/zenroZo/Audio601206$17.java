package com.zenroZo;

final class Audio601206$17
    implements TrackInfoListener
{

    Audio601206$17(Audio601206 audio601206, AudioItem audioitem)
    {
        activity = audio601206;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // With no track info, the fields get empty strings rather than nulls. The shoutcast field
        // is always cleared on this path.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        // showingTrackInfo is set before prepareTrackInfoDialog runs. In $18 the order is reversed.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio601206 activity;
    final AudioItem item;
}
