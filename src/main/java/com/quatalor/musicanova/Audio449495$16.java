package com.quatalor.musicanova;

final class Audio449495$16 implements HtmlFetchTask.ResultListener {
    final Audio449267 this$0;
    final AudioItem val$audioItem;

    Audio449495$16(final Audio449267 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfoDialog(this.val$audioItem, shoutcastInfo);
    }

    /**
     * Only codes -3 and -1 keep the URL in lastBadHtml. Every other error code is dropped.
     */
    @Override
    public final void onError(final String html, final int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
