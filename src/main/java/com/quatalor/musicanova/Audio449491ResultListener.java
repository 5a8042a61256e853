/*
 * Routes the outcome of an HTML fetch back to the activity. A result opens the track info dialog
 * for the item captured here, while an error can at most update lastBadHtml.
 */
package com.quatalor.musicanova;

/**
 * Fetch listener bound to one activity and one audio item.
 */
final class Audio449491ResultListener
  implements HtmlFetchTask.ResultListener
{
  final Audio449267 activity;
  final AudioItem item;

  Audio449491ResultListener(Audio449267 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    // The ShoutcastInfo is passed on as received, paired with the stored item.
    this.activity.showTrackInfoDialog(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // The URL is only kept for codes FAILED_PARSE and FAILED_HTTP
    if (errorCode != HtmlFetchTask.FAILED_PARSE && errorCode != HtmlFetchTask.FAILED_HTTP)
      return;
    // Other error codes leave the earlier lastBadHtml unchanged.
    this.activity.lastBadHtml = url;
  }
}
