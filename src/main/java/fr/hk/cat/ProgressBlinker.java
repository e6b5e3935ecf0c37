package fr.hk.cat;

import android.os.Handler;

/**
 * Runs a runnable every delayMillis while running is set; the owner starts it by posting
 * blinkRunnable and stops it by removing it.
 */
public class ProgressBlinker {

	/**
	 * new Handler() binds to the constructing thread's Looper, so build this on a thread that has
	 * one.
	 */
	final Handler handler = new Handler();
	final long delayMillis = 500L;
	boolean running;
	final Runnable blinkRunnable;

	public ProgressBlinker(final Runnable runnable) {
		blinkRunnable = new Runnable() {
			@Override
			public void run() {
				// Checked before each run, so clearing running ends the chain at the next post.
				if (running) {
					runnable.run();
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
