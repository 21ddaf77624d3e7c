/* Stand-in for the host application's org.corebounce.collections.SortedIntMap: a map from int keys
 * to values, kept sorted by key, with the members the plug-in calls. */
package org.corebounce.collections;

import java.util.Collection;
import java.util.TreeMap;

public class SortedIntMap<T> {
	private final TreeMap<Integer, T> map = new TreeMap<>();

	public T put(final int key, final T value) {
		return map.put(key, value);
	}

	public T get(final int key) {
		return map.get(key);
	}

	/** The values in ascending key order. */
	public Collection<T> values() {
		return map.values();
	}

	public int size() {
		return map.size();
	}
}
