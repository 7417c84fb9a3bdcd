/*
 * Plain holder of three tag strings, any of which may be null.
 */
package com.TaldaBex.songs.masaoud;

/**
 * Tags read from a downloaded song.
 */
public class TrackInfo {

  String artist;
  String album;
  String genre;
}
