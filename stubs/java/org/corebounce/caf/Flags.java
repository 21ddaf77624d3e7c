/* Stand-in for the host application's org.corebounce.caf.Flags: presentation flags of an editable
 * value, each optionally with a value (ranges, lists, tooltips). */
package org.corebounce.caf;

import java.util.EnumMap;
import java.util.Map;

public class Flags {

	public enum Flag {
		FIXED_LIST, FIXED_MAXIMUM, FIXED_MINIMUM, POINT2D, POINT3D, TOOLTIP, WS_DIRECTORY, WS_FILE
	}

	private final Map<Flag, Object> flags = new EnumMap<>(Flag.class);

	public void set(final Flag flag) {
		flags.put(flag, null);
	}

	public void set(final Flag flag, final Object value) {
		flags.put(flag, value);
	}

	public boolean has(final Flag flag) {
		return flags.containsKey(flag);
	}

	/** The value set with the flag; null if it was set without one or not at all. */
	public Object get(final Flag flag) {
		return flags.get(flag);
	}

	@Override
	public String toString() {
		return flags.toString();
	}
}
