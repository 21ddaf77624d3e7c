/* Stand-in for the host application's org.corebounce.inspectors.Inspector: keeps the poll tasks
 * registered with it; there is no inspector here to poll them. */
package org.corebounce.inspectors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Inspector {
	private Inspector() {
	}

	private static final List<IInspectorPollTask> POLL_TASKS = new CopyOnWriteArrayList<>();

	public static void addPollTask(final IInspectorPollTask task) {
		POLL_TASKS.add(task);
	}
}
