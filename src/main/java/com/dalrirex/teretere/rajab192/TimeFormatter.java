package com.dalrirex.teretere.rajab192;

import java.util.Locale;

/**
 * Playback times for the time labels.
 */
public class TimeFormatter {

	/** Milliseconds as m:ss, or as h:mm:ss from one hour on. */
	public static String format(int ms) {
		int totalSeconds = ms / 1000;
		int hours = totalSeconds / 3600;
		int minutes = totalSeconds / 60 % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
