package com.dalrirex.teretere.rajab192;

/**
 * The network and storage switches the cache reads. No screen or service has a settings page for
 * them, so they are plain static settings that allow everything unless set otherwise.
 */
public final class NetworkPrefs {

	/** Gates download and delete requests of the cache service. */
	static volatile boolean available = true;
	/** Whether downloaded files are kept (marked saved) by the screens' cache sync. */
	static volatile boolean cacheAllowed = true;
	/** Whether entries left queued are downloaded again by the screens' cache sync. */
	static volatile boolean downloadAllowed = true;

	private NetworkPrefs() {
	}

	public static boolean isAvailable() {
		return available;
	}

	public static boolean isCacheAllowed() {
		return cacheAllowed;
	}

	public static boolean isDownloadAllowed() {
		return downloadAllowed;
	}
}
