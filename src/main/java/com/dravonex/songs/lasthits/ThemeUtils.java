/*
 * Reads colours and resource ids from a context's theme, and wraps contexts in another theme.
 */
package com.dravonex.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour a theme attribute resolves to, 0 when the theme lacks it.
	 */
	public static int getThemeColor(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// resolveAttribute follows references, so value.data holds the final colour; a 0 result
		// cannot be told apart from a transparent colour.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/**
	 * The resource (a style, say) a theme attribute names, 0 when the theme lacks it.
	 */
	public static int getResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(final Context context, final int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	public static int getPrimaryTextColor(final Context context) {
		// Falls back to opaque black when the theme has no primary text colour.
		return getTextColor(context, android.R.attr.textColorPrimary, 0xFF000000);
	}

	public static int getSecondaryTextColor(final Context context, final int fallback) {
		return getTextColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getTextColor(final Context context, final int attr, final int fallback) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			// getColor takes a colour state list's default colour; the array is recycled in
			// finally, whether or not reading throws.
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
