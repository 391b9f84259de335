/*
 * Repeats a task on the main thread with one Runnable that posts itself again. start() and stop()
 * both remove the pending post first, so at most one chain of ticks is running.
 */
package com.mivorio.dev658544.app671843;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
public class BlinkTimer {

	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Reposting after the task makes each gap count from the end of the run.
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Starts the ticks, or restarts them when they run already. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
