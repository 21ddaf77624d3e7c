/* Stand-in for the host application's org.corebounce.ui.ISubstitutable: an object that stands for other
objects in a selection. */
package org.corebounce.ui;

import java.util.Collection;

public interface ISubstitutable {
	int getSubstitutedObjectCount();

	void getSubstitutedObjects(Collection<Object> objects);
}
