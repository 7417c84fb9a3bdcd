package com.TaldaBex.songs.masaoud;

final class Audio521004$16 implements TrackLoader.TrackLoadListener {

  final Audio521004 outer;
  final AudioItem item;
  
  Audio521004$16(Audio521004 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackLoaded(TrackLoadResult result) {
    Audio521004.access$3300(this.outer, this.item, result);
  }
  
  @Override
  public final void onTrackLoadError(String message, int code) {
    // Only codes -3 and -1 keep the message. Other error codes are dropped here.
    if (code != -3 && code != -1) {
      return;
    }
    
    this.outer.trackErrorMessage = message;
  }
}
