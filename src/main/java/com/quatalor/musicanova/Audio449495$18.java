package com.quatalor.musicanova;

final class Audio449495$18 implements Runnable {
    final Audio449267 this$0;
    final AudioItem val$audio;

    Audio449495$18(final Audio449267 this$0, final AudioItem val$audio) {
        this.this$0 = this$0;
        this.val$audio = val$audio;
    }

    /**
     * Shows the item's title and description with empty artist, album, year and shoutcast.
     * showRefreshProgress runs here before the fields are set, not after as in Audio449495$17.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.showRefreshProgress();
        this.this$0.trackInfoTitle = this.val$audio.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audio.description;
        this.this$0.refreshAdapter();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
