package com.dalrirex.teretere.rajab192;

import java.util.Locale;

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
	 * Parses a /7.html page: the text of its body, tags stripped, split at the first six commas
	 * (the song title may hold commas itself). Returns null unless the first six values are
	 * integers.
	 */
	static StreamMetadata parse7Html(String page) {
		String text = page;
		String lower = page.toLowerCase(Locale.US);
		int bodyTag = lower.indexOf("<body");
		if (bodyTag >= 0) {
			int bodyStart = lower.indexOf('>', bodyTag);
			int bodyEnd = lower.indexOf("</body", bodyStart);
			text = page.substring(bodyStart + 1, bodyEnd >= 0 ? bodyEnd : page.length());
		}
		text = text.replaceAll("<[^>]*>", "").trim();
		String[] values = text.split(",", 7);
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
				numbers[5], decodeEntities(values[6]).trim());
	}

	/** Decodes numeric character references and the common named entities. */
	private static String decodeEntities(String text) {
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = c == '&' ? text.indexOf(';', i) : -1;
			String decoded = end > i + 1 ? decodeEntity(text.substring(i + 1, end)) : null;
			if (decoded != null) {
				out.append(decoded);
				i = end + 1;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private static String decodeEntity(String name) {
		if (name.startsWith("#")) {
			try {
				int codePoint = name.startsWith("#x") || name.startsWith("#X")
						? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1));
				return new String(Character.toChars(codePoint));
			} catch (IllegalArgumentException e) {
				// NumberFormatException, or a value that is no code point: kept as written.
				return null;
			}
		}
		switch (name) {
		case "amp":
			return "&";
		case "lt":
			return "<";
		case "gt":
			return ">";
		case "quot":
			return "\"";
		case "apos":
			return "'";
		case "nbsp":
			return "\u00a0";
		default:
			return null;
		}
	}
}
