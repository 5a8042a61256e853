/*
 * Shows dialog 2 for an item without fetched details: the title and description come from the
 * item, and the artist, album, year and shoutcast fields are blanked.
 */
package com.quatalor.musicanova;

final class TrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio449487 owner;
  
  TrackInfoRunnable(Audio449487 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopBlink();
    owner.startRefreshAnimation();
    owner.trackInfoTitle = item.title;
    // Blanking clears values left on the owner by an earlier item.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshList();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
