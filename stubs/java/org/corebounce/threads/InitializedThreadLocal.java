/* Stand-in for the host application's org.corebounce.threads.InitializedThreadLocal: a ThreadLocal whose
initial value is made by the class's no-arg constructor. */
package org.corebounce.threads;

public class InitializedThreadLocal<T> extends ThreadLocal<T> {
	private final Class<T> cls;

	public InitializedThreadLocal(final Class<T> cls) {
		this.cls = cls;
	}

	@Override
	protected T initialValue() {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + cls.getName(), e);
		}
	}
}
