/*
 * Runs each screen chosen by screens() as its own parameterized test and prints the screen's rows
 * and player state at three points: before a tap on the first row, just after it, and after two
 * idle seconds. Before launch, start() installs two Robolectric hooks that share the decoded map.
 * The descriptor transform turns a descriptor and offset into a key and stores the WAV length read
 * through it. The media-info provider looks that key up, or else treats it as a URL and downloads
 * it. wav() parses the RIFF chunks for both paths, and tearDown's stopAll() ends the services that
 * ServiceHost started.
 */
package com.dalrirex.teretere.rajab192;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric and prints what each screen shows; not part of `mvn test`.
 *
 *     python3 stubs/server.py & mvn -q test -Dtest=StartApp [-Dscreen=Audio516705]; kill $!
 *
 * It does the host's part only: it starts a screen through its launcher entry (Launcher, with
 * ServiceHost running the services it starts), decodes for ShadowMediaPlayer what each data source
 * holds (a WAV file's length from its header and size, read from the asset or downloaded), taps the
 * first row and lets two seconds pass. The feeds are expanded from the stubs server on localhost:8000.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartApp {

	private static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(
			Audio516677.class, Audio516681.class, Audio516705.class, Audio516710.class);

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// A null or empty property keeps all four screens, while -Dscreen=Audio516705 keeps only
		// the screen whose simple name is equal to it.
		String only = System.getProperty("screen");
		List<Object[]> screens = new ArrayList<Object[]>();
		for (Class<? extends Activity> screen : SCREENS) {
			if (only == null || only.isEmpty() || only.equals(screen.getSimpleName())) {
				screens.add(new Object[] { screen });
			}
		}
		// A name that matches no screen fails here and lists the choices, instead of running no
		// test at all.
		if (screens.isEmpty()) {
			throw new IllegalArgumentException("no screen " + only + "; the screens are " + SCREENS);
		}
		return screens;
	}

	private final Class<? extends Activity> screen;
	private final ServiceHost host = new ServiceHost();
	/** What the data sources opened from file descriptors hold, by their DataSource key. */
	private final Map<String, MediaInfo> decoded = new HashMap<String, MediaInfo>();

	public StartApp(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@After
	public void tearDown() {
		host.stopAll();
	}

	@Test
	public void start() throws Exception {
		try {
			// Probing the port first makes a missing server fail with a hint, rather than with an
			// IOException raised later inside download().
			new Socket("localhost", 8000).close();
		} catch (IOException e) {
			throw new AssertionError("nothing listens on localhost:8000: start the stubs server (python3 stubs/server.py)", e);
		}
		// Both hooks are set before launch because the screen may build its data sources while it
		// starts or after the tap.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String key = fd + "@" + offset;
			decoded.put(key, decode(fd, offset));
			return key;
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The key is the data source's string form: a descriptor key from the transform above,
			// otherwise the URL the player was given.
			String key = ReflectionHelpers.getField(source, "dataSource");
			return decoded.containsKey(key) ? decoded.get(key) : download(key);
		});

		Activity activity = Launcher.launch(screen, host).get();
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		StringBuilder out = new StringBuilder("\n== " + screen.getSimpleName() + ": " + title(activity) + "\nrows:\n");
		// Only rows the RecyclerView has laid out as children are listed, not every item of its
		// adapter.
		for (int i = 0; i < rows.getChildCount(); i++) {
			out.append("  ").append(text(rows.getChildAt(i), R.id.row_title)).append('\n');
		}
		show(activity, out.append("before the tap:\n"));
		// With an empty list there is nothing to tap, so only the state before the tap is printed.
		if (rows.getChildCount() > 0) {
			rows.getChildAt(0).performClick();
			// The tap may start services, which only run through the host, so they must run before
			// the screen is read.
			host.runAll();
			show(activity, out.append("tapped the first row:\n"));
			// Advancing the main looper's clock by two seconds runs what was posted with a delay,
			// and the following runAll() handles any service started meanwhile.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			host.runAll();
			show(activity, out.append("2 s later:\n"));
		}
		System.out.println(out);
	}

	private static void show(Activity activity, StringBuilder out) {
		View screen = activity.getWindow().getDecorView();
		out.append("  now playing: ").append(text(screen, R.id.track_title))
				.append(", time ").append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total))
				.append("\n  play ").append(visibility(activity, R.id.play)).append(", pause ").append(visibility(activity, R.id.pause))
				.append(", shuffle ").append(indicator(activity, R.id.indicator_shuffle))
				.append(", repeat ").append(indicator(activity, R.id.indicator_repeat)).append('\n');
	}

	private static String title(Activity activity) {
		// An AppCompat screen with a support action bar shows that bar's title, and any other
		// screen shows the activity title.
		CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
				? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
		return String.valueOf(title);
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// The output tells three cases apart: no such view, a view that is not visible, and its
		// text in quotes.
		return view == null ? "(none)" : view.getVisibility() != View.VISIBLE ? "(hidden)" : "\"" + view.getText() + "\"";
	}

	private static String visibility(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view == null ? "(none)" : view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	private static String indicator(Activity activity, int id) {
		ImageView view = (ImageView) activity.findViewById(id);
		if (view == null) {
			return "(none)";
		}
		// The resource id is 0 when the drawable was not created from a resource, and that case
		// prints "(no icon)".
		int icon = shadowOf(view.getDrawable()).getCreatedFromResId();
		ColorFilter filter = view.getColorFilter();
		// A tint is printed only for a PorterDuff filter, as eight hex digits of ARGB, for example
		// #FF00FF00.
		return (icon != 0 ? activity.getResources().getResourceEntryName(icon) : "(no icon)")
				+ (filter instanceof PorterDuffColorFilter ? String.format(", tint #%08X", ((PorterDuffColorFilter) filter).getColor()) : "")
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)");
	}

	/** The asset's bytes from offset on, as the device's decoder reads them through the descriptor. */
	private static MediaInfo decode(FileDescriptor fd, long offset) {
		try {
			FileChannel channel = new FileInputStream(fd).getChannel();
			// At most 64 KiB of header is read from the offset; the size passed on runs from the
			// offset to the end of the file, so wav() limits it by the data chunk's own length.
			ByteBuffer head = ByteBuffer.allocate((int) Math.min(65536, channel.size() - offset));
			channel.read(head, offset);
			return wav(new ByteArrayInputStream(head.array()), channel.size() - offset, fd + "@" + offset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Downloads the source's header (a stream is left after it). */
	private static MediaInfo download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
				}
				InputStream in = connection.getInputStream();
				try {
					// getContentLengthLong() gives -1 when the length is unknown, and then wav()
					// uses the chunk length alone.
					return wav(in, connection.getContentLengthLong(), url);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A WAV file's length: its data chunk's bytes (no more than the size holds, when it is known)
	 * over the byte rate of its fmt chunk. A stream's header gives the longest length a WAV file has.
	 */
	private static MediaInfo wav(InputStream in, long size, String source) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] id = new byte[4];
		data.readFully(id);
		// The RIFF size field is skipped, because the length comes from the data chunk.
		readInt(data);
		byte[] wave = new byte[4];
		data.readFully(wave);
		if (!"RIFF".equals(new String(id, "US-ASCII")) || !"WAVE".equals(new String(wave, "US-ASCII"))) {
			throw new IOException("not a WAV file: " + source);
		}
		// read counts the bytes consumed so far, which is 12 after the RIFF id, its size and WAVE.
		long read = 12;
		long byteRate = 0;
		while (true) {
			data.readFully(id);
			// Chunk lengths are unsigned 32-bit values, so the mask keeps lengths above 2 GiB
			// positive.
			long length = readInt(data) & 0xFFFFFFFFL;
			read += 8;
			String chunk = new String(id, "US-ASCII");
			if ("data".equals(chunk)) {
				// For example, with a data length of 88200, a size of 80044, read at 44 and a byte
				// rate of 44100, bytes becomes min(88200, 80000) = 80000, and 80000 * 1000 / 44100
				// gives 1814 ms.
				long bytes = size >= 0 ? Math.min(length, size - read) : length;
				if (byteRate == 0) {
					throw new IOException("no fmt chunk before the data: " + source);
				}
				return new MediaInfo((int) Math.min(Integer.MAX_VALUE, bytes * 1000 / byteRate), 0);
			}
			if ("fmt ".equals(chunk)) {
				// Format, channels and sample rate take 8 bytes before the byte rate, so 12 bytes
				// of the chunk are consumed here and the rest is skipped below.
				data.readFully(new byte[8]);
				byteRate = readInt(data) & 0xFFFFFFFFL;
				length -= 12;
			}
			// Chunks are padded to an even length, so a 5-byte chunk skips 6 bytes.
			data.readFully(new byte[(int) (length + (length & 1))]);
			read += length + (length & 1);
		}
	}

	private static int readInt(DataInputStream data) throws IOException {
		// WAV fields are little-endian while DataInputStream reads big-endian, hence the reversal.
		return Integer.reverseBytes(data.readInt());
	}
}
