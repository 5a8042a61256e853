/*
 * Runnable that shows track info dialog 2 for one item when there is no lookup result. It writes
 * the activity's shared trackInfo fields before the dialog opens.
 */
package com.quatalor.musicanova;

final class Audio449267FallbackTrackInfoTask
  implements Runnable
{
  final Audio449267 activity;
  final AudioItem item;

  Audio449267FallbackTrackInfoTask(Audio449267 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the path with no lookup data. Only title and description come from the item, and the
    // other fields are blanked before dialog 2 opens.
    activity.removeDialog(3);
    activity.stopTitleBlink();
    // On this path the refresh progress starts before any field is written.
    activity.showRefreshProgress();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The adapter refresh follows all six assignments, so it sees this item's values.
    activity.refreshAdapter();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
