/*
 * Opens a MediaMetadataRetriever on the asset's bytes and hands it to readTags from TrackInfoTask.
 * The finally block releases the retriever and closes the descriptor whether readTags returns or
 * throws.
 */
package com.dravonex.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title and bitrate tags of a shipped asset; the descriptor is always closed.
 */
public class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTagReaderTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected AudioLoadResult load(AssetFileDescriptor fd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length pick out the asset's slice of the larger file the descriptor
			// points into.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (Exception e) {
				// nothing more to do
			}
		}
	}
}
