/*
 * Fills the Audio449493 track-info fields once track info arrives, with title and description from
 * the item and artist, album and year from the info. It then replaces dialog 3 with dialog 2.
 */
package com.quatalor.musicanova;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	
    final Audio449493 audio;
	final AudioItem item;
	
	AudioTrackInfoCallback(Audio449493 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
      audio.removeDialog(3);
      audio.stopBlinking();
      audio.trackInfoTitle = item.title;
      // A null info blanks artist, album and year, so values from an earlier track are not shown.
      // The Shoutcast field is always cleared on this path.
      if (info != null) {
        audio.trackInfoArtist = info.artist;
        audio.trackInfoAlbum = info.album;
        audio.trackInfoYear = info.year;
      }
      else {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackList();
	  audio.showingTrackInfo = true;
	  audio.showRefreshAction();
	  audio.showDialog(2);
	}
}
