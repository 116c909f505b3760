package com.torlelor.whaleorcasounds;

import android.os.Handler;
import android.os.Looper;

public class BlinkController {

	boolean running;
	/**
	 * Ticks run on the main thread, whichever thread creates the controller.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable tick;
	long intervalMillis = 500;

	// Runs the given tick, then again every intervalMillis while running
	public BlinkController(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				// Posts again only while running; reset clears the flag and removes any pending
				// tick, so no further tick follows.
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}

	// Stops blinking
	public void reset() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
