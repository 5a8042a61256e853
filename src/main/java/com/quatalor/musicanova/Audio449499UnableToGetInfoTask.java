/*
 * Runnable for an Audio449499 whose lookup failed. The trackInfo fields and showingTrackInfo are
 * left unchanged.
 */
package com.quatalor.musicanova;

import android.widget.Toast;

	final class Audio449499UnableToGetInfoTask implements Runnable {
		final Audio449499 audio;
		Audio449499UnableToGetInfoTask(Audio449499 audio) {
			this.audio = audio;
		}
		@Override
		public final void run() {
			// Dialog 3 is dismissed without showing dialog 2, and a toast reports the failure
			// instead.
			audio.removeDialog(Audio449499.DIALOG_WAIT);
			// The activity serves as the toast's Context.
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
