/*
 * Static null-safe equality helper; the private constructor prevents instantiation.
 */
package com.dravonex.songs.lasthits;

public final class EqualsUtil {
	private EqualsUtil() {
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a value are not.
	 */
	public static boolean equal(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
