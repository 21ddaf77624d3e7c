/* Part of the stand-in for the native engine: the registry of objects held by handle (positive, never reused). */
package standin.engine;

import java.util.HashMap;
import java.util.Map;

public final class Handles {
	private static final Map<Long, Object> OBJECTS = new HashMap<>();
	private static long next = 1;

	private Handles() {
	}

	public static synchronized long add(final Object object) {
		final long handle = next++;
		OBJECTS.put(handle, object);
		return handle;
	}

	public static synchronized Object get(final long handle) {
		return OBJECTS.get(handle);
	}

	public static synchronized Object remove(final long handle) {
		return OBJECTS.remove(handle);
	}
}
