/*
 * Declares what a bound client can ask of the audio cache, each call keyed by a song's URI, plus a
 * listener for status changes.
 */
package com.TaldaBex.songs.masaoud;

/**
 * What a bound client may ask of the audio cache. Songs are keyed by their URI.
 */
public interface AudioCacheApi {
	/**
	 * Receives the song key and its new status.
	 */
	interface CacheStatusListener {
		void onStatusChanged(String filename, CacheItem.Status status);
	}

	boolean isItemCached(String fromUri);

	boolean isItemReady(String fromUri);

	String getItemPath(String fromUri);

	CacheItem getCacheItem(String fromUri);

	void setItemStatus(String fromUri, CacheItem.Status newStatus);

	void setItemProgress(String fromUri, int progress);

	void setItemPinned(String fromUri, boolean newPinned);

	boolean queueDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);
}
