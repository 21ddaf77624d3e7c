/* Stand-in for the host application's org.corebounce.ui.IEditObjectsChangedListener: only its edit modes are
used by the plug-in. */
package org.corebounce.ui;

public interface IEditObjectsChangedListener {
	enum EditObjectMode {
		INSPECT, VCGA, LOCALEDITS
	}
}
