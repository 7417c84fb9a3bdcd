/*
 * Resolves an AudioItem to something playable in a fixed order. A missing file gives error code
 * -3, a cached copy that exists on disk comes next, then the URL while connected, and otherwise
 * error code -1. The listener is called exactly once, before load returns.
 */
package com.TaldaBex.songs.masaoud;

import android.content.Context;

import java.io.File;

/**
 * Finds what the player opens for a track: the downloaded song when the app's cache holds it and
 * the file is there, else the song's URL while connected.
 */
final class TrackLoader {

  interface TrackLoadListener {

    void onTrackLoaded(TrackLoadResult result);

    void onTrackLoadError(String message, int code);
  }

  static void load(Context context, AudioItem item, TrackLoadListener listener) {
    // An empty file string counts the same as none.
    if (item.file == null || item.file.length() == 0) {
      listener.onTrackLoadError(context.getString(R.string.track_has_no_file), -3);
      return;
    }

    // Null when no map is registered for the app's cache file; the item is then streamed, or fails
    // when offline.
    AudioCacheMap cache = AudioCacheService.getRegisteredCache(Audio521004.AUDIO_CACHE_FILE);

    // A map entry alone is not enough: if its file was removed, the item falls through to the URL.
    if (cache != null && cache.isCached(item.file) && new File(cache.getPath(item.file)).exists()) {
      listener.onTrackLoaded(new TrackLoadResult(cache.getPath(item.file)));

    } else if (ConnectivityCheck.isConnected()) {
      listener.onTrackLoaded(new TrackLoadResult(item.file));

    } else {
      listener.onTrackLoadError(context.getString(R.string.not_connected), -1);
    }
  }
}
