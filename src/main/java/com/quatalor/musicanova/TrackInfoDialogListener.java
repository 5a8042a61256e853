/*
 * Copies a track-info result into the owner's track-info fields, with the title and description
 * taken from the item, then refreshes the owner's list and shows dialog 2.
 */
package com.quatalor.musicanova;

final class TrackInfoDialogListener implements TrackInfoCallback {
  final AudioItem item;
  final Audio449487 owner;
  
  TrackInfoDialogListener(Audio449487 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo result) {
    // Dialog 3 is removed and the blink stopped before dialog 2 is shown.
    owner.removeDialog(3);
    owner.stopBlink();
    owner.trackInfoTitle = item.title;
    if(result != null) {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshList();
    owner.showingTrackInfo = true;
    owner.startRefreshAnimation();
    owner.showDialog(2);
  }
}
