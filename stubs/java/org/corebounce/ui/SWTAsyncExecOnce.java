/* Stand-in for the host application's org.corebounce.ui.SWTAsyncExecOnce: runs runOnSWTThread() on the SWT
domain, at most one run pending at a time. */
package org.corebounce.ui;

import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;

public abstract class SWTAsyncExecOnce {
	private final AtomicBoolean pending = new AtomicBoolean();

	public SWTAsyncExecOnce() {
	}

	/** Schedules a run unless one is already pending; a request made during a run schedules the next. */
	public void asyncExec() {
		if (pending.compareAndSet(false, true))
			ExecDomain.SWT.schedule(() -> {
				pending.set(false);
				runOnSWTThread();
			}, Exec.ASYNC);
	}

	public abstract void runOnSWTThread();
}
