/*
 * Handles queued download intents one at a time on the IntentService worker thread. A request is
 * answered CANCELLED if the service is stopping. An existing target is kept unless OVERWRITE is
 * set. Otherwise the URL is fetched, and a non-200 status or a listed MIME type is refused. The
 * body is streamed into a .part sibling and then renamed into place. Every outcome is sent as a
 * local broadcast carrying the request's URI, path and cache file name, and ends in DOWNLOADED,
 * ERROR or CANCELLED. onDestroy on the main thread sets the stopped flag, and the worker checks it
 * between buffers.
 */
package com.TaldaBex.songs.masaoud;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a file over HTTP, one request at a time, and broadcasts how it goes. The file is
 * written beside its path first, so a failed download leaves no file.
 */
public class FileDownloader extends IntentService {
	/**
	 * Written by onDestroy on the main thread and read by the worker thread inside the copy loop;
	 * volatile makes the change visible there without a lock.
	 */
	private volatile boolean stopped = false;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	/**
	 * Copies the three identifying extras from the request so a receiver can match any broadcast
	 * to its download. Every category on an intent must appear in a receiver's filter, so
	 * listeners have to list the default category, as AppHost.listen does.
	 */
	private Intent createBroadcast(String action, Intent request) {
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI", request.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI"));
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH", request.getStringExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH"));
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.TaldaBex.songs.masaoud.extra.AUDIO_CACHE_FILENAME"));
		return broadcast;
	}

	private void broadcastError(Intent request, String message) {
		Intent broadcast = createBroadcast("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.ERROR", request);
		broadcast.putExtra("com.TaldaBex.songs.masaoud.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		String fromUri = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.FROM_URI");
		File toFile = new File(intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.TO_PATH"));
		// The body goes into this sibling first and only a finished copy is renamed onto toFile,
		// so toFile never holds half a song.
		File partFile = new File(toFile.getPath() + ".part");
		boolean overwrite = intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.OVERWRITE", false);

		// A request still queued when the service was destroyed is answered CANCELLED without
		// touching the network.
		if (stopped) {
			broadcastManager.sendBroadcast(createBroadcast("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.CANCELLED", intent));
			return;
		}

		// An existing file is kept, and reported as downloaded without a request
		if (overwrite || !toFile.exists()) {
			broadcastManager.sendBroadcast(createBroadcast("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.DOWNLOADING", intent));

			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				String accept = intent.getStringExtra("com.TaldaBex.songs.masaoud.extra.ACCEPT_HEADER");

				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}

				// getResponseCode sends the request; a connection failure throws IOException and
				// ends in the catch below.
				int code = connection.getResponseCode();

				if (code != HttpURLConnection.HTTP_OK) {
					broadcastError(intent, getString(R.string.download_http_error, code, connection.getResponseMessage()));
					return;
				}

				String contentType = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.TaldaBex.songs.masaoud.extra.UNACCEPTABLE_MIME_TYPES");

				// Only the media type before any parameters is compared, lower-cased: "text/html;
				// charset=utf-8" becomes "text/html". A missing Content-Type header or a missing
				// list lets the body through.
				if (contentType != null && unacceptable != null
						&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
					broadcastError(intent, getString(R.string.download_unacceptable_type, contentType));
					return;
				}

				// -1 when the server sends no length; it is passed on unchanged in each PROGRESS
				// broadcast.
				long total = connection.getContentLengthLong();
				long complete = 0;
				// getParentFile is null for a bare file name, so TO_PATH must include a directory.
				toFile.getParentFile().mkdirs();

				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
					byte[] buffer = new byte[65536];
					int count;

					// One PROGRESS broadcast goes out per read. A 100000-byte body with this 64
					// KiB buffer gives at least two, for example 65536 and then 100000 bytes
					// complete. The loop ends at end of stream or as soon as stopped is seen.
					while (!stopped && (count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
						complete += count;

						Intent progress = createBroadcast("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.PROGRESS", intent);
						progress.putExtra("com.TaldaBex.songs.masaoud.extra.PROGRESS_BYTES", complete);
						progress.putExtra("com.TaldaBex.songs.masaoud.extra.TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progress);
					}
				}

				// The streams are already closed here, so the partial file can be deleted before
				// CANCELLED is reported.
				if (stopped) {
					partFile.delete();
					broadcastManager.sendBroadcast(createBroadcast("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.CANCELLED", intent));
					return;
				}

				// A failed rename becomes an IOException, so it gets the same cleanup and ERROR
				// broadcast as a network or disk failure.
				if (!partFile.renameTo(toFile)) {
					throw new IOException(toFile.getPath());
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				// Removes whatever part of the body was written; if the .part file was never
				// created, delete just returns false.
				partFile.delete();
				broadcastError(intent, getString(R.string.download_failed, e.toString()));
				return;
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		// Reached both after a fresh download and when an existing file was kept; AUTOPLAY and its
		// PendingIntent are passed through for the receiver to act on.
		Intent downloaded = createBroadcast("com.TaldaBex.songs.masaoud.FileDownloader.broadcast.DOWNLOADED", intent);
		PendingIntent playIntent = intent.getParcelableExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY_INTENT");
		downloaded.putExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY", intent.getBooleanExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY", false));
		downloaded.putExtra("com.TaldaBex.songs.masaoud.extra.AUTOPLAY_INTENT", playIntent);
		broadcastManager.sendBroadcast(downloaded);
	}
}
