/* Stand-in for the host application's org.corebounce.threads.ThreadUtilities: thread helpers, with the
members the plug-in calls. */
package org.corebounce.threads;

public final class ThreadUtilities {
	private ThreadUtilities() {
	}

	/** Sleeps ms milliseconds; an interrupt ends the sleep early and stays set on the thread. */
	public static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
