package com.quatalor.musicanova;

final class Audio449267$16
  implements HtmlFetchTask.ResultListener
{
  final Audio449267 this$0;
  final AudioItem val$item;

  Audio449267$16(Audio449267 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    val$item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    // Hands the Shoutcast info for the captured item back to the enclosing activity.
    this$0.showTrackInfoDialog(val$item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the URL; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastBadHtml = paramString;
  }
}
