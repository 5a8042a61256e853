/*
 * Runnable for a failed track info lookup. It leaves every trackInfo field and showingTrackInfo as
 * they were and never opens dialog 2.
 */
package com.quatalor.musicanova;

import android.widget.Toast;

final class Audio449267UnableToGetInfoTask
  implements Runnable
{
  final Audio449267 activity;

  Audio449267UnableToGetInfoTask(Audio449267 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Closes dialog 3 and shows a long toast.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
