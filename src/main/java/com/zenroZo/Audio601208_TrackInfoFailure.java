/*
 * Runnable for a failed lookup. It closes DIALOG_GETTING_TRACK_INFO on its Audio601208 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.zenroZo;

import android.widget.Toast;

final class Audio601208_TrackInfoFailure
  implements Runnable
{
  final Audio601208 owner;

  Audio601208_TrackInfoFailure(Audio601208 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio601208.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
