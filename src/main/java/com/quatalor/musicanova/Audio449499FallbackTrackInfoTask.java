/*
 * Runnable for an Audio449499 that opens DIALOG_TRACK_INFO for one item when no lookup result
 * exists. It writes the activity's trackInfo fields before the dialog opens.
 */
package com.quatalor.musicanova;

	final class Audio449499FallbackTrackInfoTask implements Runnable {
		final Audio449499 audio;
		final AudioItem item;
		Audio449499FallbackTrackInfoTask(Audio449499 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void run() {
			// This shows the track info dialog with only the item's own title and description. All
			// looked-up fields are cleared.
			audio.removeDialog(Audio449499.DIALOG_WAIT);
			// The title blink stops before the refresh progress starts.
			audio.stopTitleBlink();
			// The refresh animation starts before any field is written, unlike in
			// Audio449499TrackInfoCallback.
			audio.startRefreshAnimation();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// The adapter refresh follows every assignment.
			audio.refreshAdapter();
			audio.showingTrackInfo = true;
			audio.showDialog(Audio449499.DIALOG_TRACK_INFO);
		}
	}
