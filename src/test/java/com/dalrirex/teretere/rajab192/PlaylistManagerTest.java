/*
 * Exercises the two playlist manager services by starting them with action intents and recording
 * the local broadcasts they send back. setUp routes HTTP to a fresh LocalHttpServer and registers
 * one receiver for the five outcome broadcasts of both managers. Each test clears the record,
 * starts a service, and lets ServiceHost run it. assertBroadcast then consumes the recorded
 * broadcasts in arrival order. Each manager class holds a static current playlist: the tests set
 * it before a save or expand and read it afterwards. tearDown stops the hosted services before it
 * unregisters the receiver and closes the server.
 */
package com.dalrirex.teretere.rajab192;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.dalrirex.teretere.rajab192.AudioItem.TrackType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers driven through their intents as the screens send them, and the refresh of
 * a screen with a feed. The shipped arrays name the feed http://localhost:8000/feed.xml, which
 * reaches the test server through routeAll(), as a proxy: no fixed port is bound.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of every extra key the managers read and write. M705 and M710 prefix each manager's
	 * actions ("action.") and broadcasts ("broadcast.").
	 */
	private static final String X = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.";
	private static final String M705 = "com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.";
	private static final String M710 = "com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.";
	/**
	 * File names in the app's private storage, resolved through getFileStreamPath, that SAVE
	 * writes and LOAD reads.
	 */
	private static final String FILE705 = "Audio516705_playlist.json";
	private static final String FILE710 = "Audio516710_playlist.json";
	private static final String FEED_URL = "http://localhost:8000/feed.xml";
	/**
	 * Three items, the middle one without an enclosure. The expected track list holds only the two
	 * with audio, so an item without an enclosure yields no track.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tones</title>"
			+ "<item><title>One</title><description>First</description>"
			+ "<enclosure url=\"http://localhost:8000/files/1.wav\" type=\"audio/wav\"/></item>"
			+ "<item><title>Notes</title><description>No audio</description></item>"
			+ "<item><title>Two</title><description>Second</description>"
			+ "<enclosure url=\"http://localhost:8000/files/2.wav\" type=\"audio/wav\"/></item>"
			+ "</channel></rss>";

	private final ServiceHost host = new ServiceHost();
	/**
	 * Filled in arrival order; assertBroadcast checks and removes from the front.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Context app;
	private LocalHttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new LocalHttpServer().routeAll();
		IntentFilter filter = new IntentFilter();
		// The action strings built here must equal the managers' own, or their broadcasts are
		// never recorded.
		for (String manager : new String[] {M705, M710}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(manager + "broadcast." + name);
			}
		}
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		host.stopAll();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.close();
	}

	@Test
	public void loadOfMissingFileIsNotLoaded() throws Exception {
		// Nothing has been saved in this test, so even a one-day limit finds no file.
		load705(86400000L);
		assertBroadcast(M705 + "broadcast.PLAYLIST_NOT_LOADED", "NOT_FOUND");
	}

	@Test
	public void saveThenLoadGivesSameTracksButStaleFileIsNotLoaded() throws Exception {
		Playlist.Expander expander = new Playlist.Expander(app).fromResources(app, R.array.Audio516705_track_files,
				R.array.Audio516705_track_titles, R.array.Audio516705_track_descriptions, R.array.Audio516705_track_types);
		expander.archivePath = "Audio516705/playlist_955797_797311_516705";
		Playlist saved = expander.build();
		// The SAVE intent names only the file, so the playlist written is the static current one
		// set here.
		Audio516705_PlaylistManager.setCurrentPlaylist(saved);
		app.startService(new Intent(M705 + "action.SAVE", null, app, Audio516705_PlaylistManager.class).putExtra(X + "FILENAME", FILE705));
		host.runAll();
		assertBroadcast(M705 + "broadcast.PLAYLIST_SAVED", null);

		// Cleared so that the loaded playlist can only come from the file.
		Audio516705_PlaylistManager.setCurrentPlaylist(null);
		load705(86400000L);
		assertBroadcast(M705 + "broadcast.PLAYLIST_LOADED", null);
		Playlist loaded = Audio516705_PlaylistManager.getCurrentPlaylist();
		// A different object with the same content and the same track order.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isSameAs(saved));
		assertEquals(tracks(saved), tracks(loaded));

		// A day and a minute old: the screen's one-day limit rejects it.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE705).toPath()), StandardCharsets.UTF_8));
		// 86,460,000 ms is 86,400,000 plus 60,000, one minute past the maxAge passed to load705.
		// Only the timestamp field of the saved JSON changes.
		json.put("timestamp", System.currentTimeMillis() - 86460000L);
		Files.write(app.getFileStreamPath(FILE705).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		load705(86400000L);
		assertBroadcast(M705 + "broadcast.PLAYLIST_NOT_LOADED", "STALE");
	}

	@Test
	public void expandTurnsFeedIntoTracksAndSavesThem() throws Exception {
		server.serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
		expand710();
		// Read before assertBroadcast removes it: the id equals the archivePath set in
		// expandIntent710.
		assertEquals("Audio516710/playlist_955797_797311_516710", broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertBroadcast(M710 + "broadcast.PLAYLIST_EXPANDED", null);
		// Exactly one request, for the feed; the enclosure URLs become track URIs without being
		// fetched.
		assertEquals(Collections.singletonList(FEED_URL), server.requests);
		// The feed's two audio items come first, in feed order, followed by a stream entry and an
		// asset entry.
		assertEquals("[FILE http://localhost:8000/files/1.wav One First, FILE http://localhost:8000/files/2.wav Two Second, "
				+ "STREAM http://localhost:8000/stream Live radio The live stream of the local server., "
				+ "ASSET outro.wav Outro A closing tone shipped with the app.]", tracks(Audio516710_PlaylistManager.getCurrentPlaylist()).toString());
		// SAVE_AFTER_EXPANDING makes the manager send SAVED after EXPANDED.
		assertBroadcast(M710 + "broadcast.PLAYLIST_SAVED", null);
		assertTrue(app.getFileStreamPath(FILE710).exists());
	}

	@Test
	public void missingFeedEndsInErrorExpanding() throws Exception {
		// No path is served here, so the feed fetch fails, and nothing is saved.
		expand710();
		assertBroadcast(M710 + "broadcast.ERROR", "ERROR_EXPANDING");
		assertFalse(app.getFileStreamPath(FILE710).exists());
	}

	/**
	 * ServiceHost waits until each intent is handled, so it cannot deliver a cancel while the
	 * expand runs: here the manager's intents are delivered on the main thread as Android would,
	 * and the feed request is held (bounded) on its way to the server until the cancel is in.
	 */
	@Test
	public void cancelDuringExpandEndsInCancelledExpanding() throws Exception {
		server.serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		// Kept so the blocking selector can still hand the URI to routeAll's routing once
		// released.
		ProxySelector routed = ProxySelector.getDefault();
		// The manager's worker asks this selector while opening the feed connection. asked tells
		// the test the fetch has begun, and the worker then waits for cancelled.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				asked.countDown();
				try {
					// The wait is bounded, so a failed test cannot hold the worker thread forever.
					cancelled.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return routed.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		ServiceController<Audio516710_PlaylistManager> manager = Robolectric.buildService(Audio516710_PlaylistManager.class).create();
		try {
			manager.withIntent(expandIntent710()).startCommand(0, 1);
			// Ensures the cancel arrives while the expand is under way, not before it starts.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			manager.withIntent(new Intent(M710 + "action.CANCEL", null, app, Audio516710_PlaylistManager.class)).startCommand(0, 2);
			// Releases the held request. The single server request counted below shows that it
			// still went out.
			cancelled.countDown();
			// The outcome is broadcast from the worker thread, so the test polls for it instead of
			// reading it at once.
			host.await(() -> !broadcasts.isEmpty());
			assertBroadcast(M710 + "broadcast.ERROR", "CANCELLED_EXPANDING");
			assertEquals(1, server.requests.size());
			// After a cancel the manager stops itself rather than waiting to be stopped.
			assertTrue(shadowOf(manager.get()).isStoppedBySelf());
		} finally {
			// Released again so that an assertion failing before the first release does not leave
			// the worker waiting the full ten seconds.
			cancelled.countDown();
			manager.destroy();
		}
	}

	/**
	 * The screen is stopped at the end: its receivers would otherwise stay with LocalBroadcastManager.
	 * On a phone 411dp wide the bar has room for Refresh beside Share.
	 */
	@Test
	@Config(qualifiers = "w411dp")
	public void refreshExpandsFeedAgainWhileSpinnerTurns() throws Exception {
		server.serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
		// Launching already loads the feed, so the request count is recorded below rather than
		// assumed to be zero.
		ActivityController<Audio516705> controller = Launcher.launch(Audio516705.class, host);
		try {
			Audio516705 screen = controller.get();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			assertEquals(3, list.getAdapter().getItemCount());
			MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
			// No action view means the spinner is not showing yet.
			assertNull(refresh.getActionView());
			// Only an item shown in the bar can display an action view, which the 411dp width
			// allows.
			assertTrue(((MenuItemImpl) refresh).isActionButton());
			int fetched = server.requests.size();

			assertTrue(screen.onOptionsItemSelected(refresh));
			// Selecting Refresh swaps in a ProgressBar as the item's action view until the expand
			// ends.
			assertTrue(refresh.getActionView() instanceof ProgressBar);
			// Runs the expand the refresh started; its outcome removes the spinner again.
			host.runAll();
			assertEquals(fetched + 1, server.requests.size());
			assertNull(refresh.getActionView());
			// Same row count as before, so the list is rebuilt from the same feed.
			assertEquals(3, list.getAdapter().getItemCount());
		} finally {
			// A full pause, stop and destroy makes the screen unregister its receivers.
			controller.pause().stop().destroy();
		}
	}

	private void load705(long maxAgeMillis) throws InterruptedException {
		// Cleared so that assertBroadcast sees only this request's outcome.
		broadcasts.clear();
		app.startService(new Intent(M705 + "action.LOAD", null, app, Audio516705_PlaylistManager.class)
				.putExtra(X + "FILENAME", FILE705).putExtra(X + "MAX_AGE_MILLISECS", maxAgeMillis));
		host.runAll();
	}

	/**
	 * Seeds the static current playlist with a fresh one whose archivePath the manager reports
	 * back as PLAYLIST_ID. It serves both startService and the direct ServiceController in the
	 * cancel test.
	 */
	private Intent expandIntent710() {
		Playlist.Expander expander = new Playlist.Expander(app);
		expander.archivePath = "Audio516710/playlist_955797_797311_516710";
		Audio516710_PlaylistManager.setCurrentPlaylist(expander.build());
		return new Intent(M710 + "action.EXPAND", null, app, Audio516710_PlaylistManager.class)
				.putExtra(X + "FILES_RES_ID", R.array.Audio516710_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio516710_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio516710_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio516710_track_types)
				.putExtra(X + "FILENAME", FILE710)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private void expand710() throws InterruptedException {
		broadcasts.clear();
		app.startService(expandIntent710());
		host.runAll();
	}

	/** The first broadcast since the request, with its status extra (null: none). */
	private void assertBroadcast(String action, String status) {
		assertFalse("no broadcast", broadcasts.isEmpty());
		assertEquals(action, broadcasts.get(0).getAction());
		assertEquals(status, broadcasts.get(0).getStringExtra(X + "STATUS"));
		// Removing the checked broadcast lets successive calls assert a sequence such as EXPANDED
		// then SAVED.
		broadcasts.remove(0);
	}

	/**
	 * Flattens each item to "TYPE uri title description", so equal lists mean the same tracks in
	 * the same order.
	 */
	private static List<String> tracks(Playlist playlist) {
		List<String> tracks = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			tracks.add(item.type + " " + item.uri + " " + item.title + " " + item.description);
		}
		return tracks;
	}
}
