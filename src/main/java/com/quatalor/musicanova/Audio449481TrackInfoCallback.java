/*
 * Fills the owner's track-info fields from fetched TrackInfo plus the item's title and
 * description, then opens the track-info dialog. It first closes the progress dialog and stops the
 * title blink, and refreshes the playlist adapter before the dialog shows.
 */
package com.quatalor.musicanova;

final class Audio449481TrackInfoCallback implements TrackInfoCallback {
	final Audio449481 owner;
	final AudioItem item;
	
	Audio449481TrackInfoCallback(Audio449481 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio449481.ID_GETTING_TRACK_INFO);
		owner.stopTitleBlink();
		owner.trackInfoTitle = item.title;
		// A null trackInfo is not treated as an error: the dialog still opens, with artist, album
		// and year left blank.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = ""; 
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		// updateRefreshItem runs after the fields and views are set here. The fallback task calls
		// it before setting them.
		owner.updateRefreshItem();
		owner.showDialog(Audio449481.ID_TRACK_INFO);
	}
}
