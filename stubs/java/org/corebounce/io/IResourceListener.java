/* Stand-in for the host application's org.corebounce.io.IResourceListener: receives the workspace's file
changes through ResourceMonitor. */
package org.corebounce.io;

import java.util.Collection;

import org.eclipse.core.resources.IResource;

public interface IResourceListener {
	void resourcesAdded(Collection<IResource> resources);

	void resourcesRemoved(Collection<IResource> resources);

	void resourcesChanged(Collection<IResource> resources);

	void resourcesContentChanged(Collection<IResource> resources);

	void resourceMoved(IResource from, IResource to);
}
