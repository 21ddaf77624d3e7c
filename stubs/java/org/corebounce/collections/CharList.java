/* Stand-in for the host application's org.corebounce.collections.CharList: a growable char list,
 * with the members the plug-in calls. */
package org.corebounce.collections;

import java.util.Arrays;

public class CharList {
	private char[] array = new char[16];
	private int size;

	public void add(final String s) {
		final int n = s.length();
		if (size + n > array.length)
			array = Arrays.copyOf(array, Math.max(size + n, array.length * 2));
		s.getChars(0, n, array, size);
		size += n;
	}

	public int size() {
		return size;
	}

	/** The backing array; it may be longer than size(). */
	public char[] _getArray() {
		return array;
	}
}
