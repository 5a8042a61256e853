package com.quatalor.musicanova;

final class Audio449267$18
  implements Runnable
{
  final Audio449267 this$0;
  final AudioItem val$item;

  Audio449267$18(Audio449267 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // This is the path with no lookup data. Only title and description come from the item, and the
    // other fields are blanked before dialog 2 opens.
    this$0.removeDialog(3);
    this$0.stopTitleBlink();
    this$0.showRefreshProgress();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshAdapter();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
