package com.ixtaren.qiroatalquranlengkap;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(): a blinking label. */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposts itself after every tick, so the loop runs on until stop() removes it.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Guards against a second loop: two posted loops would tick twice per interval.
		if (!running) {
			running = true;
			handler.post(loop);
		}
	}

	public void stop() {
		running = false;
		// Drops the pending repost, so no tick follows stop() on the main thread.
		handler.removeCallbacks(loop);
	}
}
