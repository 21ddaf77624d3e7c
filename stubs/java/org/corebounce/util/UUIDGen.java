/* Stand-in for the host application's org.corebounce.util.UUIDGen: UUID helpers, with the members
 * the plug-in calls. */
package org.corebounce.util;

import java.util.UUID;

public final class UUIDGen {
	private UUIDGen() {
	}

	public static UUID newUUID() {
		return UUID.randomUUID();
	}

	/** The 128 bits as 8 chars of 16 bits each, most significant first. */
	public static String asBinaryString(final UUID uuid) {
		final char[] cs = new char[8];
		final long msb = uuid.getMostSignificantBits();
		final long lsb = uuid.getLeastSignificantBits();
		for (int i = 0; i < 4; i++) {
			cs[i] = (char)(msb >>> (48 - 16 * i));
			cs[i + 4] = (char)(lsb >>> (48 - 16 * i));
		}
		return new String(cs);
	}
}
