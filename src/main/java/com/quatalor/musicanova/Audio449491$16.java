package com.quatalor.musicanova;

/**
 * Fetch listener bound to one activity and one audio item.
 */
final class Audio449491$16
  implements HtmlFetchTask.ResultListener
{
  final Audio449267 activity;
  final AudioItem item;

  Audio449491$16(Audio449267 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    this.activity.showTrackInfoDialog(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // The URL is only kept for error codes -3 and -1
    if (errorCode != -3 && errorCode != -1)
      return;
    // Other error codes leave the earlier lastBadHtml unchanged.
    this.activity.lastBadHtml = response;
  }
}
