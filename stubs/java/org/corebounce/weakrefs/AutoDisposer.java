/* Stand-in for the host application's org.corebounce.weakrefs.AutoDisposer: calls dispose() of a
 * reference once its referent has been garbage collected. */
package org.corebounce.weakrefs;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AutoDisposer<T> {

	/** A weak reference that frees what its referent held once the referent is gone. */
	public abstract static class Reference<T> extends WeakReference<T> {
		public Reference(final T referent, final ReferenceQueue<? super T> queue) {
			super(referent, queue);
		}

		public abstract void dispose();
	}

	private final ReferenceQueue<T> queue = new ReferenceQueue<>();
	/** Keeps the references reachable until they are disposed. */
	private final Set<Reference<T>> live = ConcurrentHashMap.newKeySet();
	private final Constructor<? extends Reference<T>> ctor;

	/** refClass needs a constructor (T, ReferenceQueue). */
	@SuppressWarnings("unchecked")
	public AutoDisposer(final Class<? extends Reference<T>> refClass) {
		Constructor<? extends Reference<T>> found = null;
		for (final Constructor<?> c : refClass.getDeclaredConstructors()) {
			final Class<?>[] ps = c.getParameterTypes();
			if (ps.length == 2 && ps[1].isAssignableFrom(ReferenceQueue.class))
				found = (Constructor<? extends Reference<T>>)c;
		}
		if (found == null)
			throw new IllegalArgumentException(refClass + " has no constructor (T, ReferenceQueue)");
		found.setAccessible(true);
		ctor = found;
		final Thread thread = new Thread(this::run, "AutoDisposer " + refClass.getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	public void add(final T obj) {
		try {
			live.add(ctor.newInstance(obj, queue));
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void run() {
		while (true) {
			try {
				final Reference<T> ref = (Reference<T>)queue.remove();
				if (live.remove(ref))
					ref.dispose();
			} catch (final InterruptedException e) {
				return;
			} catch (final Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
