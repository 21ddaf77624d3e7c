/* Stand-in for the host application's org.corebounce.util.ConstSystemInfoLeaf: a system-info entry
 * with a fixed text value. */
package org.corebounce.util;

public class ConstSystemInfoLeaf extends SystemInfoLeaf<String> {
	private final String value;

	public ConstSystemInfoLeaf(final String name, final String value) {
		super(name, value);
		this.value = value;
	}

	@Override
	public String getValue(final int generation) {
		return value;
	}
}
