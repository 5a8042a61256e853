package com.quatalor.musicanova;

/**
 * Passes the failed URL and Shoutcast info back to the Audio449267 instance given at construction.
 */
final class Audio449494$16 implements HtmlFetchTask.ResultListener {
    final Audio449267 audio;
    final AudioItem item;

    Audio449494$16(Audio449267 __this, AudioItem audioitem) {
        audio = __this;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only results -1 and -3 store the URL. Every other result is ignored.
        switch (i) {
            case -1:
            case -3:
                audio.lastBadHtml = s;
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
