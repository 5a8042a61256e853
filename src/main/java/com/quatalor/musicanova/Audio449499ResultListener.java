/*
 * Fetch listener for an Audio449499 and one item. A result goes to showTrackInfo with that item,
 * and an error may set lastFailedUrl.
 */
package com.quatalor.musicanova;

	final class Audio449499ResultListener implements HtmlFetchTask.ResultListener {
		final Audio449499 audio;
		final AudioItem item;
		Audio449499ResultListener(Audio449499 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onResult(ShoutcastInfo info) {
			audio.showTrackInfo(item, info);
		}
		@Override
		public final void onError(String sourceUrl, int errorCode) {
			// Only codes FAILED_PARSE and FAILED_HTTP record the failed URL. Any other code is ignored.
			if (errorCode == HtmlFetchTask.FAILED_PARSE || errorCode == HtmlFetchTask.FAILED_HTTP) {
				// Each recorded failure replaces the previous URL.
				audio.lastFailedUrl = sourceUrl;
			}
		}
	}
