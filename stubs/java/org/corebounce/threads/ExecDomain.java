/* Stand-in for the host application's org.corebounce.threads.ExecDomain: places where tasks run. SWT is the
host's UI thread (one daemon thread named "SWT" running tasks in order and dispatching the events of an SWT
Display made on it); SHUTDOWN collects tasks that run when the host shuts down. */
package org.corebounce.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;

public class ExecDomain {
	public static final ExecDomain SWT = new ExecDomain("SWT", true);
	public static final ExecDomain SHUTDOWN = new ExecDomain("SHUTDOWN", false);

	private static final long IDLE_POLL_MS = 10;

	private final String name;
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
	/** The domain's thread; null for a domain whose tasks wait for shutdown(). */
	private final Thread thread;
	private boolean shutDown;
	private boolean ranTask;
	private boolean displayUsable = true;

	private ExecDomain(final String name, final boolean threaded) {
		this.name = name;
		if (threaded) {
			thread = new Thread(this::loop, name);
			thread.setDaemon(true);
			thread.start();
		} else
			thread = null;
	}

	/**
	 * SYNC runs task and waits for it (inline when already on the domain's thread), ASYNC queues it. On
	 * SHUTDOWN both queue the task until shutdown(); after shutdown() a task runs at once.
	 */
	public void schedule(final Runnable task, final Exec exec) {
		if (thread == null) {
			synchronized (this) {
				if (!shutDown) {
					queue.add(task);
					return;
				}
			}
			runGuarded(task);
		} else if (exec == Exec.ASYNC)
			queue.add(task);
		else if (isDomainThread())
			runGuarded(task);
		else {
			final CountDownLatch done = new CountDownLatch(1);
			queue.add(() -> {
				try {
					task.run();
				} finally {
					done.countDown();
				}
			});
			boolean interrupted = false;
			for (;;) {
				try {
					done.await();
					break;
				} catch (final InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs, once, in order and on the calling thread, what was scheduled on a collecting domain (SHUTDOWN);
	 * on a domain with a thread it waits until the tasks queued so far have run.
	 */
	public void shutdown() {
		if (thread != null) {
			schedule(() -> {}, Exec.SYNC);
			return;
		}
		final List<Runnable> tasks = new ArrayList<>();
		synchronized (this) {
			if (shutDown)
				return;
			shutDown = true;
			queue.drainTo(tasks);
		}
		for (final Runnable task : tasks)
			runGuarded(task);
	}

	boolean isDomainThread() {
		return thread != null && Thread.currentThread() == thread;
	}

	private void loop() {
		for (;;) {
			Runnable task = null;
			try {
				// No Display can exist on this thread before a task ran on it, so wait idle till then.
				task = ranTask ? queue.poll(IDLE_POLL_MS, TimeUnit.MILLISECONDS) : queue.take();
			} catch (final InterruptedException ignore) {
				// keep serving
			}
			if (task != null) {
				ranTask = true;
				runGuarded(task);
			}
			if (ranTask)
				dispatchDisplay();
		}
	}

	/** Dispatches the pending events of a Display made on this thread; stops trying where SWT can't load. */
	private void dispatchDisplay() {
		if (!displayUsable)
			return;
		final Display display;
		try {
			display = Display.findDisplay(thread);
		} catch (final Throwable t) {
			displayUsable = false;
			return;
		}
		if (display == null || display.isDisposed())
			return;
		try {
			while (display.readAndDispatch()) {
				// dispatch all pending events
			}
		} catch (final Throwable t) {
			org.corebounce.ui.Activator.getDefault().log.severeNoDialog("Event dispatch failed on " + name, t);
		}
	}

	private void runGuarded(final Runnable task) {
		try {
			task.run();
		} catch (final Throwable t) {
			org.corebounce.ui.Activator.getDefault().log.severeNoDialog("Task failed on " + name, t);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
