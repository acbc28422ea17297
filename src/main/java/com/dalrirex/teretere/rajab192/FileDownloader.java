package com.dalrirex.teretere.rajab192;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request (no action; FROM_URI to TO_PATH), one at a time. The body goes to
 * a temporary file that is renamed to TO_PATH only when complete. Every broadcast carries the
 * request's extras; each request ends with exactly one DOWNLOADED, CANCELLED or ERROR.
 * A CANCEL request acts at once: it aborts the running download of FROM_URI and drops queued
 * ones, if they were requested no later than the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.dalrirex.teretere.rajab192.FileDownloader.action.CANCEL";

	/** Time of the latest cancel per source URL. Written on the main thread, read on the worker. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	private volatile String currentUri;
	private volatile long currentTimestamp;
	private volatile HttpURLConnection currentConnection;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is applied here on the main thread, not behind the download it is meant to stop.
		// It still passes through the queue (as a no-op) so that the service stops when done.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI");
			long timestamp = intent.getLongExtra("com.dalrirex.teretere.rajab192.extra.TIMESTAMP", System.currentTimeMillis());
			cancelTimes.put(fromUri, timestamp);
			if (fromUri.equals(currentUri) && currentTimestamp <= timestamp) {
				cancelled = true;
				// Closing the connection ends a read that waits on the network.
				HttpURLConnection connection = currentConnection;
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		String fromUri = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH");
		long timestamp = intent.getLongExtra("com.dalrirex.teretere.rajab192.extra.TIMESTAMP", 0);

		// Published before the cancel check, so a cancel arriving now is seen by one side or the
		// other.
		cancelled = false;
		currentTimestamp = timestamp;
		currentUri = fromUri;

		Long cancelTime = cancelTimes.get(fromUri);
		if (cancelTime != null && timestamp <= cancelTime) {
			currentUri = null;
			broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
			return;
		}

		File target = new File(toPath);
		if (target.exists() && !intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.OVERWRITE", false)) {
			currentUri = null;
			broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
			return;
		}

		File temp = new File(toPath + ".part");
		String error = null;
		boolean complete = false;
		try {
			HttpURLConnection connection = connect(fromUri, intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalrirex.teretere.rajab192.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
					}
				}
			}

			broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));

			long totalBytes = Math.max(connection.getContentLength(), 0);
			long progressBytes = 0;
			long lastProgressTime = 0;
			target.getAbsoluteFile().getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[16384];
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// Progress is reported at most twice a second.
					long now = SystemClock.elapsedRealtime();
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						Intent progress = reply(intent, "PROGRESS");
						progress.putExtra("com.dalrirex.teretere.rajab192.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.dalrirex.teretere.rajab192.extra.TOTAL_BYTES", totalBytes);
						broadcastManager.sendBroadcast(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (!cancelled) {
				if (target.exists() && !target.delete()) {
					throw new IOException("Unable to replace " + toPath);
				}
				if (!temp.renameTo(target)) {
					throw new IOException("Unable to write " + toPath);
				}
				complete = true;
			}
		} catch (IOException e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			HttpURLConnection connection = currentConnection;
			if (connection != null) {
				connection.disconnect();
			}
			currentConnection = null;
			currentUri = null;
			// Nothing left after a successful rename; a partial file after an error or cancel.
			temp.delete();
		}

		// A cancel that comes after the file is complete changes nothing.
		if (complete) {
			broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
		} else if (cancelled) {
			broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
		} else {
			Intent errorIntent = reply(intent, "ERROR");
			errorIntent.putExtra("com.dalrirex.teretere.rajab192.extra.ERROR_MESSAGE", error);
			broadcastManager.sendBroadcast(errorIntent);
		}
	}

	/** Opens a GET of the URL with the given Accept header. */
	private HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		currentConnection = connection;
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Accept", acceptHeader);
		return connection;
	}

	/** A broadcast of the given kind that carries all of the request's extras. */
	private Intent reply(Intent request, String name) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.FileDownloader.broadcast." + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request.getExtras());
		return broadcastIntent;
	}
}
