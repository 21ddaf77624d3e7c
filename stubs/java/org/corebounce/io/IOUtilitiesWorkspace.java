/* Stand-in for the host application's org.corebounce.io.IOUtilitiesWorkspace: workspace helpers, with the
members the plug-in calls. */
package org.corebounce.io;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

public final class IOUtilitiesWorkspace {
	private IOUtilitiesWorkspace() {
	}

	/**
	 * Waits until the workspace changes made before the call have been delivered to the resource change
	 * listeners: an empty workspace operation waits for running operations and, when it ends, broadcasts
	 * every change not yet notified. Within a notification or an enclosing operation (whose end will
	 * notify) there is nothing to wait for.
	 */
	public static void awaitResourceNotifications() {
		try {
			final IWorkspace workspace = ResourcesPlugin.getWorkspace();
			if (workspace.isTreeLocked())
				return;
			final ISchedulingRule current = Job.getJobManager().currentRule();
			if (current != null && !workspace.getRoot().contains(current))
				return;
			workspace.run(monitor -> {
				// empty: the end of the operation notifies the listeners
			}, current == null ? workspace.getRoot() : current, 0, null);
		} catch (final CoreException | RuntimeException e) {
			org.corebounce.ui.Activator.getDefault().log.warning("Waiting for workspace notifications failed", e);
		}
	}
}
