/* Stand-in for the host application's org.corebounce.util.IntegerUtilities: integer helpers, with
 * the members the plug-in calls. */
package org.corebounce.util;

public final class IntegerUtilities {
	private IntegerUtilities() {
	}

	/** The first four bytes as a big-endian int. */
	public static int bytesToInt(final byte[] b) {
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}
}
