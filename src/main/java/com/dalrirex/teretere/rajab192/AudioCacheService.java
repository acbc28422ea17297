/*
 * Keeps a map of cached audio items for the current cache file and drives the background services
 * that download, save, load and update it, talking to them and to clients only through local
 * broadcasts. Bound clients or start intents call switchFile, download, cancelDownload and
 * deleteCachedFile; each of these updates the map or starts a service, and the matching inner
 * receiver applies that service's reply to the map and re-broadcasts it under an AudioCache
 * action. The service stays in the foreground while activeDownloads is above zero. When the count
 * drops back to zero it saves the map, if lastChangeTime is newer than lastSaveTime. Maps are
 * registered in the static cacheMaps under their filename before a save starts, and they are
 * looked up there again when a load replies.
 */
package com.dalrirex.teretere.rajab192;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dalrirex.teretere.rajab192.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Filename whose map is held in cache. It stays empty until switchFile picks a file. It is
	 * sent with every download so that replies can be matched back to this map.
	 */
	private String currentFile = "";
	/**
	 * Filename of the load in flight. loadFile skips a second request for the same name, and the
	 * loader's replies only count when their filename matches this one.
	 */
	private String loadingFile;
	/**
	 * File to load once the running save replies. All three saver outcomes load it and then clear
	 * it, and it is also cleared when loadFile or a LOADED reply handles the same name.
	 */
	private String queuedFile = "";
	/**
	 * Filename of the save in flight. startSaver will not start a second save for this name, and
	 * saver replies are ignored unless their filename matches it.
	 */
	private String savingFile;

	/**
	 * Static, so every instance shares it. It is created lazily as a ConcurrentHashMap keyed by
	 * cache filename, and it stays null until the first putCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Downloads started by download() that have not finished yet. Every finish event lowers it and
	 * clamps it at zero, and reaching zero triggers a save and ends the foreground state.
	 */
	private int activeDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Keys of downloads in flight. download() returns true at once for any key listed here. The
	 * set is reset to null when it empties, so each check also tests for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Set in onCreate. All broadcasts sent and received here go through it, so they stay inside
	 * the app process.
	 */
	LocalBroadcastManager broadcastManager;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so that progress updates rewrite the same notification instead of
	 * creating new ones.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Compared with lastChangeTime by hasChanged. It moves forward only when the saver reports
	 * SAVED.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by every status change and by every successful load or merge.
	 */
	private long lastChangeTime;
	/** When the running save started: its reply marks the cache as saved up to then. */
	private long savingTime;

	/**
	 * Optional extra callback. When non-null it is told of every status change after the broadcast
	 * has been sent.
	 */
	private AudioCacheApi.StatusCallback listener;

	/**
	 * Given to every map this service uses. It turns the outcome of a map's own delete into either
	 * a DELETED broadcast or an ERROR broadcast that carries the path.
	 */
	private AudioCacheMap.DeleteResultHandler deleteHandler = new AudioCacheMap.DeleteResultHandler() {

		@Override
		public final void onDeleteResult(String key, String path, boolean deleted) {
			if (deleted) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
				AudioCacheService.this.broadcastFileError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}

	};

	/**
	 * The map for currentFile. switchCache and merge-and-delete loads replace it, and onDestroy
	 * sets it to null, which is why the API methods check it for null first.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteHandler);

	/**
	 * Attached to each map the service adopts. Stamping lastChangeTime here makes hasChanged see
	 * every status change, so the map is saved after later downloads.
	 */
	private StatusCallback statusCallback = new AudioCacheApi.StatusCallback() {

		@Override
		public final void setStatus(String key, CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (listener != null) {
				listener.setStatus(key, status);
			}
		}
	};

	/**
	 * A null or empty filename is ignored. A null cache removes that filename's entry instead of
	 * storing null. The inner null check cannot fail once the map has been created.
	 */
	public static void putCache(String file, AudioCacheMap cache) {
		if (file != null && file.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(file, cache);
				} else {
					cacheMaps.remove(file);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, for an unregistered name, or before any map has been
	 * registered.
	 */
	public static AudioCacheMap getCache(String file) {
		if (file != null && file.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(file);
			}
		}

		return null;
	}

	/**
	 * Saves under currentFile, but only if a status changed after the last save started.
	 * startSaver ignores an empty currentFile.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Records the file in private preferences so that a later mergeAndDelete skips it. apply()
	 * writes asynchronously, so the flag is readable from memory right away.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands clients a binder around this instance, so that they call the AudioCacheApi methods
		// directly on the service.
		return new ServiceBinder<AudioCacheApi>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// On Android O and later, notifications need a channel. This one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer already builds a map, so this only replaces a missing map or the
		// shared EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteHandler);
		}

		// Attaching the callback here makes status changes made before any switchFile still get
		// broadcast and stamp lastChangeTime.
		cache.statusCallback = statusCallback;

		// Each receiver is registered only once. Registering the saver and loader receivers also
		// resets savingFile and loadingFile, so a stale in-flight name cannot block new requests.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrirex.teretere.rajab192.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrirex.teretere.rajab192.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalrirex.teretere.rajab192.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM fall through with no effect. START_NOT_STICKY stops the system from
		// restarting the service with a null intent after it is killed.
		String action = intent.getAction();
		if (action.equals("com.dalrirex.teretere.rajab192.AudioCache.action.START")) {
		} else if (action.equals("com.dalrirex.teretere.rajab192.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
			// With no filename extra the current file is used. If both are empty, saveCache and
			// loadFile ignore the empty name.
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}

			// With ONLY_IF_CHANGED the save is skipped unless a status changed after the last save
			// started.
			if (intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.ONLY_IF_CHANGED", false)) {
				if (hasChanged()) {
					saveCache(filename);
				}
			} else {
				saveCache(filename);
			}
		} else if (action.equals("com.dalrirex.teretere.rajab192.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}

			loadFile(filename);
		} else if (action.equals("com.dalrirex.teretere.rajab192.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.dalrirex.teretere.rajab192.AudioCache.action.DOWNLOAD")) {
			// The download key is the source URI itself. The same key is used later for status,
			// path lookup and reply matching.
			String key = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.dalrirex.teretere.rajab192.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI");
			deleteCachedFile(key);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteHandler = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Example: a change stamped at 1000 ms with the last save started at 900 ms gives true. The
	 * SAVED reply then sets lastSaveTime to the start of that save.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The map is registered under the filename before the saver starts, so the map and the name it
	 * is saved under stay paired. A request for the name already being saved is dropped.
	 * savingTime is stamped before the start, so any change after it counts as unsaved.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCache(filename, cache);
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.FILENAME", filename);
				savingFile = filename;
				savingTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * The builder is shared with download(), which clears the text. Progress updates set the file
	 * name and the progress bar on this same builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			String contentTitle = getString(R.string.status_downloading);
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(contentTitle)
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Sends a generic ERROR with an empty FILE extra and no message, for failures that are not
	 * tied to one item.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastFileError(String file, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// AudioCacheApi implementations

	@Override
	public final void switchFile(String file) {
		if (file.length() > 0) {
			if (cache != null) {
				if (file.equals(currentFile)) {
				} else if (currentFile != null && currentFile.length() > 0) {
					// Save current file's cache and load the new file's cache
					saveCache(currentFile);
					putCache(currentFile, cache);
					switchCache(file, false);
				} else {
					// No current file yet, so merge the current items into the new cache
					switchCache(file, true);
				}
			} else {
				// With no map at all (after onDestroy) there is nothing to merge, so the target
				// map is simply adopted or loaded.
				switchCache(file, false);
			}
		}
	}

	@Override
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound) {
				if (!filename.equals(currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.dalrirex.teretere.rajab192.extra.FILENAME", filename);
					intent.putExtra("com.dalrirex.teretere.rajab192.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	@Override
	public final void setProgress(String key, int percent) {
		if (cache != null) {
			cache.setProgress(key, percent);
		}
	}

	@Override
	public final void setSaved(String key, boolean saved) {
		if (cache != null) {
			cache.setSaved(key, saved);
		}
	}

	@Override
	public final void setStatus(String key, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final boolean enqueueDownload(String key) {
		return download(key, false, false, null);
	}

	/**
	 * The set is created on first use because the finish handlers null it when it empties.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(key);
	}

	final boolean isPending(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Returns true when the key is already pending, already present on disk, or newly started. It
	 * returns false when the key is empty, when there is no map, or when the network is
	 * unavailable.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key)) {
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cache != null && key != null && key.length() > 0) {
			// An entry whose file is still on disk is only marked READY and announced as
			// ALREADY_IN_CACHE. An entry whose file is missing falls through to a fresh download.
			if (!overwrite && cache.hasEntry(key)) {

				String toPath = cache.getFilePath(key);

				if (new File(toPath).exists()) {
					cache.setStatus(key, CacheItem.CacheStatus.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcastIntent);
					return true;
				}
			}

			if (NetworkPrefs.isAvailable()) {
				// The counter and foreground state go up only here, where a download is started.
				// Its finish event lowers them again.
				activeDownloads++;

				startForeground(R.id.audio_download_notification, notification);

				// The relative path is assigned before getFilePath is read, so TO_PATH carries the
				// path that was just assigned.
				cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
				File directory = new File(cache.getDirectory());
				directory.mkdirs();
				String relPath = cache.makeRelativePath(key);
				cache.setRelativePath(key, relPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", key);
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH", cache.getFilePath(key));
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", autoplay);
				// The current filename lets the receiver tell replies for this map (ourFile) apart
				// from replies for downloads requested under another cache file.
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets OVERWRITE false. The overwrite argument here only
				// decides whether the existing-file shortcut above is taken.
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.OVERWRITE", false);
				// Downloads whose response type is text/html are rejected, which stops an HTML
				// page from being saved as audio.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.dalrirex.teretere.rajab192.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);

				addPending(key);

				return true;
			}
		}

		return false;
	}

	@Override
	public final void cancelDownload(String key) {
		if (cache != null) {
			if (key != null && key.length() > 0) {
				CacheStatus status = cache.getStatus(key);
				if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
					Intent intent = new Intent("com.dalrirex.teretere.rajab192.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", key);
					intent.putExtra("com.dalrirex.teretere.rajab192.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.dalrirex.teretere.rajab192.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Saves the map that is current at the time of the call under the given filename.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	@Override
	public final boolean deleteCachedFile(final String key) {
		if (cache != null && key != null && key.length() > 0 && NetworkPrefs.isAvailable()) {
			if (cache.hasEntry(key)) {
				final String path = cache.getFilePath(key);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
							@Override
							public void onFinished(boolean deleted) {
								// On success the item is marked unsaved and READY again and a
								// DELETED broadcast is sent. On failure an ERROR broadcast carries
								// the path.
								if (deleted) {
									cache.setSaved(key, false);
									cache.setStatus(key, CacheItem.CacheStatus.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});

						fileDeleteTask.execute(new String[]{path});
						return true;
					}
					// The file is already gone, so the item is reset at once and no broadcast is
					// sent.
					cache.setSaved(key, false);
					cache.setStatus(key, CacheItem.CacheStatus.READY);
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public final CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}

		return CacheItem.empty();
	}

	@Override
	public final boolean isDownloaded(String key) {
		if (cache != null) {
			return cache.isDownloaded(key);
		}
		return false;
	}

	@Override
	public final boolean hasEntry(String key) {
		if (cache != null) {
			return cache.hasEntry(key);
		}

		return false;
	}

	@Override
	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}

		// Returns an empty string when there is no map, so callers never receive null from this
		// branch.
		return "";
	}

	/**
	 * Starts a load unless the same file is already loading. If it was the queued file, the queue
	 * is cleared so it is not loaded twice.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);

				if (filename.equals(queuedFile)) {
					queuedFile = "";
				}
			}
		}
	}

	/**
	 * With no registered map, a fresh empty map becomes current, is registered and is loaded. When
	 * LOADED later arrives, switchCache runs again with merge and adopts whatever map is then
	 * registered under the name, merging in the interim items unless it is the same object.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(deleteHandler);
			cache.statusCallback = statusCallback;
			putCache(filename, cache);

			loadFile(filename);
		} else {
			// The handlers are attached before the map is adopted, so its first status change is
			// broadcast and stamps lastChangeTime.
			newCache.deleteHandler = deleteHandler;
			newCache.statusCallback = statusCallback;
			if (merge && cache != null && newCache != cache) {
				newCache.merge(cache);
			}
			cache = newCache;
		}

		// currentFile changes last, after cache already points at the new map.
		currentFile = filename;
	}

	/**
	 * Handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR from the downloader. An event
	 * is applied when it was requested for the current file, or when the current map reports the
	 * key as downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			String requestFile = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.AUDIO_CACHE_FILENAME");

			// requestFile comes from AUDIO_CACHE_FILENAME as set by download() or
			// cancelDownload(). A missing extra counts as not ours.
			boolean ourFile = (requestFile != null && requestFile.equals(currentFile));

			if ("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (ourFile || cache.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH");
						cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

						// The key is added to pending here too, but activeDownloads is only raised
						// in download().
						addPending(fromUri);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			if ("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (ourFile || cache.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH");

						cache.setSaved(fromUri, true);
						cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// wasPending is read before the key is removed, because removing it first
						// would make isPending false.
						boolean wasPending = ourFile || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// The clamp at zero keeps finish events without a matching start from
						// driving the count negative. Reaching zero saves the map if it changed
						// and removes the ongoing notification.
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a download requested under another cache file, AudioCacheUpdater records
					// the result in that file. All original extras are copied first, then the
					// file, key and path are set explicitly.
					if (!ourFile) {
						// Set download status for other background files
						String toPath = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH");
						if (requestFile != null && !requestFile.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							Intent service = new Intent("com.dalrirex.teretere.rajab192.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								service.putExtras(intent.getExtras());
							}
							service.putExtra("com.dalrirex.teretere.rajab192.extra.AUDIO_CACHE_FILENAME", requestFile);
							service.putExtra("com.dalrirex.teretere.rajab192.extra.KEY", fromUri);
							service.putExtra("com.dalrirex.teretere.rajab192.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, service);
						}
					}
				}
			}

			if ("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (ourFile || cache.isDownloaded(fromUri)) {
						long progressBytes = intent.getLongExtra("com.dalrirex.teretere.rajab192.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.dalrirex.teretere.rajab192.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.TO_PATH");
						// Shows only the last path segment. Example: "/data/audio/song.mp3" gives
						// "song.mp3". A backslash is tried only when no forward slash is present.
						String fileName = "";
						if (toPath != null) {
							fileName = toPath;
							int lastSep = fileName.lastIndexOf('/');
							if (lastSep < 0) {
								lastSep = fileName.lastIndexOf('\\');
							}
							if (lastSep >= 0) {
								fileName = fileName.substring(lastSep + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (ourFile || cache.isDownloaded(fromUri)) {
						cache.setStatus(fromUri, CacheStatus.CANCELLED);

						// Counters are only lowered for downloads this service was tracking, so a
						// duplicate CANCELLED cannot lower them twice.
						boolean wasPending = (ourFile || isPending(fromUri));
						if (wasPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.dalrirex.teretere.rajab192.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (ourFile || cache.isDownloaded(fromUri)) {
						cache.setStatus(fromUri, CacheStatus.ERROR);

						String errorMessage = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.ERROR_MESSAGE");
						// The downloader's message is forwarded without a FILE extra. With no
						// message, the generic error is sent instead.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}

						boolean wasPending = (ourFile || isPending(fromUri));
						if (wasPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles saver replies. Only the reply for savingFile counts. Every outcome frees savingFile
	 * and then starts the queued load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalrirex.teretere.rajab192.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Marks the state as saved up to the save's start. Any change stamped after that
					// start makes hasChanged true again.
					lastSaveTime = savingTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalrirex.teretere.rajab192.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						// loadFile runs before the queue is cleared. loadFile itself also clears
						// queuedFile when the names match.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}

			if ("com.dalrirex.teretere.rajab192.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);

					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}

			if ("com.dalrirex.teretere.rajab192.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();

					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. Plain loads adopt the loaded map if its file is still current.
	 * Merge-and-delete loads fold the current items into the loaded map, keep it under
	 * currentFile, and remove the source file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalrirex.teretere.rajab192.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.MERGE_AND_DELETE", false);
					// The loaded map takes the current items, becomes current and is registered
					// under currentFile. The source file in private storage is then deleted,
					// marked not found and dropped from cacheMaps, so it is not merged again.
					if (mergeAndDelete) {
						boolean loaded = false;
						if (filename != null && filename.length() > 0) {
							if (!filename.equals(currentFile)) {
								AudioCacheMap loadedCache = getCache(filename);
								if (loadedCache != null) {
									loaded = true;

									if (loadedCache != null) {
										loadedCache.deleteHandler = deleteHandler;
										loadedCache.statusCallback = statusCallback;
										if (loadedCache != cache && cache != null) {
											loadedCache.merge(cache);
										}
										cache = loadedCache;
										putCache(currentFile, cache);
									}

									File loadedFile = getFileStreamPath(filename);
									final String path = loadedFile.getAbsolutePath();
									if (loadedFile.exists()) {
										FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
											@Override
											public void onFinished(boolean deleted) {
											}
										});

										fileDeleteTask.execute(new String[]{path});
									}
									markNotFound(AudioCacheService.this, filename);

									if (filename != null && filename.length() > 0) {
										if (cacheMaps != null) {
											cacheMaps.remove(filename);
										}
									}
								}
							}
						}
						if (loaded) {
							// Stamping a change here makes the merged map count as unsaved, so it
							// is saved on the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A load result for a file that is no longer current is dropped. The map
						// stays registered for later use. Either way the load is over.
						if (filename.equals(currentFile)) {
							// merge=true folds any items added to the interim map during the load
							// into the loaded map.
							switchCache(filename, true);

							if (filename.equals(queuedFile)) {
								queuedFile = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						if (filename.equals(loadingFile)) {
							loadingFile = "";
						}
					}
				}
			}

			if ("com.dalrirex.teretere.rajab192.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}

			// For a merge-and-delete request a missing file is only recorded, so later requests
			// skip it. For a normal load it is reported as an error.
			if ("com.dalrirex.teretere.rajab192.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}

			if ("com.dalrirex.teretere.rajab192.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored. Only the running normal load
				// reports an error and frees loadingFile.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded under another cache file. SAVED
	 * always fires autoplay and a DOWNLOADED broadcast, but the pending set and the counters only
	 * change for keys that this service was tracking.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalrirex.teretere.rajab192.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					boolean wasPending = isPending(key);
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.dalrirex.teretere.rajab192.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean wasPending = isPending(key);
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.dalrirex.teretere.rajab192.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean wasPending = isPending(key);
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
