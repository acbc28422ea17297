package com.dalrirex.teretere.rajab192;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of a track, as read from its tags. A missing tag is "".
 */
final class TrackDetails {

	final String artist;
	final String album;
	final String year;

	private TrackDetails(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags from a retriever whose data source is set. The artist falls back to the
	 * album artist, and the year to the first four characters of the date tag.
	 */
	static TrackDetails from(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (artist == null || artist.length() == 0) {
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null || year.length() == 0) {
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
		}
		return new TrackDetails(orEmpty(artist), orEmpty(album), orEmpty(year));
	}

	private static String orEmpty(String value) {
		return value != null ? value.trim() : "";
	}
}
