/*
 * Runnable bound to one Audio449267 and one item. It opens track info dialog 2 when there is no
 * lookup result.
 */
package com.quatalor.musicanova;

final class Audio449495FallbackTrackInfoTask implements Runnable {
    final Audio449267 activity;
    final AudioItem item;

    Audio449495FallbackTrackInfoTask(final Audio449267 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the item's title and description with empty artist, album, year and shoutcast.
     * showRefreshProgress runs here before the fields are set, not after as in
     * Audio449495TrackInfoCallback.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is gone before dialog 2 appears.
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        this.activity.showRefreshProgress();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        // Each blanked field is set to an empty string, not null.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The adapter is refreshed only after every field holds this item's values.
        this.activity.refreshAdapter();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
