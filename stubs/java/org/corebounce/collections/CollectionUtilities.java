/* Stand-in for the host application's org.corebounce.collections.CollectionUtilities: collection
 * helpers, with the members the plug-in calls. */
package org.corebounce.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CollectionUtilities {
	private CollectionUtilities() {
	}

	/** Removes the first element that is the very object o; true if one was removed. */
	public static <T> boolean removeIdentity(final List<T> list, final T o) {
		for (final Iterator<T> i = list.iterator(); i.hasNext();) {
			if (i.next() == o) {
				i.remove();
				return true;
			}
		}
		return false;
	}

	public static <T> void addAll(final Collection<T> target, final Collection<? extends T> source) {
		target.addAll(source);
	}
}
