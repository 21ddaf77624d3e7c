/* Stand-in for the host application's org.corebounce.collections.DoubleList: a growable double
 * list, with the members the plug-in calls. */
package org.corebounce.collections;

import java.util.Arrays;

public class DoubleList {
	private double[] array = new double[16];
	private int size;

	private void ensure(final int n) {
		if (n > array.length)
			array = Arrays.copyOf(array, Math.max(n, array.length * 2));
	}

	public void add(final double v) {
		ensure(size + 1);
		array[size++] = v;
	}

	public void addAll(final double[] vs) {
		ensure(size + vs.length);
		System.arraycopy(vs, 0, array, size, vs.length);
		size += vs.length;
	}

	public void addAll(final float[] vs) {
		ensure(size + vs.length);
		for (final float v : vs)
			array[size++] = v;
	}

	public int size() {
		return size;
	}

	/** The backing array; it may be longer than size(). */
	public double[] _getArray() {
		return array;
	}

	/** A copy of exactly size() values. */
	public double[] toSimpleArray() {
		return Arrays.copyOf(array, size);
	}

	@Override
	public String toString() {
		return Arrays.toString(toSimpleArray());
	}
}
