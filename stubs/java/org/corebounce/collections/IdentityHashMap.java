/* Stand-in for the host application's org.corebounce.collections.IdentityHashMap: a map comparing
 * keys by identity. */
package org.corebounce.collections;

public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
