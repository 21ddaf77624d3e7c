/* Stand-in for the host application's org.corebounce.util.SystemInfoLeaf: a named entry of the
 * system-info tree whose value is asked for per generation. */
package org.corebounce.util;

public abstract class SystemInfoLeaf<T> {
	private final String name;
	private final String description;

	public SystemInfoLeaf(final String name, final String description) {
		this.name = name;
		this.description = description;
	}

	public abstract T getValue(int generation);

	@Override
	public String toString() {
		return name + " (" + description + ")";
	}

	String getName() {
		return name;
	}
}
