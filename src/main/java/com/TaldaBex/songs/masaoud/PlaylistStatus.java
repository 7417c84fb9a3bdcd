/*
 * Names each stage of the playlist manager's load, expand and save work, from running to finished,
 * failed or cancelled.
 */
package com.TaldaBex.songs.masaoud;

/**
 * Where the last playlist operation of {@link Audio521004_PlaylistManager} stands.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
