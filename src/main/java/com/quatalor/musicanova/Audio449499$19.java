package com.quatalor.musicanova;

import android.widget.Toast;

	final class Audio449499$19 implements Runnable {
		final Audio449499 audio;
		Audio449499$19(Audio449499 audio) {
			this.audio = audio;
		}
		@Override
		public final void run() {
			// Dialog 3 is dismissed without showing dialog 2, and a toast reports the failure
			// instead.
			audio.removeDialog(3); 
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
