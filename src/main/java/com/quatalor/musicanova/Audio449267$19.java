package com.quatalor.musicanova;

import android.widget.Toast;

final class Audio449267$19
  implements Runnable
{
  final Audio449267 this$0;

  Audio449267$19(Audio449267 paramAudio)
  {
    this$0 = paramAudio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Closes dialog 3 and shows a long toast (1 is LENGTH_LONG).
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
