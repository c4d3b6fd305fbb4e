/*
 * Looks a screen's title up by name at run time: the class name at classIndex, e.g. "Home",
 * becomes the string resource "Home_activity_title". An index out of range, or a resource
 * getIdentifier cannot find (it answers 0), falls back to the app's label.
 */
package com.dravonex.songs.lasthits;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The title string "<class>_activity_title" of the screen at classIndex in activity_000_classes,
	 * or the app's name when there is none.
	 */
	public static String getTitle(final Context context, final int classIndex) {
		final Resources res = context.getResources();
		final String[] classes = res.getStringArray(R.array.activity_000_classes);
		if (classIndex >= 0 && classIndex < classes.length) {
			final int id = res.getIdentifier(classes[classIndex] + "_activity_title", "string", context.getPackageName());
			if (id != 0)
				return context.getString(id);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
