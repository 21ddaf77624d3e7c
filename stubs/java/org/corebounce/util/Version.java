/* Stand-in for the host application's org.corebounce.util.Version: how the host was started; here
 * never in safe mode, always standalone. */
package org.corebounce.util;

public final class Version {
	private Version() {
	}

	public static boolean isSafeMode() {
		return false;
	}

	public static boolean isStandalone() {
		return true;
	}
}
