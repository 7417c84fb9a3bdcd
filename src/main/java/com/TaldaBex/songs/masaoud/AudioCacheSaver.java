/*
 * On a worker thread, writes the map that AudioCacheService has registered under a file name to
 * that app-private file. It reports SAVED, ERROR or CANCELLED as a local broadcast carrying the
 * file name.
 */
package com.TaldaBex.songs.masaoud;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered for a file to that app-private file. AudioCacheService
 * starts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean stopped = false;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs on every create, using the shared cache notification id and the audio_cache
		// channel.
		startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getRegisteredCache(filename);

		Intent broadcast = new Intent();
		// ERROR is the default, so both a missing registered map and a failed write report it.
		broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheSaver.broadcast.ERROR");

		// A service already stopped writes nothing and reports CANCELLED.
		if (stopped) {
			broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheSaver.broadcast.CANCELLED");
		}
		else if (cacheMap != null) {
			try {
				cacheMap.writeFile(this, filename);
				broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheSaver.broadcast.SAVED");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
