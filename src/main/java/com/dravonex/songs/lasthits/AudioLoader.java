/*
 * Only a holder for the callback through which a track load reports a result or an error code.
 */
package com.dravonex.songs.lasthits;

public final class AudioLoader {
	public interface AudioLoadCallback {
		void onAudioLoaded(AudioLoadResult result);

		void onLoadError(String message, int code);
	}
}
