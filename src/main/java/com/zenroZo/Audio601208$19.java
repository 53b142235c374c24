package com.zenroZo;

import android.widget.Toast;

final class Audio601208$19
  implements Runnable
{
  final Audio601208 owner;

  Audio601208$19(Audio601208 paramAudio601208)
  {
    this.owner = paramAudio601208;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
