/*
 * Holder for a track's stream figures and song title. Loaders fill it field by field, and callers
 * such as Audio573046_TrackInfoLoadCallback read it. A fresh result has all counts at 0 and an
 * empty title.
 */
package com.dravonex.songs.lasthits;

/**
 * Stream status and tags of a track. A stream status of 0 means offline; tag results keep it 0.
 */
public class AudioLoadResult {
	private static final AudioLoadResult EMPTY = new AudioLoadResult();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	private String songTitle = "";

	/**
	 * The one shared instance meaning "no metadata"; callers compare by reference and must not
	 * change it.
	 */
	public static AudioLoadResult empty() {
		return EMPTY;
	}

	/** Never null; "" when there is no song title. */
	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}
}
