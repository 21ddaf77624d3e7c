/* Stand-in for the host application's org.corebounce.collections.IntList: a growable int list,
 * with the members the plug-in calls. */
package org.corebounce.collections;

import java.util.Arrays;

public class IntList {
	private int[] array;
	private int size;

	public IntList() {
		this(16);
	}

	public IntList(final int capacity) {
		array = new int[capacity];
	}

	private void ensure(final int n) {
		if (n > array.length)
			array = Arrays.copyOf(array, Math.max(n, array.length * 2));
	}

	public void add(final int v) {
		ensure(size + 1);
		array[size++] = v;
	}

	/** Inserts v at index, moving later values up by one. */
	public void add(final int index, final int v) {
		if (index < 0 || index > size)
			throw new IndexOutOfBoundsException(index);
		ensure(size + 1);
		System.arraycopy(array, index, array, index + 1, size - index);
		array[index] = v;
		size++;
	}

	public void addAll(final int[] vs) {
		ensure(size + vs.length);
		System.arraycopy(vs, 0, array, size, vs.length);
		size += vs.length;
	}

	public int get(final int index) {
		if (index >= size)
			throw new IndexOutOfBoundsException(index);
		return array[index];
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		size = 0;
	}

	public void sort() {
		Arrays.sort(array, 0, size);
	}

	/** The backing array; it may be longer than size(). */
	public int[] _getArray() {
		return array;
	}

	/** A copy of exactly size() values. */
	public int[] toSimpleArray() {
		return Arrays.copyOf(array, size);
	}

	@Override
	public String toString() {
		return Arrays.toString(toSimpleArray());
	}
}
