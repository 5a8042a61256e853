package com.quatalor.musicanova;

final class Audio449494$17 implements TrackInfoCallback {
    final Audio449267 audio;
    final AudioItem item;

    Audio449494$17(Audio449267 __this, AudioItem audioitem) {
        audio = __this;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The previous dialog 3 is discarded before track info dialog 2 is shown.
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, whether or not track info was found.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        // The flag is set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showRefreshProgress();
        audio.showDialog(2);
    }
}
