/*
 * Repeats the given tick on the main thread every 500 ms. start() schedules the first tick one
 * interval out, and each run() calls the tick and then reposts itself until stop() removes it.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer implements Runnable {

	private static final long INTERVAL = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Removing first keeps a repeated start() from stacking a second chain of ticks.
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		handler.postDelayed(this, INTERVAL);
	}
}
