/*
 * Reads app settings from the default shared preferences.
 */
package com.dravonex.songs.lasthits;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The "player_mode" setting, STREAM when unset or unknown.
	 */
	public static PlayerMode getPlayerMode(final Context context) {
		final String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_mode", PlayerMode.STREAM.name());
		// Each constant's name is compared with the stored string, so a value matching no constant
		// falls back to STREAM instead of throwing as valueOf would.
		for (final PlayerMode mode : PlayerMode.values())
			if (mode.name().equals(name))
				return mode;
		return PlayerMode.STREAM;
	}
}
