/*
 * Fetch listener that holds one Audio449267 and one item. A result opens the track info dialog for
 * that item, and only some errors are kept.
 */
package com.quatalor.musicanova;

/**
 * Passes the failed URL and Shoutcast info back to the Audio449267 instance given at construction.
 */
final class Audio449494ResultListener implements HtmlFetchTask.ResultListener {
    final Audio449267 audio;
    final AudioItem item;

    Audio449494ResultListener(Audio449267 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only FAILED_HTTP and FAILED_PARSE store the URL. Every other result is ignored.
        switch (code) {
            // FAILED_HTTP has no body of its own and falls through, so both codes run the same
            // assignment. For example, FAILED_HTTP with url u leaves lastBadHtml equal to u.
            case HtmlFetchTask.FAILED_HTTP:
            case HtmlFetchTask.FAILED_PARSE:
                audio.lastBadHtml = url;
                return;

            default:
                return;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        audio.showTrackInfoDialog(item, info);
    }
}
