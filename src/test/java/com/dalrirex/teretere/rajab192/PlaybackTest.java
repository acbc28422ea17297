/*
 * Drives the playback screens through Launcher and the test host, then checks the views and the
 * AudioService reached through its binder. Each action helper (tap, click, menu, play) ends with
 * host.runAll, so the service's work has run before any assertion. setUp registers the lengths the
 * shadow player reports: assets are keyed by their WAV length as "wav:<ms>", and only 1000 ms is
 * known. REMOTE lasts 3000 ms and STREAM never ends. lastPlayer holds the shadow of the player
 * created most recently, so a test can fire its error listener.
 */
package com.dalrirex.teretere.rajab192;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as the screens drive it: screens start through their launcher entry, the user taps rows,
 * buttons and menu items, and AudioService plays through MediaPlayer. ShadowMediaPlayer plays the
 * device's decoder: an asset's length comes from its WAV header, the remote file (3 s, as the stub
 * server makes it) and the stream are declared by URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * The media info in setUp is looked up by these URLs, so they must equal the sources
	 * AudioService sets.
	 */
	private static final String REMOTE = "http://localhost:8000/files/tone-440.wav";
	private static final String STREAM = "http://localhost:8000/stream";

	private final ServiceHost host = new ServiceHost();
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private ShadowMediaPlayer lastPlayer;

	@Before
	public void setUp() {
		// Every file-descriptor source is named by its WAV length, so assets of equal length share
		// one media info. For example, a 1 s tone gives "wav:1000".
		DataSource.setFileDescriptorTransform((fd, offset) -> "wav:" + wavMillis(fd, offset));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("wav:1000"), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(3000, 0));
		// A live stream does not end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(Integer.MAX_VALUE, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
	}

	@After
	public void tearDown() {
		host.stopAll();
	}

	@Test
	public void tapPlaysTrackAndShowsItsTimes() throws Exception {
		launch(Audio516677.class);
		// Row 2 is the remote track. Its 3000 ms length shows as 0:03 in time_total.
		tap(2);
		assertEquals("Download tone", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("0:03", text(R.id.time_total));
		// Two seconds of looper time bring the position to 2000 ms, shown as 0:02.
		play(2000);
		assertEquals("0:02", text(R.id.time_current));
	}

	/** AspectRatioImageView sizes the row's marker from its fixed height by its image's aspect. */
	@Test
	public void rowMarkerKeepsItsImageAspect() throws Exception {
		launch(Audio516677.class);
		ImageView marker = (ImageView) row(0).findViewById(R.id.row_state);
		Drawable image = marker.getDrawable();
		// Expected width is the measured height × intrinsic width / intrinsic height, within 1 px.
		// For example, a 48 px tall marker with a 24×12 image should be 96 px wide.
		assertEquals((double) marker.getMeasuredHeight() * image.getIntrinsicWidth() / image.getIntrinsicHeight(),
				marker.getMeasuredWidth(), 1);
	}

	@Test
	public void controlsPauseResumeStepAndStop() throws Exception {
		launch(Audio516677.class);
		tap(1);
		play(500);
		click(R.id.pause);
		// The paused position is kept so the resume can be checked not to go back.
		int paused = service().getCurrentPosition();
		assertTrue(service().isPaused());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));

		click(R.id.play);
		assertTrue(service().isPlaying());
		assertTrue(service().getCurrentPosition() >= paused);
		assertTrue(shown(R.id.pause));

		// From row 1, next moves to row 2 and prev returns to row 1, and playback continues
		// through both.
		click(R.id.next);
		assertEquals("Download tone", text(R.id.track_title));
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals("E tone", text(R.id.track_title));
		assertTrue(service().isPlaying());

		// Stop is a menu item. Afterwards the title falls back to the no_track string.
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void movingSeekBarSeeks() throws Exception {
		launch(Audio516677.class);
		tap(2);
		// setProgressInternal is called by reflection with fromUser true to act like a drag, so
		// the screen's change listener sees a user change.
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, screen.findViewById(R.id.seekbar), "setProgressInternal",
				ClassParameter.from(int.class, 2000), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		host.runAll();
		// The position may move slightly past 2000 before it is read, so up to 100 ms more is
		// accepted.
		assertTrue(service().getCurrentPosition() >= 2000 && service().getCurrentPosition() < 2100);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void endedTrackAdvancesByRepeatMode() throws Exception {
		launch(Audio516677.class);
		// Row 0 is a 1 s asset. When it ends, playback moves on to the next track, E tone.
		tap(0);
		play(1000);
		assertEquals("E tone", text(R.id.track_title));

		// Under single repeat, E tone starts again after its 1 s instead of advancing.
		menu(R.id.repeat_mode_single);
		play(1000);
		assertEquals("E tone", text(R.id.track_title));
		assertTrue(service().isPlaying());

		menu(R.id.repeat_mode_all);
		// Under repeat all, the 3 s remote track ends and playback wraps round to A tone.
		tap(2);
		play(3000);
		assertEquals("A tone", text(R.id.track_title));

		menu(R.id.repeat_mode_off);
		// With repeat off, the end of the same track stops playback and shows the play button
		// again.
		tap(2);
		play(3000);
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void sourceThatFailsToPrepareShowsError() throws Exception {
		// A negative preparation delay means the shadow player never finishes preparing, so the
		// test fires the error listener itself.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(REMOTE)).setPreparationDelay(-1);
		launch(Audio516677.class);
		tap(2);
		lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		host.runAll();
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), text(R.id.track_title));
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeatModesAreShownAndKept() throws Exception {
		launch(Audio516677.class);
		// The indicator's colour filter reflects the shuffle mode, so filters are compared before
		// and after each switch.
		ColorFilter sequential = ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylistOrder());
		ColorFilter shuffled = ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
		assertNotEquals(sequential, shuffled);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service().getPlaylistOrder());
		assertEquals(sequential, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		menu(R.id.shuffle_mode_on);

		// The repeat icon is identified by the resource id its drawable was created from.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		menu(R.id.repeat_mode_single);

		// Destroying and relaunching the screen shows that the last modes chosen, shuffle on and
		// single repeat, were kept.
		controller.pause().stop().destroy();
		launch(Audio516677.class);
		assertEquals(shuffled, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
	}

	@Test
	public void shareSendsListeningToText() throws Exception {
		launch(Audio516677.class);
		tap(0);
		menu(R.id.share);
		assertEquals("Listening to A tone", sharedText());

		// The row's context menu is built by hand, and the item taken is the last one with group
		// id 4.
		ContextMenuBuilder contextMenu = new ContextMenuBuilder(screen);
		row(2).createContextMenu(contextMenu);
		MenuItem share = null;
		for (int i = 0; i < contextMenu.size(); i++) {
			if (contextMenu.getItem(i).getGroupId() == 4) {
				share = contextMenu.getItem(i);
			}
		}
		screen.onContextItemSelected(share);
		// This time the text also holds REMOTE after the title.
		assertEquals("Listening to Download tone " + REMOTE, sharedText());
	}

	@Test
	public void streamScreenPlaysAndSharesItsStream() throws Exception {
		launch(Audio516681.class);
		tap(0);
		assertEquals("Live radio", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		// isStreaming separates the live stream from a track. The stream's share text ends with
		// STREAM.
		assertTrue(service().isStreaming());
		menu(R.id.share);
		assertEquals("Listening to Live radio " + STREAM, sharedText());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
		// The intent is built by hand to carry the AutoPlayTrack extra. Binds are served before
		// setup, as Launcher does.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Audio516677.class).putExtra("AutoPlayTrack", 1);
		host.serveBinds(AudioService.class);
		screen = Robolectric.buildActivity(Audio516677.class, intent).setup().get();
		host.runAll();
		assertEquals("E tone", text(R.id.track_title));
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertTrue(service().isPlaying());
	}

	@Test
	public void goToCurrentTrackShowsToast() throws Exception {
		launch(Audio516677.class);
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	private void launch(Class<? extends Activity> screenClass) throws InterruptedException {
		controller = Launcher.launch(screenClass, host);
		screen = controller.get();
	}

	private AudioService service() {
		// Each call binds again through the host and reads the weak reference at once.
		return (AudioService) ((ServiceBinder) host.bind(AudioService.class)).serviceRef.get();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
		// position must be on screen.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tap(int position) throws InterruptedException {
		row(position).performClick();
		host.runAll();
	}

	private void click(int id) throws InterruptedException {
		screen.findViewById(id).performClick();
		host.runAll();
	}

	private void menu(int id) throws InterruptedException {
		shadowOf(screen).clickMenuItem(id);
		host.runAll();
	}

	/** Lets the players run for ms of clock time. */
	private void play(long ms) throws InterruptedException {
		// Advances the main looper's clock by ms and runs what falls due, which moves the shadow
		// players on. The host then runs the services' work.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		host.runAll();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private int repeatIcon() {
		return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	private String sharedText() {
		// getNextStartedActivity takes the oldest started intent not yet read, so shares are read
		// one by one in order.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** What a decoder reads from a WAV header: the data size over the byte rate. */
	private static long wavMillis(FileDescriptor fd, long offset) {
		// Holds a canonical 44-byte little-endian WAV header, with the byte rate at offset 28 and
		// the data size at offset 40.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		try {
			// A positional read at the asset's offset, which leaves the descriptor's own position
			// unchanged.
			new FileInputStream(fd).getChannel().read(header, offset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Length in ms is the data size × 1000 / byte rate, truncated. For example, 88200 data
		// bytes at 88200 bytes/s give 1000 ms.
		return header.getInt(40) * 1000L / header.getInt(28);
	}
}
