/* Stand-in for the host application's org.corebounce.ui.WorkbenchUtilities: there is no workbench window
here, so there is no status line (the plug-in's callers check for null). */
package org.corebounce.ui;

import org.eclipse.jface.action.IStatusLineManager;

public final class WorkbenchUtilities {
	private WorkbenchUtilities() {
	}

	public static IStatusLineManager getStatusLineManager() {
		return null;
	}
}
