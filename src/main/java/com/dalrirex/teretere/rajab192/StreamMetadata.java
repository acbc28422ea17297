package com.dalrirex.teretere.rajab192;

import android.text.Html;

/**
 * The seven values of a SHOUTcast server's status page /7.html, whose body reads
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The bitrate is in kbit/s; a non-zero status means the source is on air.
 */
final class StreamMetadata {

	/** Shared "no metadata" value; the screens compare it by identity. */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamTitle;

	private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	static StreamMetadata empty() {
		return EMPTY;
	}

	/** The song title now playing; "" when the server sends none, never null. */
	String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * Parses a /7.html page: the text of the page, tags and entities decoded, split at the first
	 * six commas (the song title may hold commas itself). Returns null unless the first six values
	 * are integers.
	 */
	@SuppressWarnings("deprecation")
	static StreamMetadata parse7Html(String page) {
		String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
		if (values.length != 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], values[6].trim());
	}
}
