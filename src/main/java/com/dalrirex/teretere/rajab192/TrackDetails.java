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

	/** Reads the tags from a retriever whose data source is set. */
	static TrackDetails from(MediaMetadataRetriever retriever) {
		return new TrackDetails(orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
				orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
				orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
	}

	private static String orEmpty(String value) {
		return value != null ? value.trim() : "";
	}
}
