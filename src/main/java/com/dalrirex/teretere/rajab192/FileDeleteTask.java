package com.dalrirex.teretere.rajab192;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether all of
 * them are gone. A path that no longer exists counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteListener {
		void onFinished(boolean deleted);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean allDeleted = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				allDeleted = false;
			}
		}
		return allDeleted;
	}

	@Override
	protected void onPostExecute(Boolean allDeleted) {
		listener.onFinished(allDeleted);
	}
}
