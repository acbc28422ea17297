package com.dalrirex.teretere.rajab192;

/**
 * Receives the result of AssetMetadataTask or FileMetadataTask, on the main thread.
 */
interface InfoCallback {

	/**
	 * @param details the tags read, or null when the source could not be read
	 */
	void onDetailsReady(TrackDetails details);
}
