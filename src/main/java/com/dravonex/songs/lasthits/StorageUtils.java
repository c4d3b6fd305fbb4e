/*
 * Checks external storage state; MEDIA_MOUNTED excludes read-only mounts, which report their own
 * state.
 */
package com.dravonex.songs.lasthits;

import android.os.Environment;

public final class StorageUtils {
	private StorageUtils() {
	}

	/**
	 * True while external storage is mounted for reading and writing.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
