package com.quatalor.musicanova;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
    final Audio449493 audio;
	
    TrackInfoErrorRunnable(Audio449493 audio) {
      this.audio = audio;
	}
	
	@Override
	public final void run() {
	  audio.removeDialog(3);
	  Toast.makeText(
		 audio,
		 R.string.unable_to_get_track_info,
		 Toast.LENGTH_LONG).show();
	}
}
