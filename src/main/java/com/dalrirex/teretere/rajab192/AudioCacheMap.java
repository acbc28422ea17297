package com.dalrirex.teretere.rajab192;

import android.os.Environment;

import com.dalrirex.teretere.rajab192.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by source URL. It is used from the main thread, the
 * screens' sync tasks and the saver and updater services, so every access holds the map's lock;
 * the callbacks are called outside it.
 */
public class AudioCacheMap {

	/**
	 * Reports a file the map deleted itself: the entry's key, the file's path and whether the
	 * delete worked.
	 */
	public interface DeleteResultHandler {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	/** A shared empty map, only ever compared by identity. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile AudioCacheApi.StatusCallback statusCallback;
	volatile DeleteResultHandler deleteHandler;

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteResultHandler deleteHandler) {
		this.deleteHandler = deleteHandler;
	}

	/**
	 * The folder for downloaded audio: inside the app's own folder on the shared storage, where
	 * the platform keeps the app's external files. No Context reaches the map, so the path is
	 * built from the storage root and the package name.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.dalrirex.teretere.rajab192/files/audio").getAbsolutePath();
	}

	/**
	 * Derives a file name from the URL: its last path segment, reduced to safe characters, after a
	 * hash of the whole URL so that equal names from different sources do not clash.
	 */
	public String makeRelativePath(String key) {
		String name = key;
		int end = name.length();
		int query = name.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = name.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		name = name.substring(0, end);
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 64) {
			name = name.substring(name.length() - 64);
		}
		return Integer.toHexString(key.hashCode()) + "_" + name;
	}

	/** Returns the entry for key, creating it if needed. Call with the lock held. */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.sourceUri = key;
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setRelativePath(String key, String relPath) {
		entry(key).relativePath = relPath;
	}

	/**
	 * The absolute path of the entry's file, or "" when the entry has no file path.
	 */
	public String getFilePath(String key) {
		String relativePath;
		synchronized (this) {
			CacheItem item = items.get(key);
			relativePath = (item != null ? item.relativePath : "");
		}
		if (relativePath.length() == 0) {
			return "";
		}
		return getDirectory() + "/" + relativePath;
	}

	/**
	 * Sets the status and tells statusCallback when it actually changed.
	 */
	public void setStatus(String key, CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(key);
			changed = (item.status != status);
			item.status = status;
		}
		AudioCacheApi.StatusCallback callback = statusCallback;
		if (changed && callback != null) {
			callback.setStatus(key, status);
		}
	}

	public synchronized CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return (item != null ? item.status : CacheStatus.NONE);
	}

	public synchronized void setSaved(String key, boolean saved) {
		entry(key).saved = saved;
	}

	public synchronized void setProgress(String key, int percent) {
		entry(key).progress = percent;
	}

	/**
	 * A copy of the entry, or an empty item for an unknown key; never null.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null ? item.copy() : CacheItem.empty());
	}

	/** Whether the entry has a file path, i.e. a download was started or recorded for it. */
	public synchronized boolean hasEntry(String key) {
		CacheItem item = items.get(key);
		return (item != null && item.relativePath.length() > 0);
	}

	/** Whether the map knows the key at all. */
	public synchronized boolean isDownloaded(String key) {
		return items.containsKey(key);
	}

	/**
	 * Folds other's entries into this map; other holds the newer state, so its entries win. An
	 * entry of other without a file path keeps this map's path and saved flag. A file of this map
	 * that the winning entry no longer points to is deleted and reported to deleteHandler.
	 */
	public void merge(AudioCacheMap other) {
		List<CacheItem> incoming = new ArrayList<CacheItem>();
		synchronized (other) {
			for (CacheItem item : other.items.values()) {
				incoming.add(item.copy());
			}
		}
		List<String> droppedKeys = new ArrayList<String>();
		List<String> droppedPaths = new ArrayList<String>();
		synchronized (this) {
			for (CacheItem item : incoming) {
				CacheItem old = items.get(item.sourceUri);
				if (old != null && old.relativePath.length() > 0) {
					if (item.relativePath.length() == 0) {
						item.relativePath = old.relativePath;
						item.saved = old.saved;
					} else if (!item.relativePath.equals(old.relativePath)) {
						droppedKeys.add(item.sourceUri);
						droppedPaths.add(getDirectory() + "/" + old.relativePath);
					}
				}
				items.put(item.sourceUri, item);
			}
		}
		for (int i = 0; i < droppedPaths.size(); i++) {
			File file = new File(droppedPaths.get(i));
			if (file.exists()) {
				boolean deleted = file.delete();
				DeleteResultHandler handler = deleteHandler;
				if (handler != null) {
					handler.onDeleteResult(droppedKeys.get(i), droppedPaths.get(i), deleted);
				}
			}
		}
	}

	/**
	 * The map as JSON, the form the saver writes and the loader reads.
	 */
	public synchronized JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values()) {
			JSONObject entry = new JSONObject();
			entry.put("key", item.sourceUri);
			entry.put("path", item.relativePath);
			entry.put("saved", item.saved);
			entry.put("status", item.status.name());
			entry.put("progress", item.progress);
			array.put(entry);
		}
		JSONObject json = new JSONObject();
		json.put("items", array);
		return json;
	}

	/**
	 * Builds a map, with no delete handler, from the JSON that toJson writes.
	 */
	public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(null);
		JSONArray array = json.getJSONArray("items");
		synchronized (map) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				CacheItem item = map.entry(entry.getString("key"));
				item.relativePath = entry.getString("path");
				item.saved = entry.getBoolean("saved");
				item.status = CacheStatus.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
			}
		}
		return map;
	}
}
