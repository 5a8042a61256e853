package com.quatalor.musicanova;

final class TrackInfoLoadCallback implements HtmlFetchTask.ResultListener {
  final AudioItem item;
  final Audio449487 owner;
  
  TrackInfoLoadCallback(Audio449487 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onResult(ShoutcastInfo trackInfo) {
    owner.showTrackInfo(item, trackInfo);
  }
  @Override
  public final void onError(String url, int code) {
    // Only FAILED_PARSE and FAILED_HTTP keep the stream's URL in lastBadHtml. Other errors are
    // dropped.
    if(code == HtmlFetchTask.FAILED_PARSE || code == HtmlFetchTask.FAILED_HTTP) {
      owner.lastBadHtml = url;
    }
  }
}
