/*
 * Shows the track-info dialog for an item using only the item's own title and description. It
 * first closes the progress dialog, stops the title blink and updates the refresh item.
 */
package com.quatalor.musicanova;

final class Audio449481FallbackTrackInfoTask implements Runnable {
	final Audio449481 owner;
	final AudioItem item;
	
	Audio449481FallbackTrackInfoTask(Audio449481 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio449481.ID_GETTING_TRACK_INFO);
		owner.stopTitleBlink();
		owner.updateRefreshItem();
		owner.trackInfoTitle = item.title;
		// With no fetched details, artist, album, year and stream text are blanked.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio449481.ID_TRACK_INFO);
	}
}
