/*
 * Receives a metadata lookup for one item and turns it into the activity's track info. The fields
 * are filled from the item and the result, the adapter is refreshed, and dialog 3 gives way to
 * dialog 2.
 */
package com.quatalor.musicanova;

final class Audio449267TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio449267 activity;
  final AudioItem item;

  Audio449267TrackInfoCallback(Audio449267 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set first.
    activity.removeDialog(3);
    activity.stopTitleBlink();
    // The title always comes from the item, never from the lookup.
    activity.trackInfoTitle = item.title;
    // With no track info, artist, album and year are blanked so values from an earlier track do
    // not remain.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast text is always cleared here, whatever the lookup returned.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshAdapter();
    activity.showingTrackInfo = true;
    // On this path the refresh progress starts only after the fields are set.
    activity.showRefreshProgress();
    activity.showDialog(2);
  }
}
