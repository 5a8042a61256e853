/*
 * Runnable that opens track info dialog 2 for one item when no lookup result exists. It fills the
 * Audio449267's shared trackInfo fields from the item.
 */
package com.quatalor.musicanova;

final class Audio449494FallbackTrackInfoTask implements Runnable {
    final Audio449267 audio;
    final AudioItem item;

    Audio449494FallbackTrackInfoTask(Audio449267 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as onTrackInfo, but with no track info. Only the title and description
        // come from the item.
        audio.removeDialog(3);
        audio.stopTitleBlink();
        // Here the refresh progress starts before the fields are written, whereas onTrackInfo
        // starts it afterwards.
        audio.showRefreshProgress();
        audio.trackInfoTitle = item.title;
        // The other fields are cleared so values from an earlier track are not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The adapter refresh comes after every field is set.
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
