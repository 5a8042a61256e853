package com.quatalor.musicanova;

final class Audio449495$17 implements TrackInfoCallback {
    final Audio449267 this$0;
    final AudioItem val$audio;

    Audio449495$17(final Audio449267 this$0, final AudioItem val$audio) {
        this.this$0 = this$0;
        this.val$audio = val$audio;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.trackInfoTitle = this.val$audio.title;
        // A null trackInfo still opens the dialog. Artist, album and year are set to empty strings
        // so that values from an earlier track do not remain.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audio.description;
        this.this$0.refreshAdapter();
        this.this$0.showingTrackInfo = true;
        this.this$0.showRefreshProgress();
        this.this$0.showDialog(2);
    }
}
