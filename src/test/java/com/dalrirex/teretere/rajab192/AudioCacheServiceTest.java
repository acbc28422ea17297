/*
 * Runs AudioCacheService end to end. Each test serves audio from a LocalHttpServer and starts the
 * service with action intents through send, which then runs queued work with host.runAll. It then
 * checks the files, the cache items and the LOADED and DELETED broadcasts caught by a local
 * receiver. The service's API is reached through the ServiceBinder that host.bind returns. A
 * process restart is imitated by stopping all services and clearing the maps registered per file
 * name, so a later load has only the files on disk.
 */
package com.dalrirex.teretere.rajab192;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrirex.teretere.rajab192.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService driven through its intents and binder, its helper services run by ServiceHost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Actions and extras are built from this prefix, for example P + "AudioCache.action.DOWNLOAD"
	 * and P + "extra.FROM_URI".
	 */
	private static final String P = "com.dalrirex.teretere.rajab192.";
	/**
	 * CURRENT and OLD are cache file names in the app's files directory, read back through
	 * getFileStreamPath.
	 */
	private static final String CURRENT = "audio_cache.dat";
	private static final String OLD = "Audio516677_cache.dat";
	/**
	 * The body is only compared byte for byte after download, so its content does not matter.
	 */
	private static final byte[] AUDIO = new byte[40000];

	private final ServiceHost host = new ServiceHost();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Collects the LOADED and DELETED broadcasts in arrival order. A test clears it before
	 * counting.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Context app;
	private LocalHttpServer server;
	private AudioCacheApi api;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new LocalHttpServer();
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DELETED");
		filter.addAction(P + "AudioCache.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		api = bind();
	}

	@After
	public void tearDown() {
		// Services stop first, then the maps are cleared so the next test starts without them,
		// then the receiver and the server go.
		host.stopAll();
		newProcess();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.close();
	}

	@Test
	public void downloadKeepsFileAndSavedCacheThatLoadReadsBack() throws Exception {
		String url = server.serve("/a.mp3", "audio/mpeg", AUDIO);
		String other = server.serve("/b.mp3", "audio/mpeg", AUDIO);
		// Makes CURRENT the save target, so the later check can read the second track's entry from
		// that file.
		api.switchFile(CURRENT);
		download(url);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getFilePath(url)).toPath()));
		assertEquals(CacheStatus.DOWNLOADED, api.getCacheItem(url).status);
		// Already in the cache: no download is started, so the next one's finish ends the foreground and saves.
		download(url);
		download(other);
		// The shadow shows the service has left the foreground once the last download finished.
		assertTrue(shadowOf((AudioCacheService) api).isForegroundStopped());
		// The saved file is read as UTF-8 text and only checked to mention the second track.
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(CURRENT).toPath()), "UTF-8").contains("b.mp3"));

		reload();
		assertEquals(CacheStatus.DOWNLOADED, api.getCacheItem(other).status);
		assertTrue(api.getCacheItem(other).saved);
		// The first load's result came while the file was not current; loading it again still runs.
		broadcasts.clear();
		send("LOAD_CACHE", "FILENAME", CURRENT);
		// The single LOAD_CACHE request must give exactly one LOADED broadcast.
		assertEquals(1, broadcasts.size());
		assertEquals(P + "AudioCache.broadcast.LOADED", broadcasts.get(0).getAction());
	}

	@Test
	public void htmlReplyEndsInErrorWithNoFileLeft() throws Exception {
		// An HTML reply under an .mp3 path is the case under test. The body is a minimal page.
		String url = server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
		download(url);
		assertEquals(CacheStatus.ERROR, api.getCacheItem(url).status);
		// The URL's cache folder must still exist and be empty. list() on a missing folder returns
		// null, which would fail this check too.
		assertArrayEquals(new String[0], new File(api.getFilePath(url)).getParentFile().list());
	}

	@Test
	public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
		String url = server.serve("/a.mp3", "audio/mpeg", AUDIO);
		download(url);
		File file = new File(api.getFilePath(url));
		assertTrue(file.exists());

		send("DELETE", "FROM_URI", url);
		// The test waits for the DELETED broadcast rather than counting on runAll to have finished
		// the delete.
		host.await(() -> !broadcasts.isEmpty());
		assertFalse(file.exists());
		assertEquals(url, broadcasts.get(0).getStringExtra(P + "extra.FROM_URI"));
		// After the delete, the item no longer counts as saved.
		assertFalse(api.getCacheItem(url).saved);
	}

	@Test
	public void mergeAndDeleteFoldsOldFileIntoCurrent() throws Exception {
		String old = server.serve("/old.mp3", "audio/mpeg", AUDIO);
		String url = server.serve("/new.mp3", "audio/mpeg", AUDIO);
		// The first download is recorded under OLD. The restart then clears the in-memory maps, so
		// the later merge has only OLD's file to work from.
		api.switchFile(OLD);
		download(old);
		restart();
		api.switchFile(CURRENT);
		download(url);

		// The merge is done once OLD's file is gone. CURRENT is then saved and reloaded to show
		// that both tracks survived.
		api.mergeAndDelete(OLD);
		host.await(() -> !app.getFileStreamPath(OLD).exists());
		send("SAVE_CACHE", "FILENAME", CURRENT);
		reload();
		assertEquals(CacheStatus.DOWNLOADED, api.getCacheItem(old).status);
		assertEquals(CacheStatus.DOWNLOADED, api.getCacheItem(url).status);
	}

	private AudioCacheApi bind() {
		// The cast to AudioCacheApi requires the bound service to implement it. The weak reference
		// is read at once.
		return (AudioCacheApi) ((ServiceBinder<?>) host.bind(AudioCacheService.class)).serviceRef.get();
	}

	private void send(String action, String extra, String value) throws Exception {
		// The service is started with a fresh intent, and host.runAll runs the work it queued
		// before the caller checks anything.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
		host.runAll();
	}

	private void download(String url) throws Exception {
		send("DOWNLOAD", "FROM_URI", url);
	}

	/** Like a new process: the maps registered by file name are gone. */
	private void newProcess() {
		// Clears the map registered under each file name the tests use.
		AudioCacheService.putCache(CURRENT, null);
		AudioCacheService.putCache(OLD, null);
	}

	/** A new service instance in a new process. */
	private void restart() {
		// Binding after the clear gives a service instance with no maps in memory.
		host.stopAll();
		newProcess();
		api = bind();
	}

	/** After a restart, LOAD_CACHE reads CURRENT and registers its map; switchFile takes that map. */
	private void reload() throws Exception {
		restart();
		send("LOAD_CACHE", "FILENAME", CURRENT);
		api.switchFile(CURRENT);
	}
}
