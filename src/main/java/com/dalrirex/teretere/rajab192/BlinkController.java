package com.dalrirex.teretere.rajab192;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start() until stop().
 */
public class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;

	private final Runnable loop = new Runnable() {

		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable blink) {
		this.blink = blink;
	}

	/** Starts the loop with a first run at once. A loop that is already going is replaced. */
	public void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
