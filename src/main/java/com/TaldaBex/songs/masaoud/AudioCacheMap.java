/*
 * Keeps a cache item for each song URI in a map guarded by the object's own lock, and reads or
 * writes that map as a binary app-private file. Setters create an item on first use, while getters
 * answer unknown songs with empty values and store nothing. Status changes go to an optional
 * listener. merge pulls in another map's entries and deletes the files that the replaced entries
 * pointed at.
 */
package com.TaldaBex.songs.masaoud;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: the CacheItem of each song URI. Its methods lock the map, so the saver, loader
 * and updater services may read and write it from their worker threads.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	/**
	 * Stands for no cache. Nothing is attached to it.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final String DIRECTORY_NAME = "Masaoud Songs";
	// First int of a cache file; anything else is not one.
	private static final int FILE_FORMAT = 0x41434d31;

	/**
	 * Both listeners are read without the lock, each copied once into a local before use.
	 */
	DeleteListener deleteListener;
	AudioCacheApi.CacheStatusListener statusListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a map from an app-private file. Throws FileNotFoundException when there is none.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException {
		// The map it returns has no delete listener.
		AudioCacheMap cacheMap = new AudioCacheMap(null);

		// File layout, also written by writeFile: the format int, an item count, then for each
		// item the URI, path, present flag, status name and progress. A short file ends in
		// EOFException, and a status name that isn't a Status constant makes valueOf throw
		// IllegalArgumentException.
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			if (dis.readInt() != FILE_FORMAT) {
				throw new IOException("Not an audio cache file: " + filename);
			}

			int count = dis.readInt();

			for (int i = 0; i < count; i++) {
				String fromUri = dis.readUTF();
				CacheItem item = new CacheItem();
				item.path = dis.readUTF();
				item.present = dis.readBoolean();
				item.status = CacheItem.Status.valueOf(dis.readUTF());
				item.progress = dis.readInt();
				// A URI listed twice keeps its last item.
				cacheMap.items.put(fromUri, item);
			}
		}

		return cacheMap;
	}

	/**
	 * Writes the map to an app-private file.
	 */
	synchronized void writeFile(Context context, String filename) throws IOException {
		// MODE_PRIVATE replaces any earlier content; the field order must stay the one readFile
		// expects.
		try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			dos.writeInt(FILE_FORMAT);
			dos.writeInt(items.size());

			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				dos.writeUTF(entry.getKey());
				dos.writeUTF(item.path);
				dos.writeBoolean(item.present);
				dos.writeUTF(item.status.name());
				dos.writeInt(item.progress);
			}
		}
	}

	/**
	 * True when the song's file is recorded as present.
	 */
	synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null && item.present);
	}

	/**
	 * True when the song is known with a path.
	 */
	synchronized boolean isReady(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A song can be ready without being cached: its path may be set while present is still
		// false.
		return (item != null && item.path.length() > 0);
	}

	synchronized String getPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Unknown songs give an empty path.
		return (item != null) ? item.path : "";
	}

	synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The empty item is new on each call and not stored, so changes to it don't reach the map.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * Callers hold the lock; an unknown URI gets a new default item stored under it.
	 */
	private CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);

		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}

		return item;
	}

	synchronized void setPath(String fromUri, String path) {
		itemFor(fromUri).path = path;
	}

	synchronized void setPresent(String fromUri, boolean present) {
		itemFor(fromUri).present = present;
	}

	synchronized void setProgress(String fromUri, int progress) {
		itemFor(fromUri).progress = progress;
	}

	/**
	 * The status listener is told outside the lock.
	 */
	void setStatus(String fromUri, CacheItem.Status status) {
		synchronized (this) {
			itemFor(fromUri).status = status;
		}

		// Calling the listener outside the lock lets it call back into the map without holding it.
		AudioCacheApi.CacheStatusListener listener = statusListener;

		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	/**
	 * The shared music folder, named after the app, that songs are downloaded to.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY_NAME).getPath();
	}

	/**
	 * A path in the directory, named after the URI's last segment.
	 */
	String createPath(String fromUri) {
		// For a URI whose path ends in a/song.mp3, this gives song.mp3 inside the Masaoud Songs
		// folder of the music directory.
		return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getPath();
	}

	/**
	 * The other map's entries come in. Where this map held a song under another file that is still
	 * there, that file is deleted and the delete listener told.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> incoming;

		// The other map is copied under its own lock, then this map is locked once per entry, so
		// the two locks are never held together.
		synchronized (other) {
			// The copy holds the same CacheItem objects, which both maps then share.
			incoming = new HashMap<>(other.items);
		}

		for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
			CacheItem replaced;

			synchronized (this) {
				replaced = items.put(entry.getKey(), entry.getValue());
			}

			// For example, an entry at path A replaced by one at path B deletes A if that file
			// exists; an empty old path or the same path deletes nothing. The file work runs
			// outside the lock.
			if (replaced != null && replaced.path.length() > 0 && !replaced.path.equals(entry.getValue().path)) {
				File oldFile = new File(replaced.path);
				DeleteListener listener = deleteListener;

				if (oldFile.exists()) {
					boolean success = oldFile.delete();

					if (listener != null) {
						listener.onDeleteResult(entry.getKey(), replaced.path, success);
					}
				}
			}
		}
	}
}
