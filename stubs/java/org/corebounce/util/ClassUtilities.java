/* Stand-in for the host application's org.corebounce.util.ClassUtilities: class constants, empty
 * arrays, object ids and size estimates, with the members the plug-in calls. */
package org.corebounce.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class ClassUtilities {
	private ClassUtilities() {
	}

	public static final Class<Boolean>   CLS_Boolean  = Boolean.class;
	public static final Class<Double>    CLS_Double   = Double.class;
	public static final Class<Integer>   CLS_Integer  = Integer.class;
	public static final Class<String>    CLS_String   = String.class;
	public static final Class<String[]>  CLS_StringA  = String[].class;
	public static final Class<Boolean>   CLS_boolean  = boolean.class;
	public static final Class<boolean[]> CLS_booleanA = boolean[].class;
	public static final Class<Double>    CLS_double   = double.class;
	public static final Class<double[]>  CLS_doubleA  = double[].class;
	public static final Class<Integer>   CLS_int      = int.class;
	public static final Class<int[]>     CLS_intA     = int[].class;

	public static final Object[] EMPTY_ObjectA = new Object[0];
	public static final String[] EMPTY_StringA = new String[0];
	public static final int[]    EMPTY_intA    = new int[0];

	/** A debugging hook: a place to set a breakpoint on a condition. Does nothing. */
	public static final class Break {
		public void IF(final boolean condition) {
		}
	}

	public static final Break BREAK = new Break();

	private static final AtomicLong OBJECT_IDS = new AtomicLong();

	/** Unique and increasing within the process. */
	public static long getNewObjectID() {
		return OBJECT_IDS.incrementAndGet();
	}

	/** The element class of an array class; null for other classes. */
	public static Class<?> getComponentType(final Class<?> cls) {
		return cls.getComponentType();
	}

	/** A rough estimate, in bytes, of the object and everything it reaches. */
	public static long deepSizeOf(final Object root) {
		final Set<Object> seen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
		final ArrayDeque<Object> todo = new ArrayDeque<>();
		long size = 0;
		if (root != null)
			todo.push(root);
		while (!todo.isEmpty()) {
			final Object o = todo.pop();
			if (!seen.add(o))
				continue;
			final Class<?> c = o.getClass();
			if (c.isArray()) {
				final int n = Array.getLength(o);
				if (c.getComponentType().isPrimitive()) {
					size += 16 + (long)n * primitiveSize(c.getComponentType());
				} else {
					size += 16 + 4L * n;
					for (final Object e : (Object[])o)
						push(todo, e);
				}
			} else if (o instanceof String) {
				size += 40 + 2L * ((String)o).length();
			} else if (o instanceof Map) {
				size += 48 + 32L * ((Map<?, ?>)o).size();
				for (final Map.Entry<?, ?> e : ((Map<?, ?>)o).entrySet()) {
					push(todo, e.getKey());
					push(todo, e.getValue());
				}
			} else if (o instanceof Collection) {
				size += 32 + 8L * ((Collection<?>)o).size();
				for (final Object e : (Collection<?>)o)
					push(todo, e);
			} else {
				size += 16;
				for (Class<?> k = c; k != null; k = k.getSuperclass()) {
					for (final Field f : k.getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()))
							continue;
						if (f.getType().isPrimitive()) {
							size += primitiveSize(f.getType());
						} else {
							size += 4;
							if (f.trySetAccessible()) {
								try {
									push(todo, f.get(o));
								} catch (final IllegalAccessException e) {
									// counted as a reference only
								}
							}
						}
					}
				}
			}
		}
		return size;
	}

	private static void push(final ArrayDeque<Object> todo, final Object o) {
		if (o != null)
			todo.push(o);
	}

	private static int primitiveSize(final Class<?> c) {
		if (c == long.class || c == double.class)
			return 8;
		if (c == int.class || c == float.class)
			return 4;
		if (c == short.class || c == char.class)
			return 2;
		return 1;
	}
}
