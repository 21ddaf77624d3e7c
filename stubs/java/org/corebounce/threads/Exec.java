/* Stand-in for the host application's org.corebounce.threads.Exec: how ExecDomain.schedule runs a task. */
package org.corebounce.threads;

public enum Exec {
	/** Run and wait for completion. */
	SYNC,
	/** Queue and return at once. */
	ASYNC
}
