/*
 * Runnable for a failed lookup. It closes DIALOG_PROGRESS on its Audio601206 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.zenroZo;

import android.widget.Toast;

final class Audio601206_TrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio601206.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio601206_TrackInfoFailure(Audio601206 audio601206)
    {
        activity = audio601206;
    }

    final Audio601206 activity;
}
