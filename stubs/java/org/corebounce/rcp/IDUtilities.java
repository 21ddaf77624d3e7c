/* Stand-in for the host application's org.corebounce.rcp.IDUtilities: plug-in ids derived from classes, with
the members the plug-in calls. */
package org.corebounce.rcp;

public final class IDUtilities {
	private IDUtilities() {
	}

	/** The id of the plug-in a class belongs to: the class's package name. */
	public static String id(final Class<?> cls) {
		return cls.getPackage().getName();
	}
}
