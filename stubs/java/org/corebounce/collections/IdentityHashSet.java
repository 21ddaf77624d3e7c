/* Stand-in for the host application's org.corebounce.collections.IdentityHashSet: a set comparing
 * elements by identity. */
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set backed by java.util.IdentityHashMap, so elements are matched by == instead of equals.
 */
public class IdentityHashSet<T> extends AbstractSet<T> {
	private final java.util.IdentityHashMap<T, Boolean> map;

	public IdentityHashSet() {
		map = new java.util.IdentityHashMap<>();
	}

	public IdentityHashSet(final int expectedSize) {
		map = new java.util.IdentityHashMap<>(expectedSize);
	}

	@Override
	public boolean add(final T e) {
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(final Object o) {
		return map.remove(o) != null;
	}

	@Override
	public boolean contains(final Object o) {
		return map.containsKey(o);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}
}
