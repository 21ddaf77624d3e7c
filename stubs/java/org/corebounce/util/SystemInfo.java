/* Stand-in for the host application's org.corebounce.util.SystemInfo: facts about the machine, with
 * the members the plug-in calls. */
package org.corebounce.util;

public final class SystemInfo {
	private SystemInfo() {
	}

	public static int getCoreCount() {
		return Runtime.getRuntime().availableProcessors();
	}
}
