/*
 * Immutable description of one playable track, carried in intents and Parcels to and from
 * AudioService. The constructor turns null strings into "", so getters and isSameItem never meet
 * null, and the source type tells callers how to read uri. writeToParcel and CREATOR must keep the
 * same field order.
 */
package com.gartefen.Joyce;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable only: being also Serializable would make Intent.putExtra
 * ambiguous. Null strings are kept as "".
 */
public class AudioItem implements Parcelable {
	/** The names are those of the *_track_types resource arrays. */
	public enum SourceType {
		ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private final String uri, title, description, artist, album, date;
	private final int duration;
	private final SourceType sourceType;

	public AudioItem(String uri, String title, String description, String artist, String album, String date,
			int durationSeconds, SourceType sourceType) {
		this.uri = uri == null ? "" : uri;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.date = date == null ? "" : date;
		this.duration = durationSeconds;
		this.sourceType = sourceType;
	}

	public static AudioItem empty() {
		// A REMOTE_FILE with empty uri and title, which isSameItem matches only to another item
		// with both empty.
		return new AudioItem("", "", "", "", "", "", 0, SourceType.REMOTE_FILE);
	}

	public String getUri() { return uri; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	/** Raw date text, e.g. an RSS pubDate. */
	public String getDate() { return date; }
	/** Seconds; 0 or less is unknown. */
	public int getDuration() { return duration; }
	public SourceType getSourceType() { return sourceType; }

	/** A network file that can be streamed, cached and downloaded. */
	public boolean isRemote() {
		return sourceType == SourceType.REMOTE_FILE;
	}

	/** A file on the device, uri is an absolute path. */
	public boolean isLocal() {
		return sourceType == SourceType.LOCAL_FILE;
	}

	/** Bundled with the app, uri is relative to the playlist folder in the assets. */
	public boolean isAsset() {
		return sourceType == SourceType.ASSET;
	}

	/** Same file and same title; a null other is never the same. */
	public boolean isSameItem(AudioItem other) {
		// Both strings are non-null by construction, so equals cannot throw; description, artist,
		// album, date, duration and type are ignored.
		return other != null && uri.equals(other.uri) && title.equals(other.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
		// The type travels as its enum name and is rebuilt with valueOf.
		out.writeString(sourceType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates these arguments left to right, matching the write order above.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readInt(), SourceType.valueOf(in.readString()));
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
