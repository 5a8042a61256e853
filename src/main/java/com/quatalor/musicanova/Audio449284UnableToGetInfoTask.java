/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.quatalor.musicanova;

import android.widget.Toast;

final class Audio449284UnableToGetInfoTask implements Runnable {
	final Audio449284 owner;
	
	Audio449284UnableToGetInfoTask(Audio449284 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio449284.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
