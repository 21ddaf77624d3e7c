/* Stand-in for the host application's org.corebounce.ui.WorkbenchUtilities: there is no workbench window
here; the status line is the one a caller playing the host sets, none by default (the plug-in's callers
check for null). */
package org.corebounce.ui;

import org.eclipse.jface.action.IStatusLineManager;

public final class WorkbenchUtilities {
	public static volatile IStatusLineManager statusLine;

	private WorkbenchUtilities() {
	}

	public static IStatusLineManager getStatusLineManager() {
		return statusLine;
	}
}
