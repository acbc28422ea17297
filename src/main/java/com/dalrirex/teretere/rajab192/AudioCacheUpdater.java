package com.dalrirex.teretere.rajab192;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file (AUDIO_CACHE_FILENAME) in that file's map and
 * saves the map. The map registered with AudioCacheService is updated if there is one, so the
 * service does not later save a stale copy; otherwise the file is read (or a new map started).
 * Each request gets one SAVED or ERROR broadcast that echoes the request's extras. It is started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 0x5a7f;

	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.KEY");
		String path = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.readCache(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// The map keeps paths relative to its directory; the downloader wrote below it.
			String directory = map.getDirectory() + "/";
			if (path.startsWith(directory)) {
				map.setRelativePath(key, path.substring(directory.length()));
			}
			map.setSaved(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.writeCache(this, filename, map);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
