/*
 * Receives a TrackInfo for one AudioItem and shows it in the Audio601206 track info dialog. Title
 * and description come from the item; artist, album and year come from the TrackInfo. It closes
 * DIALOG_PROGRESS, clears the track info, writes the shared fields, refreshes the views and then
 * opens DIALOG_TRACK_INFO_DETAILS.
 */
package com.zenroZo;

final class Audio601206_TrackInfoListener
    implements TrackInfoListener
{

    Audio601206_TrackInfoListener(Audio601206 audio601206, AudioItem audioitem)
    {
        activity = audio601206;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // With no track info, the fields get empty strings rather than nulls. The shoutcast field
        // is always cleared on this path.
        activity.removeDialog(Audio601206.DIALOG_PROGRESS);
        activity.clearTrackInfo();
        // The title comes from the item in both branches, so a null TrackInfo still shows the
        // item's title.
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
        // showingTrackInfo is set before prepareTrackInfoDialog runs. In Audio601206_TitleOnlyTrackInfo
        // the order is reversed.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio601206.DIALOG_TRACK_INFO_DETAILS);
    }

    final Audio601206 activity;
    final AudioItem item;
}
