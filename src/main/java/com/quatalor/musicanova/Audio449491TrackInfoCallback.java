/*
 * Callback for a metadata lookup on one item. Artist, album and year come from the result when
 * there is one; title and description always come from the item.
 */
package com.quatalor.musicanova;

/**
 * Fills the activity's track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio449491TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio449267 activity;
  final AudioItem item;

  Audio449491TrackInfoCallback(Audio449267 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.stopTitleBlink();
    this.activity.trackInfoTitle = this.item.title;
    // A null result is not an error here: dialog 2 still opens, with those three fields empty.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // On this path the Shoutcast text is always cleared.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The adapter is refreshed after every field is assigned and before dialog 2 opens.
    this.activity.refreshAdapter();
    // The flag is set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    // Unlike the fallback task, this path starts the refresh progress only after the fields are
    // set.
    this.activity.showRefreshProgress();
    this.activity.showDialog(2);
  }
}
