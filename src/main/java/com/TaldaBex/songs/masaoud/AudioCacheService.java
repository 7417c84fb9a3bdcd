/*
 * Keeps a map of cached audio files keyed by source URI and coordinates the separate services that
 * download, save, load and update it through local broadcasts. Requests come in through
 * onStartCommand or the AudioCacheApi methods, and downloadFile starts FileDownloader, enters the
 * foreground and counts active downloads. Receivers registered in onCreate update item status,
 * rebroadcast events under AudioCache actions, and leave the foreground when that count reaches
 * zero, saving first if the map changed. Saves and loads go through a static registry of maps by
 * file name, and pendingSaveFile and pendingLoadFile block a repeat request for the same file
 * until its result arrives.
 */
package com.TaldaBex.songs.masaoud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by handing each query and setter to the current cacheMap, and returns a
 * default value when that map is null after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	private static final String LOG_TAG = "AudioCacheService";
	private static final String PREFS_NAME = LOG_TAG;
	/**
	 * Prefixed to a cache file name to form the boolean preference key that markNotFound writes
	 * and wasNotFound reads.
	 */
	private static final String NOTFOUND_PREFIX = "notfound_";

	/**
	 * Set in onCreate; every outgoing broadcast and every receiver registration goes through it,
	 * so none of them work before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs handed to a downloader and not yet finished. The set goes back to null rather than
	 * staying empty once the last URI is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads started by downloadFile and not yet ended. The foreground notification
	 * stays up until it drops to zero, and each receiver clamps it at zero so extra result
	 * broadcasts can't push it negative.
	 */
	private int activeDownloads;
	/**
	 * Cache file name whose save is in flight. startSaver refuses a second save of the same name,
	 * and only a saver result for this name clears it.
	 */
	private String pendingSaveFile;
	/**
	 * Cache file name whose load is in flight; startLoading refuses a repeat of the same name
	 * until a loader result for it clears the field.
	 */
	private String pendingLoadFile;
	/**
	 * Optional outside listener; itemStatusListener forwards each status change to it after the
	 * STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCacheApi.CacheStatusListener statusListener;

	// Tracks changes to the cache
	private long lastChangeTime;
	/**
	 * Start time of the last save whose SAVED result came back for the pending file; it is copied
	 * from pendingSaveTime.
	 */
	private long lastSaveTime;
	/**
	 * Start time of the save now in flight, kept until SAVED moves it into lastSaveTime.
	 */
	private long pendingSaveTime;

	/**
	 * Name of the cache file the current cacheMap belongs to. It is empty until switchToFile sets
	 * it, and it is passed to FileDownloader so that results can be matched back to this cache.
	 */
	String currentFile = "";
	/**
	 * Cache file name to load after the pending save. Any saver result for the pending file
	 * (saved, cancelled or error) starts loading it and then clears it.
	 */
	private String queuedFile = "";

	/**
	 * Registry of cache maps by file name. Because the field is static it is shared by every
	 * instance of the service; registerCache creates it lazily, and the concurrent map allows
	 * access from more than one thread.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
	 * localized message names the path.
	 */
	private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String fromUri, String toPath, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(fromUri, toPath);
			}
			else {
				broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * The map this service serves now. The initializer leaves its status listener unset until
	 * onCreate attaches itemStatusListener, and onDestroy sets the field to null, which is why the
	 * API methods below check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

	/**
	 * Attached to each map this service adopts. Every status change stamps lastChangeTime, so
	 * hasChangedSinceSave stays true until a save that started later has completed. The change is
	 * then broadcast as STATUS_CHANGE and passed on to statusListener.
	 */
	private AudioCacheApi.CacheStatusListener itemStatusListener = new AudioCacheApi.CacheStatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			// Broadcast status change
			Intent broadcast = new Intent();
			broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.STATUS", status.name());
			broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FILE", filename);
			broadcastManager.sendBroadcast(broadcast);

			// Call status change listener
			AudioCacheApi.CacheStatusListener listener = AudioCacheService.this.statusListener;

			if (listener != null) {
				listener.onStatusChanged(filename, status);
			}
		}
	};

	/**
	 * Stores a map under a cache file name, or removes the name when cache is null. Null or empty
	 * names are ignored, and a second call with the same name replaces the earlier map.
	 */
	public static void registerCache(String file, AudioCacheMap cache) {
		if (file != null && file.length() > 0) {

			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}

			if (caches != null) {
				if (cache != null) {
					caches.put(file, cache);
				}
				else {
					caches.remove(file);
				}
			}
		}
	}

	/**
	 * Gives null for a null or empty name, for any name before the first registration, and for a
	 * name that isn't registered.
	 */
	public static AudioCacheMap getRegisteredCache(String file) {
		if (file != null && file.length() > 0 && caches != null) {
			return caches.get(file);
		}
		return null;
	}

	/**
	 * Persists a flag that a cache file was missing. apply updates the in-memory preferences at
	 * once and writes to disk in the background, so wasNotFound sees the flag right away in this
	 * process.
	 */
	private static void markNotFound(Context context, String file) {

		if (file != null && file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putBoolean(NOTFOUND_PREFIX + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag that markNotFound set, defaulting to false when it was never set. An empty
	 * name gives false. file must not be null, because its length is read first.
	 */
	static boolean wasNotFound(Context context, String file) {
		boolean notFound = false;

		if (file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			if (prefs != null) {
				notFound = prefs.getBoolean(NOTFOUND_PREFIX + file, false);
			}
		}

		return notFound;
	}

	private boolean hasChangedSinceSave() {
		// Both values are wall-clock times. A change at t=1000 followed by a save that started at
		// t=1200 reads as unchanged; a change at t=1300 reads as changed again.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFile only when a change came after the start of the last
	 * completed save. startSaver drops the request if currentFile is empty or a save of it is
	 * already pending.
	 */
	private void saveIfChanged() {

		if (hasChangedSinceSave()) {
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Starts AudioCacheSaver, allowing one save per file name at a time: a request for the file
	 * already in pendingSaveFile is dropped, so a change made during that save needs a later call.
	 * The map is registered under the file name first, because the intent carries only the name.
	 */
	private void startSaver(String file, AudioCacheMap cacheMap) {
		if (file != null && file.length() > 0 && cacheMap != null
				&& !file.equals(pendingSaveFile)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);

			// Register cache so that AudioCacheSaver can retrieve it
			registerCache(file, cacheMap);

			// Add file name
			saverIntent.putExtra("com.TaldaBex.songs.masaoud.extra.FILENAME", file);

			// Keep track of this file
			pendingSaveFile = file;
			// Stamped before the saver starts. A change made while the save runs is stamped later
			// than this value, so after SAVED copies it into lastSaveTime the map still counts as
			// changed.
			pendingSaveTime = System.currentTimeMillis();

			// Start service
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Callers pass a cache file name here, not a download URI; a null or empty name starts
	 * nothing.
	 */
	final void saveCache(String fromUri) {
		startSaver(fromUri, cacheMap);
	}

	final void broadcastCancelled(String file) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FILENAME", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures that aren't tied to a
	 * single item.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.ERROR");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Unlike broadcastError, this one names the item in FILE and adds a message.
	 */
	final void broadcastErrorFor(String file, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.ERROR");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.DELETED");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String file) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.LOADED");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FILENAME", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Makes newFile's map the current one. If no map is registered for it, a fresh empty map is
	 * registered and loading starts, so its items arrive later through the loader. If one is
	 * registered, it takes over this service's listeners and, when canReuseCache is true, the old
	 * map is merged into it first. In both cases currentFile is updated last.
	 */
	final void switchToFile(String newFile, boolean canReuseCache) {
		AudioCacheMap newCache = getRegisteredCache(newFile);

		if (newCache == null) {
			cacheMap = new AudioCacheMap(cacheMapListener);
			cacheMap.statusListener = itemStatusListener;
			registerCache(newFile, cacheMap);
			startLoading(newFile); // Load cache from file
		}
		else {
			// The adopted map gets this service's listeners so that its deletes and status changes
			// are broadcast from here.
			newCache.deleteListener = cacheMapListener;
			newCache.statusListener = itemStatusListener;

			if (canReuseCache) {

				//  Merge current cache with new cache
				if (cacheMap != null && newCache != cacheMap) {
					newCache.merge(cacheMap);
				}
			}

			// Use the specified cache
			cacheMap = newCache;
		}

		currentFile = newFile;
	}

	final boolean isPendingDownload(String fromUri) {
		return (pendingDownloads !=null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * A URI that is added twice keeps a single entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fromUri);
	}

	/**
	 * Built once and reused, so progress updates change only the text and the progress bar. The
	 * channel id matches the channel that onCreate creates.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Handles FileDownloader results. An event applies to this service's map when the download was
	 * started for currentFile (sameFile) or when its URI is ready in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing. For example, a download started while currentFile
			// was A and finishing after a switch to B gives false.
			boolean sameFile = (cacheFile != null && cacheFile.equals(currentFile));

			if ("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI");

				// A URI that belongs to neither the current file nor the current map is ignored.
				if (fromUri != null && fromUri.length() > 0
						&& (sameFile || cacheMap.isReady(fromUri))) {
					String toPath = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH");

					// Set file status
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

					// Add to pending downloads
					addPendingDownload(fromUri);

					// Broadcast downloading
					Intent broadcast = new Intent();
					broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			// Both of the blocks below can run for a single event: the first updates this map if
			// the event belongs to it, and the second forwards the result to AudioCacheUpdater
			// when the download was started for another cache file.
			if ("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {

					if (sameFile || cacheMap.isReady(fromUri)) {
						String toPath = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH");

						// Update file
						cacheMap.setPresent(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY", false);

						// Perform autoplay if requested
						if (autoplay) {
							// The caller's PendingIntent fires once the file is in place; a
							// cancelled one is dropped silently.
							PendingIntent playIntent = intent.getParcelableExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY_INTENT");

							if (playIntent != null) {
								try {
									playIntent.send();
								}
								catch (PendingIntent.CanceledException ce) {
									// Ignored
								}
							}
						}

						// Read before the URI is removed below, because after the removal
						// isPendingDownload would give false.
						boolean wasPending = sameFile || isPendingDownload(fromUri);

						// Remove from pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							// The set goes back to null when it is empty, which keeps the null
							// checks elsewhere meaningful.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast downloaded
						broadcastDownloaded(fromUri, toPath);

						// Count down active downloads
						if (wasPending) {
							// Example: with 2 downloads running, the first result leaves 1 and the
							// notification stays; the second brings the count to 0, saves if the
							// map changed and removes the notification.
							activeDownloads--;

							if (activeDownloads <= 0) {
								// Leave the foreground
								activeDownloads = 0;
								// The status changes made by the finished downloads are written
								// out once, when the last download ends.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Add to cache from a different cache using the filename extra
					if (!sameFile) {
						String toPath = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH");

						if (cacheFile != null && cacheFile.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {

							// Add item to the specified cache
							Intent addIntent = new Intent("com.TaldaBex.songs.masaoud.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);

							// Add extras from intent
							if (intent != null) {
								// Copying all extras passes AUTOPLAY and AUTOPLAY_INTENT along;
								// the puts that follow override any keys with the same names.
								addIntent.putExtras(intent.getExtras());
							}

							// Set filename, fromUri, and toPath
							addIntent.putExtra("com.TaldaBex.songs.masaoud.extra.AUDIO_CACHE_FILENAME", cacheFile);
							addIntent.putExtra("com.TaldaBex.songs.masaoud.extra.KEY", fromUri);
							addIntent.putExtra("com.TaldaBex.songs.masaoud.extra.PATH", toPath);

							// Start service
							ContextCompat.startForegroundService(AudioCacheService.this, addIntent);
						}
					}
				}
			}

			// Shows the download's progress in the shared notification, labelled with the last
			// segment of the target path.
			if ("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& (sameFile || cacheMap.isReady(fromUri))) {
					long complete = intent.getLongExtra("com.TaldaBex.songs.masaoud.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.TaldaBex.songs.masaoud.extra.TOTAL_BYTES", 0);
					String filename = "";
					String toPath = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH");

					if (toPath != null) {
						filename = toPath;
						// Example: "/data/cache/a.mp3" gives "a.mp3"; "x\b.mp3" has no forward
						// slash, so the backslash is used; a path with neither separator is shown
						// whole.
						int slash = toPath.lastIndexOf('/');

						if (slash < 0) {
							slash = toPath.lastIndexOf('\\');
						}

						if (slash >= 0) {
							filename = toPath.substring(slash + 1 );
						}
					}

					// Update notification
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)total, (int)complete, false)
							.build();
					// Uses the same id as startForeground, so this updates the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// Unlike DOWNLOADED, cancellations and errors are not forwarded to another cache; they
			// only change this map and the download count.
			if ("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& (sameFile || cacheMap.isReady(fromUri))) {
					// Set file status
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					boolean wasPending = (sameFile || isPendingDownload(fromUri));

					// Remove from pending downloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Count down active downloads
					if (wasPending) {
						activeDownloads--;

						if (activeDownloads <= 0) {
							// Leave the foreground
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& (sameFile || cacheMap.isReady(fromUri))) {
					// Set file status
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

					// Broadcast error
					String errorMessage = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.ERROR_MESSAGE");

					// When the downloader supplies a message, the ERROR broadcast carries it
					// without a FILE extra; without a message, broadcastError sends an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.ERROR");
						broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.ERROR_MESSAGE", errorMessage);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						broadcastError();
					}

					boolean wasPending = (sameFile || isPendingDownload(fromUri));

					// Remove from pending downloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Count down active downloads
					if (wasPending) {
						activeDownloads--;

						if (activeDownloads <= 0) {
							// Leave the foreground
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each saver result counts only for the file in pendingSaveFile. SAVED, CANCELLED and ERROR
	 * all clear that field so the next save can start, and each then starts the queued load, if
	 * there is one. Only SAVED updates lastSaveTime, so after a failed or cancelled save the map
	 * still reads as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.TaldaBex.songs.masaoud.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");

				// Only the result for the file this service is waiting on updates lastSaveTime.
				// Results for other files are ignored. lastSaveTime is the time the save started,
				// so a change made while it was in flight still reads as unsaved.
				if (filename != null && filename.equals(pendingSaveFile) ) {
					lastSaveTime = pendingSaveTime;

					// Broadcast event
					Intent broadcast = new Intent();
					broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.SAVED");
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);

					// Reset pending save
					pendingSaveFile = "";

					// Load file from queue
					if (queuedFile != null && queuedFile.length() > 0) {
						// startLoading clears queuedFile itself when the names match; the next
						// line clears it in every case, including when a load of that file was
						// already pending and startLoading did nothing.
						startLoading(queuedFile);
						queuedFile = "";
					}
				}

				return;
			}

			if ("com.TaldaBex.songs.masaoud.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");

				if (filename != null && filename.equals(pendingSaveFile)) {
					// Broadcast cancellation
					broadcastCancelled(filename);

					// Reset pending save
					pendingSaveFile = "";

					// Load file from queue
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}

				return;
			}

			if ("com.TaldaBex.songs.masaoud.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");

				if (filename != null && filename.equals(pendingSaveFile)) {
					// Broadcast error
					broadcastError();

					// Reset pending save
					pendingSaveFile = "";

					// Load file from queue
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}

				return;
			}
		}
	}

	/**
	 * Starts AudioCacheLoader unless a load of the same name is pending; a null or empty name does
	 * nothing. Unlike the saver, the loader is started with startService.
	 */
	final void startLoading(String file) {

		if (file != null && file.length() > 0 &&
				!file.equals(pendingLoadFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.TaldaBex.songs.masaoud.extra.FILENAME", file);

			// Keep track of this file
			pendingLoadFile = file;

			// Start service
			startService(loaderIntent);

			// Remove queued file if needed
			if (file.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	/**
	 * LOADED comes in two kinds. With MERGE_AND_DELETE, the loaded file is a source that is folded
	 * into the current map and then discarded. Without it, the loaded map becomes current only if
	 * its file is still currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename  = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");
				boolean source = intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.MERGE_AND_DELETE", false);

				if (source) {
					boolean shouldReschedule = false;

					if (filename != null && filename.length() > 0) {

						// The current file can't be used as its own merge source.
						if (!filename.equals(currentFile)) {
							AudioCacheMap newCache = getRegisteredCache(filename);

							if (newCache != null) {
								newCache.deleteListener = cacheMapListener;
								newCache.statusListener = itemStatusListener;

								//  Merge current cache with new cache
								if (newCache != cacheMap && cacheMap != null) {
									// The loaded map takes in the current map's items and then
									// replaces it as cacheMap. It is re-registered under
									// currentFile below, so the merged content carries on under
									// the current name.
									newCache.merge(cacheMap);
								}

								// Use the specified cache
								cacheMap = newCache;

								// Ensure last cache is registered
								registerCache(currentFile, cacheMap);

								// Delete opposite file asynchronously
								File oppositeFile = getFileStreamPath(filename);
								// The source file is resolved in the app's private files
								// directory, the same place getFileStreamPath uses for other
								// stream files.
								final String oppositePath = oppositeFile.getAbsolutePath();

								if (oppositeFile.exists()) {
									FileDeleteTask.FileDeleteCallback callback =
											new FileDeleteTask.FileDeleteCallback() {
												@Override
												public final void onComplete(boolean success) {
													// Success or failure is not important
												}
											};
									FileDeleteTask task = new FileDeleteTask(callback);

									task.execute(new String[] { oppositePath });
								}

								// Mark file as not found
								markNotFound(AudioCacheService.this, filename);

								// Remove from registered caches
								if (caches != null) {
									// Removed so that only currentFile refers to the merged map in
									// the registry.
									caches.remove(filename);
								}

								// Merge done
								shouldReschedule = true;
							}
						}
					}

					if (shouldReschedule) {
						// A merge counts as a change, so the next saveIfChanged writes the merged
						// map under currentFile.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				// Use this cache
				else if (filename != null && filename.length() > 0 && filename.equals(currentFile) ) {
					// Passing true merges the map this service held until now into the loaded one
					// when the two differ.
					switchToFile(filename, true);

					// Remove file from queue
					if (filename.equals(queuedFile)) {
						queuedFile = "";
					}

					// Stamping a change here means the next saveIfChanged writes the loaded map
					// out again.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);

					pendingLoadFile = "";
				}
				else if (filename != null && filename.equals(pendingLoadFile)) {
					// A file other than the current one stays registered for a later switch.
					pendingLoadFile = "";
				}

				return;
			}

			if ("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");

				if (filename != null && filename.equals(pendingLoadFile)) {
					// Broadcast cancellation
					broadcastCancelled(filename);

					// Reset pending load
					pendingLoadFile = "";
				}

				return;
			}

			// A missing merge source is only remembered through markNotFound, while a missing
			// ordinary load is reported as an error.
			if ("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");
				boolean source = intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.MERGE_AND_DELETE", false);

				if (source) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(pendingLoadFile)) {
					// Broadcast error
					broadcastError();

					// Reset pending load
					pendingLoadFile = "";
				}

				return;
			}

			if ("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");

				boolean source = intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.MERGE_AND_DELETE", false);

				// Loader errors for merge sources are ignored; only a failed ordinary load of the
				// pending file is reported.
				if (!source && filename != null && filename.equals(pendingLoadFile)) {
					// Broadcast error
					broadcastError();

					// Reset pending load
					pendingLoadFile = "";
				}
			}
		}
	}

	/**
	 * Handles results for downloads that were handed to AudioCacheUpdater. A key still in
	 * pendingDownloads counts down activeDownloads, just as a FileDownloader result does; any
	 * other key only leads to a DOWNLOADED broadcast on success.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.TaldaBex.songs.masaoud.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.KEY");

				if (key != null && key.length() > 0) {
					// PATH holds the downloaded file's path and is rebroadcast as TO_PATH.
					String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY", false);

					// Perform autoplay if requested
					if (autoplay) {
						PendingIntent playIntent = intent.getParcelableExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY_INTENT");

						if (playIntent != null) {
							try {
								playIntent.send();
							}
							catch (PendingIntent.CanceledException ce) {
								// Ignored
							}
						}
					}

					// Is this a pending download for the current cache?
					if (isPendingDownload(key)) {

						// Remove from pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast downloaded
						broadcastDownloaded(key, filename);

						// Count down active downloads
						activeDownloads--;

						if (activeDownloads <= 0) {
							// Leave the foreground
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						// Broadcast downloaded
						broadcastDownloaded(key, filename);
					}
				}

				return;
			}

			if ("com.TaldaBex.songs.masaoud.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.KEY");

				if (key != null && key.length() > 0) {

					// Is this a pending download for the current cache?
					if (isPendingDownload(key)) {

						// Remove from pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Count down active downloads
						activeDownloads--;

						if (activeDownloads <= 0) {
							// Leave the foreground
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				return;
			}

			if ("com.TaldaBex.songs.masaoud.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.KEY");

				if (key != null && key.length() > 0) {

					// Is this a pending download for the current cache?
					if (isPendingDownload(key)) {

						// Remove from pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Count down active downloads
						activeDownloads--;

						if (activeDownloads <= 0) {
							// Leave the foreground
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets up the notification channel, gives the map its status listener and registers four
	 * receivers. Each registration is guarded by a null field, so the same instance never
	 * registers a receiver twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Create a notification manager
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from Android 8 on; low importance keeps the download
		// notification from making a sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);

			notificationManager.createNotificationChannel(mChannel);
		}

		// The status listener below is then attached to a map owned by this service, not to the
		// shared EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheMapListener);
		}

		cacheMap.statusListener = itemStatusListener;

		// Start filtering for download broadcasts on this service
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null){
				broadcastManager.registerReceiver(downloaderReceiver,filter);
			}
		}

		// Start filtering for save broadcasts on this service
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TaldaBex.songs.masaoud.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.TaldaBex.songs.masaoud.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.TaldaBex.songs.masaoud.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null){
				broadcastManager.registerReceiver(saverReceiver,filter);
				// Starts with no save marked as pending, so the first save after creation isn't
				// blocked.
				pendingSaveFile = "";
			}
		}



		// Start filtering for load broadcasts on this service
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.TaldaBex.songs.masaoud.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null){
				broadcastManager.registerReceiver(loaderReceiver,filter);
				pendingLoadFile = "";
			}
		}

		// Start filtering for updater broadcasts on this service
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TaldaBex.songs.masaoud.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.TaldaBex.songs.masaoud.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.TaldaBex.songs.masaoud.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null){
				broadcastManager.registerReceiver(updaterReceiver,filter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so this instance never handles its SAVED
	 * result. Resetting pendingSaveFile first also lets that save start even if an earlier one is
	 * still in flight.
	 */
	@Override
	public void onDestroy() {
		// Stop filtering for download broadcasts
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Stop filtering for save broadcasts
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}


		// Stop filtering for load broadcasts
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}

		// Stop filtering for updater broadcasts
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save cache to disk
		saveIfChanged();

		// The map may stay in the static registry after this service is gone, so its listeners are
		// detached to stop it from calling back into this instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent's action and always returns START_NOT_STICKY, so the system doesn't
	 * recreate the service after killing it unless new start intents are waiting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Requires a non-null intent that has an action.
		final String action = intent.getAction();

		if (action.equals("com.TaldaBex.songs.masaoud.AudioCache.action.START")) {
			// Nothing to do
		}
		else if (action.equals("com.TaldaBex.songs.masaoud.AudioCache.action.SAVE_CACHE")) {

			boolean onlyIfChanged = false;
			String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");
			boolean fileNotSpecified = (filename == null || filename.length() == 0);

			// Use current file if file was not specified
			if (fileNotSpecified && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			onlyIfChanged = intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED, the save is skipped unless a change came after the last
			// completed save started; without it, a save is requested anyway, though startSaver
			// still drops a repeat for a file that is already pending.
			if (!onlyIfChanged ||  hasChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.TaldaBex.songs.masaoud.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FILENAME");
			boolean fileNotSpecified = (filename == null || filename.length() == 0);

			// Use current file if file was not specified
			if (fileNotSpecified && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			// When no file was given and currentFile is empty, startLoading receives a null or
			// empty name and does nothing.
			startLoading(filename);
		}
		else if (action.equals("com.TaldaBex.songs.masaoud.AudioCache.action.SET_ITEM")) {
			// Not handled
		}
		else if (action.equals("com.TaldaBex.songs.masaoud.AudioCache.action.DOWNLOAD")) {

			// Get specified file
			String fromUri = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY_INTENT");

			downloadFile(fromUri, overwrite, autoplay, playIntent);
		}
		else if (action.equals("com.TaldaBex.songs.masaoud.AudioCache.action.DELETE")) {
			// Get specified file
			String fromUri = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands this instance to clients through ServiceBinder, so they can call the
		// AudioCacheApi methods on it directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public final boolean isItemCached(String fromUri) {

		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}

		return false;
	}

	@Override
	public final boolean isItemReady(String fromUri) {

		if (cacheMap != null) {
			return cacheMap.isReady(fromUri);
		}

		return false;
	}

	@Override
	public final String getItemPath(String fromUri) {

		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}

		return "";
	}

	@Override
	public final CacheItem getCacheItem(String fromUri) {

		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}

		return CacheItem.empty();
	}

	@Override
	public final void setItemStatus(String fromUri, CacheItem.Status newStatus) {

		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, newStatus);
		}
	}

	@Override
	public final void setItemProgress(String fromUri, int progress) {

		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setItemPinned(String fromUri, boolean newPinned) {

		if (cacheMap != null) {
			// Pinning is stored through setPresent, the same flag that downloads and deletes
			// change.
			cacheMap.setPresent(fromUri, newPinned);
		}
	}

	@Override
	public final boolean queueDownload(String fromUri) {
		// Same as downloadFile with no overwrite, no autoplay and no PendingIntent.
		return downloadFile(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or a
	 * download was started. Returns false for a null or empty URI, a null map, or no connection. A
	 * pending URI returns before any other check, even when overwrite is set.
	 */
	public final boolean downloadFile(final String fromUri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {

		if (isPendingDownload(fromUri)) {
			// Already being downloaded
			return true;
		}

		// Download requested file to cache
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

			// Check for existing item in cache
			if (!overwrite && cacheMap.isCached(fromUri)) {
				// Verify that the file exists
				final String toPath = cacheMap.getPath(fromUri);
				File mp3 = new File(toPath);

				if (mp3.exists()) {
					// Update cache map with present file
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);

					// Broadcast already in cache
					Intent broadcast = new Intent();
					broadcast.setAction("com.TaldaBex.songs.masaoud.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcast);

					return true;
				}
			}

			// Without a connection nothing is queued, no status changes and false is returned.
			if (ConnectivityCheck.isConnected()) {
				// Start notification
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();

				// Count up active downloads and start this service in the foreground so it can
				// build a notification and stay alive
				activeDownloads++;
				// The service enters the foreground only for a download that is sent. It leaves the
				// foreground when a DOWNLOADED, CANCELLED or ERROR broadcast brings activeDownloads
				// down to zero in one of the receivers.
				startForeground(R.id.audio_download_notification, notification);

				// Update cache map
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

				// Make sure directories exist
				File cacheDir = new File(cacheMap.getDirectory());
				// mkdirs returns false when the directory already exists, so its result isn't
				// checked.
				cacheDir.mkdirs();

				// Get a file name for the specified URL
				final String toPath = cacheMap.createPath(fromUri);

				// Register the file as pending
				cacheMap.setPath(fromUri, toPath);

				// Create an intent for the download service
				Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);

				// Add file name and web address
				fileDownloaderIntent.putExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI", fromUri);
				fileDownloaderIntent.putExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH", cacheMap.getPath(fromUri));

				// Set accepted mime type
				fileDownloaderIntent.putExtra("com.TaldaBex.songs.masaoud.extra.ACCEPT_HEADER", "audio/*");

				// Autoplay feature
				fileDownloaderIntent.putExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY", autoplay);
				// Results can be matched to this cache through this extra even after currentFile
				// changes, as sameFile does in FileDownloaderReceiver.
				fileDownloaderIntent.putExtra("com.TaldaBex.songs.masaoud.extra.AUDIO_CACHE_FILENAME", currentFile);
				fileDownloaderIntent.putExtra("com.TaldaBex.songs.masaoud.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					fileDownloaderIntent.putExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// Do not overwite existing files
				fileDownloaderIntent.putExtra("com.TaldaBex.songs.masaoud.extra.OVERWRITE", false);

				// Blacklist text/html as a mime type
				ArrayList<String> mimeTypeBlacklist = new ArrayList<>();
				// Responses with this type are refused, in addition to ACCEPT_HEADER asking for
				// audio.
				mimeTypeBlacklist.add("text/html");

				fileDownloaderIntent.putStringArrayListExtra("com.TaldaBex.songs.masaoud.extra.UNACCEPTABLE_MIME_TYPES",
						mimeTypeBlacklist);

				// Start the service
				startService(fileDownloaderIntent);

				// Add to pending downloads
				addPendingDownload(fromUri);
				return true;
			}
		}

		return false;
	}

	@Override
	public final boolean deleteCachedFile(final String fromUri) {
		// Acts only on a cached item when a connection is present. Returns true once an item with
		// a non-empty path has been handled, whether its file is being deleted in the background
		// or was already missing, and false in every other case.
		if (cacheMap != null &&
				fromUri != null && fromUri.length() > 0 &&
				ConnectivityCheck.isConnected() &&
				cacheMap.isCached(fromUri)) {
			// Get the current path
			final String path = cacheMap.getPath(fromUri);

			if (path != null && path.length() > 0) {
				// Verify that the file exists
				File mp3 = new File(path);
				if (mp3.exists()) {
					// Create the callback
					final AudioCacheMap map = cacheMap;
					FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onComplete(boolean success) {
							// This runs when the background task completes, maybe after onDestroy
							// cleared cacheMap, so it records the deletion in the map it started from.
							if (success) {
								map.setPresent(fromUri, false);
								map.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, path);
							}
							else {
								broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					};

					FileDeleteTask task = new FileDeleteTask(callback);
					task.execute(new String[] { path });
				}
				else {
					// Mark file as not present
					cacheMap.setPresent(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				}

				return true;
			}
		}

		return false;
	}
}
