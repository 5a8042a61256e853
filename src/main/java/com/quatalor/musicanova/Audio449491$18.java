package com.quatalor.musicanova;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio449491$18
  implements Runnable
{
  final Audio449491 activity;
  final AudioItem item;

  Audio449491$18(Audio449491 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio449491.access$5300(this.activity);
    Audio449491.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast are blanked so nothing from an earlier item remains.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio449491.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
