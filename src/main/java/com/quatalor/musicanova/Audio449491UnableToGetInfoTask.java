/*
 * Runnable for the failure path. No trackInfo field and no showingTrackInfo value changes, and
 * dialog 2 is not opened.
 */
package com.quatalor.musicanova;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio449491UnableToGetInfoTask
  implements Runnable
{
  final Audio449267 activity;

  Audio449491UnableToGetInfoTask(Audio449267 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The activity serves as the toast's Context.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
