/*
 * Shows the track-info dialog for an item using only the item's own title and description. It
 * closes the progress dialog, stops the blink and starts the refresh animation first.
 */
package com.quatalor.musicanova;

final class Audio449284FallbackTrackInfoTask implements Runnable {
	final Audio449284 owner;
	final AudioItem item;
	
	Audio449284FallbackTrackInfoTask(Audio449284 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio449284.DIALOG_GET_TRACK_INFO);
		owner.stopBlink();
		owner.startRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// With no fetched details, artist, album, year and stream text are blanked.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio449284.DIALOG_TRACK_INFO);
	}
}
