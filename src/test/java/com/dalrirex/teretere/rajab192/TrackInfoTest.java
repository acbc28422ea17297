package com.dalrirex.teretere.rajab192;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The "Track info" entry of a row's context menu, chosen as a user does (long press, then the
 * entry): 710's stream through AudioItemCallback, 681's through Audio516681_AudioItemCallback,
 * 677's, 681's and 705's assets through their TrackInfoLoadedCallback (705's after a rotation). The
 * shipped playlists name the stand-in server at localhost:8000; the screens run on them as shipped
 * and the test's server answers in its place (routeAll: 710's feed must be read before its list
 * exists). The cancel test alone points the stream at a server that never answers, through the
 * screen's own list.
 */
// instrumentedPackages gives this class a sandbox of its own: in one shared with other test
// classes, screens already built there keep the plain ShadowActivity.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.dalrirex.teretere.rajab192")
public class TrackInfoTest {

	/**
	 * Robolectric's ShadowActivity keeps showDialog's dialogs in a map of its own: removeDialog
	 * leaves the dialog on screen, onPrepareDialog runs only when a dialog is created, and nothing
	 * is saved or restored with the activity. The screens rely on Activity's own managed dialogs,
	 * so these calls run Activity's real code.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(DirectDialogs.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void showDialog(int id) {
			reflector(DirectDialogs.class, realActivity).showDialog(id);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(DirectDialogs.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(DirectDialogs.class, realActivity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface DirectDialogs {

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
			+ "<item><title>Episode</title><enclosure url=\"http://localhost:8000/files/episode.wav\"/></item>"
			+ "</channel></rss>";

	private final ServiceHost host = new ServiceHost();
	private LocalHttpServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalHttpServer();
	}

	@After
	public void tearDown() {
		host.stopAll();
		server.close();
	}

	@Test
	public void streamShowsItsServersStatusPage() throws Exception {
		server.serve("/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
		server.serve("/7.html", "text/html",
				"<html><body>12,1,30,100,9,128,Song, with comma &amp; more</body></html>".getBytes("UTF-8"));
		server.routeAll();
		Audio516710 screen = Launcher.launch(Audio516710.class, host).get();
		host.await(() -> item(screen, 1) != null);

		chooseTrackInfo(screen, 1);
		Dialog info = awaitInfo();
		assertEquals("Live radio\n\nSong, with comma & more", text(info, R.id.title_text));
		assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbit/s",
				text(info, R.id.shoutcast_text));
		assertEquals("http://localhost:8000/7.html", server.requests.get(server.requests.size() - 1));
	}

	@Test
	public void streamWithoutStatusPageShowsTitleAndDescriptionThenIsNotFetchedAgain() throws Exception {
		// The server answers every path with audio: it has no status page.
		server.serve("/", "audio/mpeg", new byte[2048]);
		server.routeAll();
		Audio516681 screen = Launcher.launch(Audio516681.class, host).get();

		chooseTrackInfo(screen, 0);
		Dialog info = awaitInfo();
		assertTitleAndDescriptionOnly(info);
		((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(info.isShowing());

		chooseTrackInfo(screen, 0);
		ShadowLooper.idleMainLooper();
		assertSame(info, ShadowDialog.getLatestDialog());
		assertTrue(info.isShowing());
		assertTitleAndDescriptionOnly(info);
		assertEquals(Arrays.asList("http://localhost:8000/7.html"), server.requests);
	}

	@Test
	public void assetShowsTheTagsOfItsFile() throws Exception {
		Audio516677 screen = Launcher.launch(Audio516677.class, host).get();
		tag(screen, "Audio516677/playlist_955797_797311_516677/tone-e.wav", "The Tones", "Scales", "1999");

		chooseTrackInfo(screen, 1);
		Dialog info = awaitInfo();
		assertEquals("E tone", text(info, R.id.title_text));
		assertEquals("The Tones", text(info, R.id.artist_text));
		assertEquals("Scales", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals("A short tone in E, shipped with the app.", text(info, R.id.description_text));
	}

	@Test
	public void cancellingTheWaitCancelsTheLookup() throws Exception {
		// A server that takes the connection and never answers.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		CompletableFuture<Socket> taken = CompletableFuture.supplyAsync(() -> {
			try {
				return silent.accept();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		try {
			Audio516681 screen = Launcher.launch(Audio516681.class, host).get();
			item(screen, 0).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";

			chooseTrackInfo(screen, 0);
			Dialog waiting = ShadowDialog.getLatestDialog();
			assertTrue(waiting.isShowing());
			AsyncTask<?, ?, ?> lookup = screen.pendingTask;
			waiting.cancel();
			ShadowLooper.idleMainLooper();
			// The server hangs up: a lookup still running would now end and show the info dialog.
			silent.close();
			taken.get(10, TimeUnit.SECONDS).close();
			assertTrue(lookup.isCancelled());
			assertFalse(waiting.isShowing());
			host.await(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
			assertSame(waiting, ShadowDialog.getLatestDialog());
		} finally {
			silent.close();
		}
	}

	@Test
	public void openInfoDialogShowsTheSameFieldsAfterRotation() throws Exception {
		ActivityController<Audio516681> controller = Launcher.launch(Audio516681.class, host);
		tag(controller.get(), "Audio516681/playlist_955797_797311_516681/chime.wav", "Bells", "Hours", "2004");
		chooseTrackInfo(controller.get(), 1);
		awaitInfo();

		controller.recreate();
		host.runAll();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertSame(controller.get(), info.getOwnerActivity());
		assertEquals("Chime", text(info, R.id.title_text));
		assertEquals("Bells", text(info, R.id.artist_text));
		assertEquals("Hours", text(info, R.id.album_text));
		assertEquals("2004", text(info, R.id.year_text));
		assertEquals("A chime shipped with the app.", text(info, R.id.description_text));
		controller.pause().stop().destroy();

		// Rotated while an asset's tags are still being read, on a screen whose list comes later
		// from its playlist service: the restored lookup reads them again.
		server.serve("/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
		server.routeAll();
		ActivityController<Audio516705> feedScreen = Launcher.launch(Audio516705.class, host);
		tag(feedScreen.get(), "Audio516705/playlist_955797_797311_516705/intro.wav", "Host", "Show", "2021");
		chooseTrackInfo(feedScreen.get(), 1);
		feedScreen.recreate();
		Dialog assetInfo = awaitInfo();
		assertSame(feedScreen.get(), assetInfo.getOwnerActivity());
		assertEquals("Intro", text(assetInfo, R.id.title_text));
		assertEquals("Host", text(assetInfo, R.id.artist_text));
	}

	/** The item behind a row of the screen's list; null until the list has it. */
	private static AudioItem item(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	/**
	 * Gives an asset's bytes tags, as the device's decoder would read them. The shadow keys a
	 * descriptor by the object itself, and the screen opens its own; an asset is known by its
	 * offset in the package.
	 */
	private static void tag(Activity screen, String asset, String artist, String album, String year) throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor afd = screen.getAssets().openFd(asset);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Long-presses the row and picks "Track info" in the context menu that opens. */
	private static void chooseTrackInfo(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(list.getChildAt(position).performLongClick());
		ShadowLooper.idleMainLooper();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String entry = screen.getString(R.string.audio_context_menu_track_info);
		for (int i = 0; i < menu.getCount(); i++) {
			if (entry.equals(menu.getItemAtPosition(i).toString())) {
				menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no " + entry + " in the context menu");
	}

	/** The track-info dialog, once the lookup has ended and it shows in place of the waiting one. */
	private Dialog awaitInfo() throws InterruptedException {
		host.await(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog info = ShadowDialog.getLatestDialog();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertTrue(dialog == info || !dialog.isShowing());
		}
		return info;
	}

	private static void assertTitleAndDescriptionOnly(Dialog info) {
		assertEquals("Live radio", text(info, R.id.title_text));
		assertEquals("The live stream of the local server.", text(info, R.id.description_text));
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			assertNull(text(info, id));
		}
	}

	/** The text a field shows, or null when it is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}

