/*
 * Null layouts are skipped, and refresh does nothing.
 */
package com.dravonex.songs.lasthits;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and hides the ad slot.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadContentAd(final Activity activity, final LinearLayout layout) {
		if (layout != null)
			layout.setVisibility(View.GONE);
	}

	public static void refresh() {
	}
}
