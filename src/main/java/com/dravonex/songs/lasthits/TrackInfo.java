/*
 * Holds a track's artist, album and year as public fields.
 */
package com.dravonex.songs.lasthits;

/**
 * A track's tags; any field may be null when unknown.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
