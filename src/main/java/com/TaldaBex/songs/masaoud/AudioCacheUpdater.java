/*
 * On a worker thread, marks a song as downloaded in a named cache file. It takes the map
 * AudioCacheService has registered under that name, else reads the file, else starts an empty map.
 * It then sets the song's path, present flag and status and writes the map back. The outcome goes
 * out as a local broadcast with the song key; on success the broadcast also carries the path and
 * the autoplay extras the intent held.
 */
package com.TaldaBex.songs.masaoud;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService uses now.
 * AudioCacheService starts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean stopped = false;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();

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
		// Intents with any other action are dropped without a broadcast.
		if (!"com.TaldaBex.songs.masaoud.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}

		String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.KEY");
		String path = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.PATH");

		Intent broadcast = new Intent();
		// The action stays CANCELLED when the service was already stopped.
		broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheUpdater.broadcast.CANCELLED");

		if (!stopped) {
			// The registered map, else the one in its file, else a new one
			AudioCacheMap cacheMap = AudioCacheService.getRegisteredCache(filename);

			try {
				// A missing file is not an error: once written, the new map holds only this song.
				if (cacheMap == null) {
					try {
						cacheMap = AudioCacheMap.readFile(this, filename);
					}
					catch (FileNotFoundException e) {
						cacheMap = new AudioCacheMap(null);
					}
				}

				cacheMap.setPath(key, path);
				cacheMap.setPresent(key, true);
				// Status is set last, so a status listener on a registered map sees the path and
				// present flag already set.
				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
				cacheMap.writeFile(this, filename);

				broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheUpdater.broadcast.SAVED");
				broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.PATH", path);
				broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY",
						intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY", false));
				PendingIntent playIntent = intent.getParcelableExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY_INTENT");
				broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY_INTENT", playIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				// A failed read or write reports ERROR without the path or autoplay extras.
				broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCacheUpdater.broadcast.ERROR");
			}
		}

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
