/*
 * Reads an app-private audio cache file on an IntentService worker, registers the map with
 * AudioCacheService, and reports the outcome as a local broadcast carrying the file name.
 */
package com.TaldaBex.songs.masaoud;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an app-private audio cache file into a new map and registers it under the file's name.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set on the main thread by onDestroy and read by the worker thread, hence volatile.
	 */
	private volatile boolean stopped = false;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");

		Intent broadcast = new Intent();
		// CANCELLED stays the action when the service was stopped before or during the read.
		broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.CANCELLED");

		if (!stopped) {
			try {
				AudioCacheMap cacheMap = AudioCacheMap.readFile(this, filename);

				// Checked again after the read, so a stopped service does not register the map it
				// read.
				if (!stopped) {
					AudioCacheService.registerCache(filename, cacheMap);
					broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.LOADED");
				}
			}
			catch (FileNotFoundException e) {
				broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			}
			catch (IOException e) {
				e.printStackTrace();
				broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.ERROR");
			}
		}

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FILENAME", filename);
		// MERGE_AND_DELETE is passed through unchanged, false when absent, for the broadcast's
		// receiver.
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
