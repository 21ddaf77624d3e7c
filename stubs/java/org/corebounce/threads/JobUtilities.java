/* Stand-in for the host application's org.corebounce.threads.JobUtilities: job groups and priorities used by
RunnableContextJob. */
package org.corebounce.threads;

import org.eclipse.core.runtime.jobs.Job;

public final class JobUtilities {
	private JobUtilities() {
	}

	/** A group of jobs: the jobs of a group belong to it as their family. */
	public static class JobGroup {
	}

	public enum Priority {
		LONG(Job.LONG);

		final int jobPriority;

		Priority(final int jobPriority) {
			this.jobPriority = jobPriority;
		}
	}
}
