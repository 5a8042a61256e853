package com.quatalor.musicanova;

	final class Audio449499$16 implements HtmlFetchTask.ResultListener {
		final Audio449499 audio;
		final AudioItem item;
		Audio449499$16(Audio449499 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onResult(ShoutcastInfo info) {
			audio.showTrackInfo(item, info);
		}
		@Override
		public final void onError(String sourceUrl, int errorCode) {
			// Only error codes -3 and -1 record the failed URL. Any other code is ignored.
			if (errorCode == -3 || errorCode == -1) {
				audio.lastFailedUrl = sourceUrl;
			}
		}
	}
