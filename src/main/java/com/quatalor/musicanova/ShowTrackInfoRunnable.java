/*
 * Shows the same track-info dialog as AudioTrackInfoCallback using only the item's title and
 * description.
 */
package com.quatalor.musicanova;

final class ShowTrackInfoRunnable implements Runnable {
	
    final Audio449493 audio;
	final AudioItem item;
	
    ShowTrackInfoRunnable(Audio449493 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}
	
	@Override
	public final void run() {
      audio.removeDialog(3);
      audio.stopBlinking();
      audio.showRefreshAction();
      audio.trackInfoTitle = item.title;
      // Artist, album, year and Shoutcast are blanked so that nothing left from a previously shown
      // track remains visible.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackList();
	  audio.showingTrackInfo = true;
	  audio.showDialog(2);
	}
}
