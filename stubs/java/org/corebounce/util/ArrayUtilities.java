/* Stand-in for the host application's org.corebounce.util.ArrayUtilities: array helpers, with the
 * members the plug-in calls. */
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

public final class ArrayUtilities {
	private ArrayUtilities() {
	}

	public static <T> T[] append(final T[] array, final T v) {
		final T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = v;
		return result;
	}

	public static int[] append(final int[] array, final int v) {
		final int[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = v;
		return result;
	}

	/** Concatenates the arrays into one whose element type is that of the varargs array. */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> T[] cat(final T[]... arrays) {
		int n = 0;
		for (final T[] a : arrays)
			n += a.length;
		final T[] result = (T[])Array.newInstance(arrays.getClass().getComponentType().getComponentType(), n);
		int off = 0;
		for (final T[] a : arrays) {
			System.arraycopy(a, 0, result, off, a.length);
			off += a.length;
		}
		return result;
	}

	/** A copy without the first element equal to v; the array itself if there is none. */
	public static <T> T[] remove(final T[] array, final T v) {
		for (int i = 0; i < array.length; i++) {
			if (Objects.equals(array[i], v)) {
				final T[] result = Arrays.copyOf(array, array.length - 1);
				System.arraycopy(array, i + 1, result, i, array.length - i - 1);
				return result;
			}
		}
		return array;
	}

	/** A shallow copy of an array (primitive or not); any other object is returned as is. */
	public static Object copyOf(final Object array) {
		if (array == null || !array.getClass().isArray())
			return array;
		final int n = Array.getLength(array);
		final Object result = Array.newInstance(array.getClass().getComponentType(), n);
		System.arraycopy(array, 0, result, 0, n);
		return result;
	}

	/** Element i of any array, primitives boxed. */
	public static Object get(final Object array, final int i) {
		return Array.get(array, i);
	}

	public static int getInt(final Object array, final int i) {
		return Array.getInt(array, i);
	}

	/** Sets element i of any array, unboxing for primitive arrays. */
	public static void set(final Object array, final int i, final Object v) {
		Array.set(array, i, v);
	}

	/** String.valueOf of each element; null elements stay null. */
	public static String[] toStringArray(final Object[] array) {
		final String[] result = new String[array.length];
		for (int i = 0; i < array.length; i++)
			result[i] = array[i] == null ? null : String.valueOf(array[i]);
		return result;
	}

	public static boolean contains(final int[] array, final int v) {
		for (final int a : array)
			if (a == v)
				return true;
		return false;
	}

	public static boolean containsEquals(final Object[] array, final Object v) {
		if (array == null)
			return false;
		for (final Object a : array)
			if (Objects.equals(a, v))
				return true;
		return false;
	}

	/** Deep equality: arrays (primitive, object, nested) compare by content. */
	public static boolean equals(final Object a, final Object b) {
		return Objects.deepEquals(a, b);
	}

	/** True if both arrays hold equal elements equally often, in any order (or both are null). */
	public static boolean sameElements(final Object[] a, final Object[] b) {
		if (a == b)
			return true;
		if (a == null || b == null || a.length != b.length)
			return false;
		final boolean[] used = new boolean[b.length];
		outer: for (final Object x : a) {
			for (int j = 0; j < b.length; j++) {
				if (!used[j] && Objects.equals(x, b[j])) {
					used[j] = true;
					continue outer;
				}
			}
			return false;
		}
		return true;
	}
}
