/*
 * Connects an HTML fetch to one activity and one item. A result opens the track info dialog for
 * that item, and an error can change only lastBadHtml.
 */
package com.quatalor.musicanova;

final class Audio449495ResultListener implements HtmlFetchTask.ResultListener {
    final Audio449267 activity;
    final AudioItem item;

    Audio449495ResultListener(final Audio449267 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        // The info is passed on unchanged, paired with the item held since construction.
        this.activity.showTrackInfoDialog(this.item, shoutcastInfo);
    }

    /**
     * Only FAILED_PARSE and FAILED_HTTP keep the URL in lastBadHtml. Every other error code is
     * dropped.
     */
    @Override
    public final void onError(final String url, final int code) {
        if (code == HtmlFetchTask.FAILED_PARSE || code == HtmlFetchTask.FAILED_HTTP) {
            this.activity.lastBadHtml = url;
        }
    }
}
