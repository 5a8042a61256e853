package com.quatalor.musicanova;

	final class Audio449499$18 implements Runnable {
		final Audio449499 audio;
		final AudioItem item;
		Audio449499$18(Audio449499 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void run() {
			// This shows the track info dialog with only the item's own title and description. All
			// looked-up fields are cleared.
			audio.removeDialog(3); 
			// The title blink stops before the refresh progress starts.
			audio.stopTitleBlink();
			audio.startRefreshAnimation();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshAdapter();
			audio.showingTrackInfo = true;
			audio.showDialog(2); 
		}
	}
