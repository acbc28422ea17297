/*
 * Runs once for each screen listed by screens(). Each run serves FEED from a local server that
 * gets every HTTP request, then launches the screen through Launcher. It then compares the
 * RecyclerView's row titles, in order, with a list built from that screen's title and type arrays.
 * A "feed" entry stands for the two episode titles in FEED, and any other entry stands for its own
 * title.
 */
package com.dalrirex.teretere.rajab192;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Each screen started through its launcher entry shows its playlist. The shipped feed URL
 * (localhost:8000) reaches the test's own server (LocalHttpServer.routeAll); the app's resources
 * stay as shipped.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * The expected rows take this feed's two item titles, Episode 1 and Episode 2, in this order.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title>"
			+ "<item><title>Episode 1</title><description>One</description>"
			+ "<enclosure url=\"http://localhost:8000/files/e1.wav\" type=\"audio/wav\"/></item>"
			+ "<item><title>Episode 2</title><description>Two</description>"
			+ "<enclosure url=\"http://localhost:8000/files/e2.wav\" type=\"audio/wav\"/></item>"
			+ "</channel></rss>";

	/**
	 * The {0} pattern names each run after its screen class.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row gives a screen class and the ids of its titles and types arrays. Both arrays
		// must be the same length, since they are indexed together.
		return Arrays.asList(new Object[][] {
				{ Audio516677.class, R.array.Audio516677_track_titles, R.array.Audio516677_track_types },
				{ Audio516681.class, R.array.Audio516681_track_titles, R.array.Audio516681_track_types },
				{ Audio516705.class, R.array.Audio516705_track_titles, R.array.Audio516705_track_types },
				{ Audio516710.class, R.array.Audio516710_track_titles, R.array.Audio516710_track_types },
		});
	}

	private final Class<? extends Activity> screen;
	private final int titlesResId;
	private final int typesResId;
	private final ServiceHost host = new ServiceHost();
	private LocalHttpServer server;

	public LaunchTest(Class<? extends Activity> screen, int titlesResId, int typesResId) {
		this.screen = screen;
		this.titlesResId = titlesResId;
		this.typesResId = typesResId;
	}

	@After
	public void tearDown() {
		host.stopAll();
		if (server != null) {
			server.close();
		}
	}

	@Test
	public void showsItsPlaylist() throws Exception {
		server = new LocalHttpServer();
		server.serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
		// tearDown closes the server, which also restores the JVM's earlier proxy selector.
		server.routeAll();

		Activity activity = Launcher.launch(screen, host).get();

		List<String> expected = new ArrayList<String>();
		String[] titles = activity.getResources().getStringArray(titlesResId);
		String[] types = activity.getResources().getStringArray(typesResId);
		// titles[i] and types[i] describe the same entry. For example, titles [A, F, C] with types
		// [x, feed, x] give [A, Episode 1, Episode 2, C].
		for (int i = 0; i < titles.length; i++) {
			if ("feed".equals(types[i])) {
				expected.addAll(Arrays.asList("Episode 1", "Episode 2"));
			} else {
				expected.add(titles[i]);
			}
		}
		assertEquals(expected, rows(activity));
	}

	private static List<String> rows(Activity activity) {
		// Only the first RecyclerView found is read. Its attached children are counted, so rows
		// not laid out are not seen.
		RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	/**
	 * Searches depth first in child order. It returns the view itself when it matches, else the
	 * first match below it, or null.
	 */
	private static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
