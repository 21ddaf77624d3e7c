/* Stand-in for the host application's org.corebounce.collections.LongList: a growable long list,
 * with the members the plug-in calls. */
package org.corebounce.collections;

import java.util.Arrays;

public class LongList {
	private long[] array = new long[16];
	private int size;

	private void ensure(final int n) {
		if (n > array.length)
			array = Arrays.copyOf(array, Math.max(n, array.length * 2));
	}

	public void add(final long v) {
		ensure(size + 1);
		array[size++] = v;
	}

	public void addAll(final LongList other) {
		ensure(size + other.size);
		System.arraycopy(other.array, 0, array, size, other.size);
		size += other.size;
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

	/** The backing array; it may be longer than size(). */
	public long[] _getArray() {
		return array;
	}

	/** A copy of exactly size() values. */
	public long[] toSimpleArray() {
		return Arrays.copyOf(array, size);
	}

	@Override
	public String toString() {
		return Arrays.toString(toSimpleArray());
	}
}
