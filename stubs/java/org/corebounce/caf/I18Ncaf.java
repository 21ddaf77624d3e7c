/* Stand-in for the host application's org.corebounce.caf.I18Ncaf: texts of the host's framework,
 * with the members the plug-in calls. */
package org.corebounce.caf;

public final class I18Ncaf {
	private I18Ncaf() {
	}

	/** Marks a text that has no translation, e.g. "!KEY!". */
	public static String flagText(final String key) {
		return "!" + key + "!";
	}
}
