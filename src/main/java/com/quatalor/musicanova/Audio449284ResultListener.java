/*
 * Passes the outcome of an HtmlFetchTask to the owner. A parsed ShoutcastInfo goes to
 * showTrackInfo with the item, while a parse or HTTP failure stores the failing URL in
 * lastBadHtml.
 */
package com.quatalor.musicanova;

final class Audio449284ResultListener implements HtmlFetchTask.ResultListener {
	final Audio449284 owner;
	final AudioItem item;
	
	Audio449284ResultListener(Audio449284 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these result codes keep the stream's URL.
		switch(code) {
		case HtmlFetchTask.FAILED_PARSE:
		case HtmlFetchTask.FAILED_HTTP:
			owner.lastBadHtml = url;
			break;
		default:
			// Nothing to do.
		}
	}
}
