/*
 * Result callback; TrackInfoTask never passes it null.
 */
package com.dravonex.songs.lasthits;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoListener {
	void onTrackInfoLoaded(AudioLoadResult result);
}
