/*
 * Binds an HTML fetch to one activity and one item. A result opens the track info dialog for that
 * item, and an error may record the failing URL.
 */
package com.quatalor.musicanova;

final class Audio449267ResultListener
  implements HtmlFetchTask.ResultListener
{
  final Audio449267 activity;
  final AudioItem item;

  Audio449267ResultListener(Audio449267 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    // Hands the Shoutcast info for the captured item back to the enclosing activity.
    activity.showTrackInfoDialog(item, shoutcastInfo);
  }

  /**
   * Each recorded error overwrites lastBadHtml, so it holds only the latest failing URL.
   */
  @Override
  public final void onError(String url, int code)
  {
    // Only codes FAILED_PARSE and FAILED_HTTP record the URL; all other codes are ignored.
    if ((code == HtmlFetchTask.FAILED_PARSE) || (code == HtmlFetchTask.FAILED_HTTP))
      activity.lastBadHtml = url;
  }
}
