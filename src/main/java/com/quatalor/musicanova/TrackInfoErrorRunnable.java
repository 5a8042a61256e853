/*
 * Removes dialog 3 from the owner activity and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.quatalor.musicanova;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final AndromoActivity owner;
  
  TrackInfoErrorRunnable(AndromoActivity owner) {
    this.owner = owner;
  }
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
