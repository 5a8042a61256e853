/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.quatalor.musicanova;

import android.widget.Toast;

final class Audio449481UnableToGetInfoTask implements Runnable {
	final Audio449481 owner;
	
	Audio449481UnableToGetInfoTask(Audio449481 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio449481.ID_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
