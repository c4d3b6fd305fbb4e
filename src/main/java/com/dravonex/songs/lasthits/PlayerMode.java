/*
 * Lists the two playback modes a player can choose between.
 */
package com.dravonex.songs.lasthits;

/**
 * How tracks are played: streamed from their source, or from the audio cache once downloaded.
 */
public enum PlayerMode {
	STREAM, CACHE
}
