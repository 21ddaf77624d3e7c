/* Stand-in for the host application's org.corebounce.ui.Activator: gives the host UI plug-in's log, with the
members the plug-in calls. No bundle of that name exists here: its Log writes to the platform log under the
id "org.corebounce.ui". */
package org.corebounce.ui;

import org.corebounce.rcp.Log;

public final class Activator {
	public static final String ID = "org.corebounce.ui";

	private static final Activator DEFAULT = new Activator();

	public final Log log = Log.get(ID);

	private Activator() {
	}

	public static Activator getDefault() {
		return DEFAULT;
	}
}
