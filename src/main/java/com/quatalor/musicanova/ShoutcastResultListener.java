package com.quatalor.musicanova;

/**
 * Passes fetch results for one item back to the Audio449493 activity.
 */
final class ShoutcastResultListener implements HtmlFetchTask.ResultListener {
	
    final Audio449493 audio;
    final AudioItem item;
    
    ShoutcastResultListener(Audio449493 audio, AudioItem item) {
  	  this.audio = audio;
  	  this.item = item;
    }

	@Override
	public final void onResult(ShoutcastInfo info) {
	  audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
      // Only these two status codes keep the stream's URL
      if (code == HtmlFetchTask.FAILED_PARSE
        || code == HtmlFetchTask.FAILED_HTTP) {
        // Overwritten on each such result, so only the latest URL is kept.
        audio.lastBadHtml = url;
      }
	}
}
