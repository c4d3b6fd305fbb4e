/*
 * Hands out request codes that rise by one per call, starting at 1001.
 */
package com.dravonex.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
	/**
	 * Atomic, so concurrent callers never receive the same code.
	 */
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/**
	 * A new request code on each call, so pending intents made with them do not replace one
	 * another.
	 */
	public static int next() {
		return last.incrementAndGet();
	}
}
