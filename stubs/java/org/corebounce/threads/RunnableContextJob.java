/* Stand-in for the host application's org.corebounce.threads.RunnableContextJob: an Eclipse Job that is a
runnable context: run(fork, ...) schedules the job, which runs the runnable with the job's progress monitor. */
package org.corebounce.threads;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class RunnableContextJob extends Job implements IRunnableContext {
	private final JobUtilities.JobGroup group;
	private final ConcurrentLinkedQueue<IRunnableWithProgress> runnables = new ConcurrentLinkedQueue<>();

	public RunnableContextJob(final String name, final JobUtilities.Priority priority, final JobUtilities.JobGroup group,
			final boolean user) {
		super(name);
		this.group = group;
		setPriority(priority.jobPriority);
		setUser(user);
	}

	/** With fork the runnable runs in this job (scheduled now); without, on the caller's thread. */
	@Override
	public void run(final boolean fork, final boolean cancelable, final IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		if (fork) {
			runnables.add(runnable);
			schedule();
		} else
			runnable.run(new NullProgressMonitor());
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		for (IRunnableWithProgress runnable; (runnable = runnables.poll()) != null;) {
			try {
				runnable.run(monitor);
			} catch (final InterruptedException e) {
				return Status.CANCEL_STATUS;
			} catch (final InvocationTargetException e) {
				return new Status(IStatus.ERROR, "org.corebounce.threads", getName(), e.getCause());
			} catch (final RuntimeException e) {
				return new Status(IStatus.ERROR, "org.corebounce.threads", getName(), e);
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	public boolean belongsTo(final Object family) {
		return family != null && family == group;
	}
}
