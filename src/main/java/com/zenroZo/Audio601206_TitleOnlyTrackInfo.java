/*
 * Runnable that replaces the progress dialog with DIALOG_TRACK_INFO_DETAILS on an Audio601206 when
 * only the AudioItem itself is available. It writes the activity's shared trackInfo fields
 * directly from the item's title and description and blanks the rest.
 */
package com.zenroZo;

final class Audio601206_TitleOnlyTrackInfo
    implements Runnable
{

    Audio601206_TitleOnlyTrackInfo(Audio601206 audio601206, AudioItem audioitem)
    {
        activity = audio601206;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback showing only the item's title and description. Artist, album, year and
        // shoutcast are blanked, and prepareTrackInfoDialog runs before showingTrackInfo is set.
        activity.removeDialog(Audio601206.DIALOG_PROGRESS);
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
        // The dialog opens last, after every field and showingTrackInfo have been set.
        activity.showDialog(Audio601206.DIALOG_TRACK_INFO_DETAILS);
    }

    final Audio601206 activity;
    final AudioItem item;
}
