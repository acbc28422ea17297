package com.dalrirex.teretere.rajab192;

/**
 * What the cache service offers its bound clients.
 */
public interface AudioCacheApi {

	/**
	 * Receives each status change of a cache entry.
	 */
	interface StatusCallback {
		void setStatus(String key, CacheItem.CacheStatus status);
	}

	void switchFile(String file);

	void mergeAndDelete(String filename);

	void setProgress(String key, int percent);

	void setSaved(String key, boolean saved);

	void setStatus(String key, CacheItem.CacheStatus status);

	boolean enqueueDownload(String key);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	CacheItem getCacheItem(String key);

	boolean isDownloaded(String key);

	boolean hasEntry(String key);

	String getFilePath(String key);
}
