/*
 * Callback for a metadata lookup on one item. It fills the activity's trackInfo fields from the
 * item and the result, refreshes the adapter, and replaces wait dialog 3 with dialog 2.
 */
package com.quatalor.musicanova;

final class Audio449494TrackInfoCallback implements TrackInfoCallback {
    final Audio449267 audio;
    final AudioItem item;

    Audio449494TrackInfoCallback(Audio449267 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The previous dialog 3 is discarded before track info dialog 2 is shown.
        audio.removeDialog(3);
        audio.stopTitleBlink();
        // The title and description always come from the item, never from the lookup.
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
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
        // The refresh progress starts after the fields are set, unlike in the fallback task.
        audio.showRefreshProgress();
        audio.showDialog(2);
    }
}
