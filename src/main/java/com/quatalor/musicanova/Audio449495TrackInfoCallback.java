/*
 * Callback for a metadata lookup on one item. It writes the activity's trackInfo fields, refreshes
 * the adapter, and replaces wait dialog 3 with track info dialog 2.
 */
package com.quatalor.musicanova;

final class Audio449495TrackInfoCallback implements TrackInfoCallback {
    final Audio449267 activity;
    final AudioItem item;

    Audio449495TrackInfoCallback(final Audio449267 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dropped before any field changes.
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        // The title and description always come from the item.
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are set to empty strings
        // so that values from an earlier track do not remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // refreshAdapter follows all the assignments, so it reads this item's values.
        this.activity.refreshAdapter();
        this.activity.showingTrackInfo = true;
        // The refresh progress starts only after the fields and the flag are set.
        this.activity.showRefreshProgress();
        this.activity.showDialog(2);
    }
}
