package com.dalrirex.teretere.rajab192;

/**
 * One entry of an AudioCacheMap: the state of one downloaded (or downloadable) audio source. The
 * map hands out copies, so an item read by a caller does not change under it.
 */
public class CacheItem {

	/**
	 * Download states, driven by the cache service and the downloader, and the playback marks the
	 * screens set. Stored by name, never by ordinal.
	 */
	public enum CacheStatus {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/** The source URL; it is also the entry's key in the map. */
	public String sourceUri = "";
	/** True while the downloaded file is kept on disk. */
	public boolean saved;
	public CacheStatus status = CacheStatus.NONE;
	/** File path of the download, relative to AudioCacheMap.getDirectory(). Empty if none. */
	String relativePath = "";
	/** Resume position stored through setProgress. */
	int progress;

	/**
	 * Returns a blank item: not saved, status NONE, empty strings.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.sourceUri = sourceUri;
		item.saved = saved;
		item.status = status;
		item.relativePath = relativePath;
		item.progress = progress;
		return item;
	}
}
