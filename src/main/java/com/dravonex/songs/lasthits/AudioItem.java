/*
 * Value type for one track, passed between components as a Parcelable. equals compares every
 * field. isSame tells whether two items are the same track by comparing only their normalized
 * uris, ignoring case. hashCode hashes the raw uri, which equal items share. hasLink, isAsset and
 * isCacheable classify the uri by its scheme.
 */
package com.dravonex.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is either a web address (a link) or a file name inside the
 * playlist's asset folder.
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * The track type array's text: "stream" is a live stream, anything else a file.
		 */
		public static TrackType parse(final String s) {
			// A null or unknown text gives FILE.
			return "stream".equalsIgnoreCase(s) ? LIVE_STREAM : FILE;
		}
	}

	/**
	 * NONE has a null uri, so hasLink, isAsset and isCacheable are all false for it.
	 */
	private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.FILE);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public TrackType trackType = TrackType.FILE;

	public AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public boolean hasLink() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Only a web track can be downloaded into the audio cache.
	 */
	public boolean isCacheable() {
		return hasLink();
	}

	public boolean isAsset() {
		return uri != null && !hasLink();
	}

	public static AudioItem none() {
		return NONE;
	}

	/**
	 * Trims the uri and drops a trailing slash, so "http://a/b/ " and "http://a/b" match.
	 */
	public static String normalizeUri(final String uri) {
		String s = uri == null ? "" : uri.trim();
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * The same track: equal items, or both with the same normalized uri.
	 */
	public static boolean isSame(final AudioItem a, final AudioItem b) {
		if (a == null || b == null)
			return a == b;
		return a.equals(b) || a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof AudioItem))
			return false;
		final AudioItem other = (AudioItem) o;
		return EqualsUtil.equal(uri, other.uri) && EqualsUtil.equal(title, other.title) && EqualsUtil.equal(artist, other.artist)
				&& EqualsUtil.equal(album, other.album) && EqualsUtil.equal(year, other.year)
				&& EqualsUtil.equal(description, other.description) && trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The write order, uri, title, description, type, artist, album, year, must match
		// createFromParcel.
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments left to right, so the four reads match the first four
			// writes; valueOf throws for an unknown type name.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
