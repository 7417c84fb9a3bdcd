/*
 * The audio cache's record of one song: file path, whether the file is present, download status
 * and progress.
 */
package com.TaldaBex.songs.masaoud;

/**
 * What the audio cache knows of one song: the path of its file, whether the file is there, and how
 * its download stands.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * An empty path means no path yet, which isReady reads as not ready; a new item is READY, not
	 * present, with progress 0.
	 */
	String path = "";
	boolean present;
	Status status = Status.READY;
	int progress;

	/**
	 * An item for a song that the cache does not know.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
