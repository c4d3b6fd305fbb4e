/*
 * Formats media positions and durations for display.
 */
package com.dravonex.songs.lasthits;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from an hour on. 65000 gives "1:05"; negative values
	 * give "0:00".
	 */
	public static String format(final int ms) {
		final int seconds = Math.max(ms, 0) / 1000;
		// Example: 3725000 ms is 3725 s, so h is 1, m is 2 and s is 5, giving 1:02:05.
		final int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
	}
}
