/*
 * Callback for a metadata lookup on one item of an Audio449499. The fields are filled from the
 * item and the result, the adapter is refreshed, and DIALOG_WAIT gives way to DIALOG_TRACK_INFO.
 */
package com.quatalor.musicanova;

	final class Audio449499TrackInfoCallback implements TrackInfoCallback {
		final Audio449499 audio;
		final AudioItem item;
		Audio449499TrackInfoCallback(Audio449499 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			audio.removeDialog(Audio449499.DIALOG_WAIT);
			audio.stopTitleBlink();
			audio.trackInfoTitle = item.title;
			// A null result clears artist, album and year, so values from a previously shown item
			// do not remain.
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// The Shoutcast text is cleared whatever the lookup returned.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshAdapter();
			// The flag is set before showDialog so the dialog sees track info as showing.
			audio.showingTrackInfo = true;
			// The refresh animation starts only after the fields are set.
			audio.startRefreshAnimation();
			audio.showDialog(Audio449499.DIALOG_TRACK_INFO);
		}
	}
