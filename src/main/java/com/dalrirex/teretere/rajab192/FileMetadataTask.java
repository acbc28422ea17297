package com.dalrirex.teretere.rajab192;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file over the network. The result (null when the source cannot
 * be read) goes to the callback on the main thread.
 */
final class FileMetadataTask extends MetadataTask<String, TrackDetails> {

	private final InfoCallback callback;

	FileMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... uris) {
		String uri = uris[0];
		if (uri == null || uri.length() == 0) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri, new HashMap<String, String>());
			return TrackDetails.from(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for a source it
			// cannot read.
			return null;
		} finally {
			try {
				// release() declares IOException from API 29 on.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onDetailsReady(details);
	}
}
