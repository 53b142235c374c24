package com.zenroZo;

import android.widget.Toast;

final class Audio600313$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio600313$19(Audio600313 audio600313)
    {
        activity = audio600313;
    }

    final Audio600313 activity;
}
