/*
 * Repeats a callback on the main looper: task runs it, then reposts itself after delayMillis while
 * running is true, so clearing running stops the cycle after the current run.
 */
package com.dravonex.songs.lasthits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delayMillis on the main thread while running is set. Callers post task
 * to start it and remove it to stop.
 */
public class BlinkTimer {
	public boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public long delayMillis = 500L;
	public final Runnable task;

	public BlinkTimer(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				if (running)
					handler.postDelayed(this, delayMillis);
			}
		};
	}
}
