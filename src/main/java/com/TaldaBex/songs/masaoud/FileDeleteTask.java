/*
 * Tries to delete every given path on a background thread and combines the outcomes with AND, so
 * one path that fails or is already gone makes the whole result false; the callback then gets that
 * result on the main thread.
 */
package com.TaldaBex.songs.masaoud;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;

		for (String path : paths) {
			// The &= keeps the loop going after a failure, so every path is still tried; delete
			// returns false for a file that does not exist, which counts as a failure.
			success &= new File(path).delete();
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
