/*
 * Receives a TrackInfo holding a track's tags.
 */
package com.dravonex.songs.lasthits;

public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
