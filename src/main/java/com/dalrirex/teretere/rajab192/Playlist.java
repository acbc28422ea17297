package com.dalrirex.teretere.rajab192;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.dalrirex.teretere.rajab192.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio tracks with a current index, a play order and a repeat mode. Lists are made by
 * an Expander (from the *_track_* resource arrays, or by the playlist manager expanding their
 * podcast feeds) or read back from a file by a Loader.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/** MANUAL is the user's next; TRACK_ENDED is the player's own advance, which ONE_TRACK repeats. */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/** Identity of the list: the assets folder path it was built for. Kept through expansion. */
	public String id;
	public String name;
	/** Folder of the list's asset tracks inside the APK assets. */
	public String folder;
	public String ownerClassName;
	public LoadMode loadMode;
	public PlaylistOrder order;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String title;
	public String creator;
	public String artist;
	public String description;
	public String location;
	public String genre;
	public String source;
	public String type;
	public String language;
	public String imagesUrl;
	public String audioUrl;
	public String audioFileExt;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** The shuffle play order: item indexes. The items themselves keep their positions. */
	private int[] shuffleOrder;

	Playlist() {
	}

	/** True when one of the track types is a podcast feed, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromName(types[i]) == TrackType.FEED && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Called before a screen hands its list to the service. A list needs no preparation. */
	public static void prepareSync() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** Null when the index is out of range. */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** Index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical list (the same id), whichever copy it is. False for null. */
	public boolean isSameAs(Playlist other) {
		return other != null && (id != null ? id.equals(other.id) : other.id == null);
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	/** True when both step through their tracks in one shuffle order, e.g. when they are one list. */
	public boolean hasSameOrder(Playlist other) {
		return this == other || (other != null && shuffleOrder != null && Arrays.equals(shuffleOrder, other.shuffleOrder));
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		shuffleOrder = new int[indexes.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = indexes.get(i);
		}
	}

	/** Item indexes in play order. */
	private int[] playOrder() {
		if (order == PlaylistOrder.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private static int positionOf(int[] playOrder, int index) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	// Returns true when there is a next track (now the current index); false leaves the index as it was.
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		if (position + 1 < playOrder.length) {
			currentIndex = playOrder[position + 1];
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[0];
			return true;
		}
		return false;
	}

	// Returns true when there is a previous track (now the current index); false leaves the index as it was.
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		if (position == -1) {
			currentIndex = playOrder[0];
			return true;
		}
		if (position > 0) {
			currentIndex = playOrder[position - 1];
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[playOrder.length - 1];
			return true;
		}
		return false;
	}

	/**
	 * Builds a Playlist. On the activity side it is given archivePath (the playlist's assets
	 * folder, which also becomes the list's id) and, for a list that needs no expanding, the tracks
	 * of fromResources. On the manager side it keeps the id and name of the list it expands, and
	 * expand turns each podcast feed into the feed's audio files.
	 */
	public static class Expander {

		private enum State {
			PENDING, RUNNING, DONE
		}

		private static final int CONNECT_TIMEOUT_MILLIS = 15000;
		private static final int READ_TIMEOUT_MILLIS = 30000;

		public String archivePath;
		public String ownerClassName;
		public LoadMode loadMode;
		public PlaylistOrder order;
		public RepeatMode repeatMode;
		public String title;
		public String creator;
		public String artist;
		public String description;
		public String location;
		public String genre;
		public String source;
		public String type;
		public String language;
		public String imagesUrl;
		public String audioUrl;
		public String audioFileExt;

		private String id;
		private String name;
		private String folder;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private boolean failed;

		/** Activity side. The context is not kept: fromResources is given its own. */
		public Expander(Context context) {
		}

		/** Manager side: the expanded list keeps this id and name, and its folder is the id. */
		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
			this.folder = id;
		}

		/** Adds one track per entry of the four arrays. */
		public Expander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(TrackType.fromName(types[i]), files[i], titles[i], descriptions[i]));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four arrays, a feed entry giving one file track per enclosure of
		 * the feed. It stops between entries once cancelled. A failed feed makes build() give null.
		 */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					TrackType trackType = TrackType.fromName(trackTypes[i]);
					if (trackType == TrackType.FEED) {
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(trackType, files[i], titles[i], descriptions[i]));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			}
			state = State.DONE;
			return this;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " from " + url);
				}
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					readFeedItems(parser);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/** Each RSS item with an enclosure becomes a file track with the item's title and description. */
		private void readFeedItems(XmlPullParser parser) throws IOException, XmlPullParserException {
			AudioItem item = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("item".equals(tag)) {
						item = new AudioItem(TrackType.FILE, null, null, null);
					} else if (item != null) {
						if ("title".equals(tag)) {
							item.title = parser.nextText();
						} else if ("description".equals(tag)) {
							item.description = parser.nextText();
						} else if ("enclosure".equals(tag)) {
							item.uri = parser.getAttributeValue(null, "url");
						}
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
					if (item != null && item.uri != null) {
						items.add(item);
					}
					item = null;
				}
			}
		}

		/** Null when expand failed. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = archivePath != null ? archivePath : id;
			playlist.folder = archivePath != null ? archivePath : folder;
			playlist.name = name;
			playlist.ownerClassName = ownerClassName;
			playlist.loadMode = loadMode;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.title = title;
			playlist.creator = creator;
			playlist.artist = artist;
			playlist.description = description;
			playlist.location = location;
			playlist.genre = genre;
			playlist.source = source;
			playlist.type = type;
			playlist.language = language;
			playlist.imagesUrl = imagesUrl;
			playlist.audioUrl = audioUrl;
			playlist.audioFileExt = audioFileExt;
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** May be called from the main thread; expand sees it before its next entry. */
		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. The file holds the time it
	 * was saved ("timestamp", milliseconds since the epoch), which load reads first so the manager
	 * can check the age before readPlaylist builds the list.
	 */
	public static class Loader {

		public enum LoadState {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		private static final String KEY_TIMESTAMP = "timestamp";
		private static final String KEY_PLAYLIST = "playlist";
		private static final String KEY_ITEMS = "items";

		/** Set to CANCELLED from the main thread to cancel a load. */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject loaded;

		/** To load. */
		public Loader() {
			this(null);
		}

		/** To save this playlist. */
		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file and its timestamp. A missing file throws FileNotFoundException, bad content an IOException. */
		public void load(Context context, String fileName) throws IOException {
			begin(LoadState.LOADING);
			try {
				String text = readText(context.openFileInput(fileName));
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong(KEY_TIMESTAMP);
				loaded = json.getJSONObject(KEY_PLAYLIST);
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			finish();
		}

		/** Builds the playlist that load read. */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				Playlist result = new Playlist();
				result.id = loaded.optString("id", null);
				result.name = loaded.optString("name", null);
				result.folder = loaded.optString("folder", null);
				result.ownerClassName = loaded.optString("ownerClassName", null);
				String loadMode = loaded.optString("loadMode", null);
				result.loadMode = loadMode != null ? LoadMode.valueOf(loadMode) : null;
				String order = loaded.optString("order", null);
				result.order = order != null ? PlaylistOrder.valueOf(order) : null;
				String repeatMode = loaded.optString("repeatMode", null);
				result.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
				result.title = loaded.optString("title", null);
				result.creator = loaded.optString("creator", null);
				result.artist = loaded.optString("artist", null);
				result.description = loaded.optString("description", null);
				result.location = loaded.optString("location", null);
				result.genre = loaded.optString("genre", null);
				result.source = loaded.optString("source", null);
				result.type = loaded.optString("type", null);
				result.language = loaded.optString("language", null);
				result.imagesUrl = loaded.optString("imagesUrl", null);
				result.audioUrl = loaded.optString("audioUrl", null);
				result.audioFileExt = loaded.optString("audioFileExt", null);
				JSONArray items = loaded.getJSONArray(KEY_ITEMS);
				for (int i = 0; i < items.length(); i++) {
					JSONObject json = items.getJSONObject(i);
					String type = json.optString("type", null);
					AudioItem item = new AudioItem(type != null ? TrackType.valueOf(type) : null,
							json.optString("uri", null), json.optString("title", null), json.optString("description", null));
					item.artist = json.optString("artist", null);
					item.album = json.optString("album", null);
					item.year = json.optString("year", null);
					item.genre = json.optString("genre", null);
					result.items.add(item);
				}
				result.currentIndex = loaded.optInt("currentIndex", -1);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist content", e);
			}
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String fileName) throws IOException {
			begin(LoadState.SAVING);
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put(KEY_TIMESTAMP, timestamp);
				json.put(KEY_PLAYLIST, toJson(playlist));
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Cannot write playlist " + fileName, e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			finish();
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
			json.put("order", playlist.order != null ? playlist.order.name() : null);
			json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
			json.put("title", playlist.title);
			json.put("creator", playlist.creator);
			json.put("artist", playlist.artist);
			json.put("description", playlist.description);
			json.put("location", playlist.location);
			json.put("genre", playlist.genre);
			json.put("source", playlist.source);
			json.put("type", playlist.type);
			json.put("language", playlist.language);
			json.put("imagesUrl", playlist.imagesUrl);
			json.put("audioUrl", playlist.audioUrl);
			json.put("audioFileExt", playlist.audioFileExt);
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("type", item.type != null ? item.type.name() : null);
				itemJson.put("uri", item.uri);
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("genre", item.genre);
				items.put(itemJson);
			}
			json.put(KEY_ITEMS, items);
			return json;
		}

		private static String readText(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				return new String(bytes.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		}

		/** A cancel that came first is kept. */
		private void begin(LoadState running) {
			if (state != LoadState.CANCELLED) {
				state = running;
			}
		}

		private void finish() {
			if (state != LoadState.CANCELLED) {
				state = LoadState.DONE;
			}
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}
}
