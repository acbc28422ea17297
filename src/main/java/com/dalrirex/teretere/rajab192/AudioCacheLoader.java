package com.dalrirex.teretere.rajab192;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new cache map, registers it with
 * AudioCacheService.putCache and answers with one LOADED, FILE_NOT_FOUND or ERROR broadcast that
 * echoes FILENAME and MERGE_AND_DELETE. Requests are handled one at a time, in order.
 */
public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads a file written by AudioCacheSaver.writeCache. Throws FileNotFoundException when there
	 * is no such file.
	 */
	static AudioCacheMap readCache(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		FileInputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				data.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return AudioCacheMap.fromJson(new JSONObject(data.toString("UTF-8")));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.MERGE_AND_DELETE", false);
		String result;
		try {
			AudioCacheService.putCache(filename, readCache(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		} catch (JSONException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.MERGE_AND_DELETE", mergeAndDelete);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
