/*
 * Tests Playlist's navigation on lists built by Expander from asset-only entries. step builds a
 * fresh four-track list, sets the start index and applies one move, then reports whether the move
 * happened and the resulting index. The shuffle test walks a shuffled eight-track list forward to
 * its end and then back to its start.
 */
package com.dalrirex.teretere.rajab192;

import com.dalrirex.teretere.rajab192.Playlist.AdvanceReason;
import com.dalrirex.teretere.rajab192.Playlist.PlaylistOrder;
import com.dalrirex.teretere.rajab192.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The play-order rules of Playlist, on lists built by the manager-side Expander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Each step from a start index gives "moved:index". Steps: previous from the first track and
	 * a manual next from the last (the end of a track is PlaybackTest's).
	 */
	@Test
	public void advanceAndPreviousFollowRepeatModeAtBothEnds() {
		// One string per RepeatMode, indexed through values(), so the order OFF, ONE_TRACK,
		// ALL_TRACKS matters. In a four-track list only ALL_TRACKS wraps: previous from 0 goes to
		// 3, and next from 3 goes to 0.
		String[] expected = {
				"OFF false:0 false:3",
				"ONE_TRACK false:0 false:3",
				"ALL_TRACKS true:3 true:0"};
		for (int i = 0; i < expected.length; i++) {
			RepeatMode mode = RepeatMode.values()[i];
			assertEquals(expected[i], mode
					+ step(mode, 0, Playlist::previous)
					+ step(mode, 3, p -> p.advance(AdvanceReason.MANUAL)));
		}
	}

	@Test
	public void shuffleVisitsEveryTrackOnceFromCurrentAndStepsBackTheSameWay() {
		Playlist playlist = list(8, RepeatMode.OFF);
		playlist.order = PlaylistOrder.SHUFFLE;
		// Set before shuffle, so the shuffled order begins at track 5, as asserted below.
		playlist.setCurrentIndex(5);
		playlist.shuffle();
		List<Integer> visited = new ArrayList<Integer>();
		visited.add(playlist.getCurrentIndex());
		// With RepeatMode.OFF, advance returns false at the end of the shuffled order, which ends
		// the loop after eight visits.
		while (playlist.advance(AdvanceReason.MANUAL)) {
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(Integer.valueOf(5), visited.get(0));
		assertEquals(8, visited.size());
		assertEquals(8, visited.stream().distinct().count());

		// Starts from the second-to-last visit, because the playlist already stands on the last
		// one.
		for (int i = visited.size() - 2; i >= 0; i--) {
			assertTrue(playlist.previous());
			assertEquals(visited.get(i), Integer.valueOf(playlist.getCurrentIndex()));
		}
		// At the first track of the shuffled order, previous has nowhere to go.
		assertFalse(playlist.previous());
	}

	private static String step(RepeatMode mode, int from, Predicate<Playlist> move) {
		Playlist playlist = list(4, mode);
		playlist.setCurrentIndex(from);
		return " " + move.test(playlist) + ":" + playlist.getCurrentIndex();
	}

	/** As the manager expands a list: here asset entries only. */
	private static Playlist list(int size, RepeatMode mode) {
		String[] files = new String[size];
		String[] titles = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".wav";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		// Titles are passed again as the descriptions; every entry is an asset.
		Playlist.Expander expander = new Playlist.Expander("Audio516677/list", "list");
		expander.order = PlaylistOrder.SEQUENTIAL;
		expander.repeatMode = mode;
		return expander.expand(files, titles, titles, types).build();
	}
}
