/* Stand-in for the host application's org.corebounce.lib3d2.ui.ILocalEdits: the local edit state of a
view. */
package org.corebounce.lib3d2.ui;

import java.util.Collection;

public interface ILocalEdits {

	/** Tree keys of the selected local-edit leaves. */
	public Collection<String> getSelectedLeafes();
}
