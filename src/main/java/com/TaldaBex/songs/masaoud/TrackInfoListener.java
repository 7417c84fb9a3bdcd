/*
 * Single-method callback through which a track's tags reach the caller.
 */
package com.TaldaBex.songs.masaoud;

/**
 * Gets a track's tags, or null when they could not be read.
 */
interface TrackInfoListener {

  void onTrackInfo(TrackInfo info);
}
