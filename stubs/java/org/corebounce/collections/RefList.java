/* Stand-in for the host application's org.corebounce.collections.RefList: a growable list of
 * references backed by an array of the element class, with the members the plug-in calls. */
package org.corebounce.collections;

import java.lang.reflect.Array;
import java.util.Arrays;

public class RefList<T> {
	private T[] array;
	private int size;

	@SuppressWarnings("unchecked")
	public RefList(final Class<T> cls, final int capacity) {
		array = (T[])Array.newInstance(cls, capacity);
	}

	public void add(final T v) {
		if (size == array.length)
			array = Arrays.copyOf(array, size * 2 + 1);
		array[size++] = v;
	}

	public T get(final int index) {
		if (index >= size)
			throw new IndexOutOfBoundsException(index);
		return array[index];
	}

	public int size() {
		return size;
	}
}
