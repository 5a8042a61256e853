/*
 * Runnable bound to one Audio449267 and one item. When it runs, the trackInfo fields are written
 * from the item alone and the adapter is refreshed before dialog 2 opens.
 */
package com.quatalor.musicanova;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio449491FallbackTrackInfoTask
  implements Runnable
{
  final Audio449267 activity;
  final AudioItem item;

  Audio449491FallbackTrackInfoTask(Audio449267 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.stopTitleBlink();
    // The refresh progress starts before any field is written.
    this.activity.showRefreshProgress();
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast are blanked so nothing from an earlier item remains.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // refreshAdapter runs only after every field holds this item's values.
    this.activity.refreshAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
