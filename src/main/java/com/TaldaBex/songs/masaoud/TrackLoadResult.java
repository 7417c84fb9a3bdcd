/*
 * Immutable holder for the one string a track load yields, either a local file path or a URL.
 */
package com.TaldaBex.songs.masaoud;

/**
 * What the player opens for a track: the downloaded song's path, or the song's URL.
 */
public class TrackLoadResult {

  final String path;

  TrackLoadResult(String path) {
    this.path = path;
  }
}
