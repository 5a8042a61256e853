package com.quatalor.musicanova;

final class Audio449267$17
  implements TrackInfoCallback
{
  final Audio449267 this$0;
  final AudioItem val$item;

  Audio449267$17(Audio449267 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set first.
    this$0.removeDialog(3);
    this$0.stopTitleBlink();
    this$0.trackInfoTitle = val$item.title;
    // With no track info, artist, album and year are blanked so values from an earlier track do
    // not remain.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Shoutcast text is always cleared here, whatever the lookup returned.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshAdapter();
    this$0.showingTrackInfo = true;
    this$0.showRefreshProgress();
    this$0.showDialog(2);
  }
}
