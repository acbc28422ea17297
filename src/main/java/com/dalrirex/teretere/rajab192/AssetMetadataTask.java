package com.dalrirex.teretere.rajab192;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the APK assets. The descriptor the screen opened is closed
 * here once it is read. The result (null when the asset cannot be read) goes to the callback on
 * the main thread.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackDetails> {

	private final InfoCallback callback;

	AssetMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onDetailsReady(details);
	}
}
