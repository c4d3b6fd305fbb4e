/*
 * Base for background tag readers: a subclass supplies load, and the base turns missing input,
 * null results and exceptions into AudioLoadResult.empty(). readTags and release are shared
 * helpers for subclasses that use MediaMetadataRetriever.
 */
package com.dravonex.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Loads an AudioLoadResult for one source in the background and hands it to the listener on the
 * main thread, unless the task was cancelled. Anything that cannot be read gives
 * AudioLoadResult.empty().
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioLoadResult> {
	private final TrackInfoListener listener;

	protected TrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/** Reads the source; may throw or return null, both count as no metadata. */
	protected abstract AudioLoadResult load(P source) throws Exception;

	@SafeVarargs
	@Override
	protected final AudioLoadResult doInBackground(P... params) {
		// Only the first parameter is read; no parameter or a null one gives an empty result
		// without calling load.
		if(params == null || params.length == 0 || params[0] == null) {
			return AudioLoadResult.empty();
		}
		try {
			AudioLoadResult result = load(params[0]);
			return result != null ? result : AudioLoadResult.empty();
		} catch (Exception e) {
			return AudioLoadResult.empty();
		}
	}

	@Override
	protected void onPostExecute(AudioLoadResult result) {
		// A cancelled task reports nothing; a null result is swapped for empty(), so listeners
		// never see null.
		if(!isCancelled() && listener != null) {
			listener.onTrackInfoLoaded(result != null ? result : AudioLoadResult.empty());
		}
	}

	/**
	 * Title and bitrate (bit/s, given in kbit/s) from a retriever that has its data source; empty()
	 * when it has neither.
	 */
	static AudioLoadResult readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		AudioLoadResult result = new AudioLoadResult();
		if(title != null) {
			result.setSongTitle(title.trim());
		}
		if(bitrate != null) {
			try {
				// Rounds bit/s to the nearest kbit/s: 127800 gives (127800 + 500) / 1000 = 128.
				result.bitrate = (int)((Long.parseLong(bitrate.trim()) + 500L) / 1000L);
			} catch (NumberFormatException e) {
				// no usable bitrate
			}
		}
		return result.getSongTitle().length() > 0 || result.bitrate > 0 ? result : AudioLoadResult.empty();
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// Errors from release are swallowed, so cleanup in a finally block cannot hide the
			// original exception.
			retriever.release();
		} catch (Exception e) {
			// already released
		}
	}
}
