/* Stand-in for the host application's org.corebounce.ui.GuardedRunnable: a Runnable that logs what its body
throws instead of throwing it. */
package org.corebounce.ui;

public abstract class GuardedRunnable implements Runnable {
	@Override
	public final void run() {
		try {
			runGuarded();
		} catch (final Throwable t) {
			Activator.getDefault().log.severeNoDialog(t);
		}
	}

	protected abstract void runGuarded();
}
