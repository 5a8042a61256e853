package com.quatalor.musicanova;

/**
 * Fills the owner's track info from trackInfo, using empty artist, album and year when it is null,
 * then shows dialog 2.
 */
final class Audio449284TrackInfoCallback implements TrackInfoCallback {
	final Audio449284 owner;
	final AudioItem item;
	
	Audio449284TrackInfoCallback(Audio449284 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void a(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio449284.stopBlink(owner);
		owner.trackInfoTitle = item.title;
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
		Audio449284.updateTrackViews(owner);
		owner.showingTrackInfo = true;
		// prepareTrackInfo runs after the fields and views are set here. The fallback task calls
		// it before setting them.
		Audio449284.prepareTrackInfo(owner);
		owner.showDialog(2);
	}
}
