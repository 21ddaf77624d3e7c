/* Stand-in for the host application's org.corebounce.util.SystemInfoTree: a process-wide tree of
 * system-info entries, kept by path and entry name. */
package org.corebounce.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SystemInfoTree {
	private SystemInfoTree() {
	}

	private static final Map<String, Map<String, SystemInfoLeaf<?>>> TREE = new LinkedHashMap<>();

	/** Adds the leaf under path; a leaf of the same name there is replaced. */
	public static synchronized void addInfo(final String path, final SystemInfoLeaf<?> leaf) {
		TREE.computeIfAbsent(path, p -> new LinkedHashMap<>()).put(leaf.getName(), leaf);
	}
}
