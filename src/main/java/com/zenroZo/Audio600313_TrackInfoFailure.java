/*
 * Runnable for a failed lookup. It closes Audio601206.DIALOG_PROGRESS on its Audio600313 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.zenroZo;

import android.widget.Toast;

final class Audio600313_TrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio601206.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio600313_TrackInfoFailure(Audio600313 audio600313)
    {
        activity = audio600313;
    }

    final Audio600313 activity;
}
