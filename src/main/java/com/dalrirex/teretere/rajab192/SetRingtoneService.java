/*
 * Runs one ringtone request per intent on the IntentService worker thread. onHandleIntent reads
 * the track, its asset folder and the RingtoneManager type from the extras, then hands them to
 * setSound. setSound maps the type to a public folder and a MediaStore flag, and copies the audio
 * there from the assets or over HTTP. It then replaces any MediaStore row for that path with a new
 * one and points the system default at that row. Only a run that gets through all of setSound
 * broadcasts RINGTONE_SET.
 */
package com.dalrirex.teretere.rajab192;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers it in
 * MediaStore and makes it the default sound of the RingtoneManager type it was started with. The
 * outcome is sent as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * All extra keys and broadcast actions start with the package and class name, so they stay
	 * apart from other components' names.
	 */
	private static final String PREFIX = "com.dalrirex.teretere.rajab192.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/**
	 * RINGTONE_SET and ERROR are broadcast actions, not extras.
	 */
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	/**
	 * The name labels the IntentService's worker thread.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type reads as 0. That matches none of the three types setSound accepts, so the
		// request ends in ERROR.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

		// ERROR is the default. Any throw in setSound, including IllegalArgumentException for an
		// unknown type, skips the switch to RINGTONE_SET.
		String action = ERROR;
		try {
			setSound(item, folder, type);
			action = RINGTONE_SET;
		} catch (Exception e) {
			Log.w("SetRingtoneService", "Unable to set sound type " + type, e);
		}

		Intent broadcast = new Intent(action);
		// With CATEGORY_DEFAULT on the intent, only receivers whose filter lists that category
		// match it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String dirName;
		String flag;
		// Each accepted type picks both the public folder and the MediaStore column for the row's
		// use. For example, TYPE_ALARM gives the Alarms folder and IS_ALARM.
		if (type == RingtoneManager.TYPE_RINGTONE) {
			dirName = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.Media.IS_RINGTONE;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			dirName = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			dirName = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		} else {
			throw new IllegalArgumentException("Unknown ringtone type " + type);
		}

		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		// mkdirs returns false for a folder that already exists, so isDirectory is checked first.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create " + dir);
		}
		// The copy takes the last path segment of the track's URI as its name. A track with the
		// same name as an earlier copy overwrites it.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		HttpURLConnection connection = null;
		InputStream in;
		if (item.isAsset()) {
			// Asset paths are relative to the playlist folder when one is set.
			String assetPath = item.uri;
			// An empty folder string counts as no folder.
			if (folder != null && !"".equals(folder)) {
				assetPath = folder + "/" + assetPath;
			}
			in = getAssets().open(assetPath);
		} else {
			// The cast holds only for an http or https URL.
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			// Throws for an HTTP error status.
			in = connection.getInputStream();
		}
		// The nested finally blocks close the output file, then the input, and disconnect the
		// connection even when the copy throws. The exception still reaches onHandleIntent.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Copies in 8 KB chunks until read returns -1. A read may return fewer bytes than
				// the buffer holds, so only count bytes are written.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}

		// The MIME type comes from the file name's extension. An unknown extension gives null,
		// which becomes audio/mpeg below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		String path = file.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// A row left from an earlier copy of the same file is replaced.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(flag, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// insert returns null when the provider adds no row. That is turned into an IOException,
		// so the service broadcasts ERROR.
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null) {
			throw new IOException("MediaStore refused " + path);
		}

		// The default is set to the new content URI, not the file path, and only after the row
		// exists.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
