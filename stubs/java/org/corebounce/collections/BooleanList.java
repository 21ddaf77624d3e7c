/* Stand-in for the host application's org.corebounce.collections.BooleanList: a growable boolean
 * list, with the members the plug-in calls. */
package org.corebounce.collections;

import java.util.Arrays;

public class BooleanList {
	private boolean[] array = new boolean[16];
	private int size;

	public void add(final boolean v) {
		if (size == array.length)
			array = Arrays.copyOf(array, size * 2 + 1);
		array[size++] = v;
	}

	public int size() {
		return size;
	}

	/** Packs the values as bits, most significant bit first: value k is byte[k>>3] & (0x80 >> (k%8)). */
	public byte[] toPackedByteArray() {
		final byte[] result = new byte[(size + 7) >> 3];
		for (int k = 0; k < size; k++)
			if (array[k])
				result[k >> 3] |= (byte)(0x80 >> (k % 8));
		return result;
	}
}
