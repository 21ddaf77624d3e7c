/* Stand-in for the host application's org.corebounce.threads.EXE: thread queries, with the members the
plug-in calls. */
package org.corebounce.threads;

public final class EXE {
	private EXE() {
	}

	/** True exactly on the thread of ExecDomain.SWT. */
	public static boolean isSWTThread() {
		return ExecDomain.SWT.isDomainThread();
	}
}
