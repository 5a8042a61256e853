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
  public final void onError(String reason, int cause) {
    // Only causes -3 and -1 keep the stream's URL in lastBadHtml. Other errors are dropped.
    if(cause == -3 || cause == -1) {
      owner.lastBadHtml = reason;
    }
  }
}
