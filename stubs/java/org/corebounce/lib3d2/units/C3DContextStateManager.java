/* Stand-in for the host application's org.corebounce.lib3d2.units.C3DContextStateManager: per-context
state objects, made on first request through the state class's no-arg constructor. */
package org.corebounce.lib3d2.units;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.corebounce.lib3d2.C3DContext;

public class C3DContextStateManager {

	private static final Map<C3DContext, Map<Class<?>, Object>> STATES = new WeakHashMap<>();

	public static synchronized <T> T getStateForContext(C3DContext context, Class<T> cls) {
		final Map<Class<?>, Object> states = STATES.computeIfAbsent(context, c -> new HashMap<>());
		Object state = states.get(cls);
		if (state == null) {
			try {
				final Constructor<T> ctor = cls.getDeclaredConstructor();
				ctor.setAccessible(true);
				state = ctor.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create " + cls.getName(), e);
			}
			states.put(cls, state);
		}
		return cls.cast(state);
	}

	/** A snapshot of the states of the given class over all contexts. */
	public static synchronized <T> Collection<T> getStateForAllContexts(Class<T> cls) {
		final Collection<T> result = new ArrayList<>();
		for (final Map<Class<?>, Object> states : STATES.values()) {
			final Object state = states.get(cls);
			if (state != null) {
				result.add(cls.cast(state));
			}
		}
		return result;
	}
}
