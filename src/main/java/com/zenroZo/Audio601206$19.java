package com.zenroZo;

import android.widget.Toast;

final class Audio601206$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio601206$19(Audio601206 audio601206)
    {
        activity = audio601206;
    }

    final Audio601206 activity;
}
