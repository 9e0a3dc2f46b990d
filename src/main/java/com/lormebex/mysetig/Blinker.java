/*
 * Repeats a task on the main thread at a fixed interval. tick runs the task and schedules itself
 * again, start posts the first tick, and stop removes the next one.
 */
package com.lormebex.mysetig;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread, from start() until stop().
 */
public class Blinker
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable task)
	{
		this.task = task;
	}

	/**
	 * Starts blinking; does nothing while already running.
	 */
	public void start()
	{
		if (!running)
		{
			running = true;
			// The first run comes one interval after start, not at once.
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop()
	{
		running = false;
		// Removes the queued tick; a later start begins again after one interval.
		handler.removeCallbacks(tick);
	}
}
