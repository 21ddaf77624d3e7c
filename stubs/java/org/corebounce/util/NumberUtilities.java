/* Stand-in for the host application's org.corebounce.util.NumberUtilities: number helpers, with the
 * members the plug-in calls. */
package org.corebounce.util;

public final class NumberUtilities {
	private NumberUtilities() {
	}

	public static Double valueOf(final double v) {
		return Double.valueOf(v);
	}
}
