package com.dalrirex.teretere.rajab192;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. The uri is an asset path relative to the playlist's folder, the url of a
 * remote audio file or the url of a live stream, as the track type says.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types of the *_track_types arrays: asset (a file in the APK assets under the
	 * playlist's folder), file (a remote audio file), stream (a live SHOUTcast-style stream) and
	 * feed (a podcast RSS feed, which only exists before the playlist is expanded).
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, FEED;

		/** The type of a *_track_types array entry, e.g. "stream". */
		static TrackType fromName(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}

		public boolean isStream() {
			return this == STREAM;
		}
	}

	/** Matches no real item: its uri and type are null. */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public TrackType type;

	AudioItem(TrackType type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe form of isSameAs. */
	public static boolean areSame(AudioItem item, AudioItem other) {
		return item != null && item.isSameAs(other);
	}

	/** The same track: the same uri and type. False for null and for empty(). */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	/** Remote files and streams have a url worth sharing; assets do not. */
	public boolean hasShareableUri() {
		return type == TrackType.FILE || type == TrackType.STREAM;
	}

	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type != null ? type.name() : null);
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			String typeName = in.readString();
			AudioItem item = new AudioItem(typeName != null ? TrackType.valueOf(typeName) : null,
					in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
