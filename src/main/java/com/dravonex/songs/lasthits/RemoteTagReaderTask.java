/*
 * Runs on the TrackInfoTask background thread: MediaMetadataRetriever reads the remote track at
 * the given address, and readTags turns its tags into a result.
 */
package com.dravonex.songs.lasthits;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the title and bitrate tags of a track at a web address.
 */
public class RemoteTagReaderTask extends TrackInfoTask<String> {
	public RemoteTagReaderTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected AudioLoadResult load(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		} finally {
			// Released in finally, so the retriever is freed even when setDataSource throws for an
			// unreachable address.
			release(retriever);
		}
	}
}
