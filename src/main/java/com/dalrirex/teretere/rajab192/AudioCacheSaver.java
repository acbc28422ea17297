package com.dalrirex.teretere.rajab192;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCache) to the app's
 * private file of that name, and answers each request with one SAVED or ERROR broadcast. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final int NOTIFICATION_ID = 0x5a7e;

	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Writes the map as JSON to a temporary file in the app's files folder and renames it to
	 * filename, so a killed process never leaves half a cache file.
	 */
	static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		byte[] data = map.toJson().toString().getBytes("UTF-8");
		File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
		FileOutputStream out = new FileOutputStream(temp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!temp.renameTo(context.getFileStreamPath(filename))) {
			temp.delete();
			throw new IOException("Unable to write " + filename);
		}
	}

	/**
	 * The notification the cache's helper services show while they run in the foreground, on the
	 * channel that AudioCacheService creates.
	 */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(NOTIFICATION_ID, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try {
				writeCache(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
