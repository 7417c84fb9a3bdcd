/*
 * A playlist track: the song's URL plus the title, description and track type that are shown for
 * it.
 */
package com.TaldaBex.songs.masaoud;

/**
 * One track of a playlist: the song's URL and what the list and the track info show of it.
 */
public class AudioItem {

  /**
   * The URL is the key that playback and the audio cache use.
   */
  final String file;
  final String title;
  final String description;
  final String trackType;

  AudioItem(String file, String title, String description, String trackType) {
    this.file = file;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
}
