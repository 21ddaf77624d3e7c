/* Stand-in for the host application's org.corebounce.io.ResourceMonitor: forwards the workspace's file changes
to IResourceListeners, with the members the plug-in calls. */
package org.corebounce.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Registers each listener as a POST_CHANGE Forwarder, which walks the delta and sorts file deltas
 * alone into five lists. A move is recorded from its added side by pairing the MOVED_FROM path
 * with the new file, and its removed side is skipped. Every non-empty, subscribed list then goes
 * out in a fixed order: added, changed, content-changed, moved (one call per pair), removed. A
 * failing listener is logged rather than rethrown.
 */
public final class ResourceMonitor {
	private ResourceMonitor() {
	}

	public enum ResourceChange {
		ADDED, CHANGED, CONTENT_CHANGED, MOVED, REMOVED
	}

	/** A change of resources; for MOVED, targets holds the new resources in the order of resources. */
	public static class ResourceEvent {
		public final ResourceChange change;
		public final Collection<IResource> resources;
		public final Collection<IResource> targets;

		public ResourceEvent(final ResourceChange change, final Collection<IResource> resources,
				final Collection<IResource> targets) {
			this.change = change;
			this.resources = resources;
			this.targets = targets;
		}
	}

	/**
	 * Subscribes listener to the workspace's changes (after each change, POST_CHANGE): added, changed
	 * (other than content and markers), content-changed, moved and removed files go to the listener methods
	 * whose kind is in kinds.
	 */
	public static void addGlobalResourceListener(final IResourceListener listener, final EnumSet<ResourceChange> kinds) {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new Forwarder(listener, EnumSet.copyOf(kinds)),
				IResourceChangeEvent.POST_CHANGE);
	}

	private static final class Forwarder implements IResourceChangeListener {
		private final IResourceListener listener;
		private final EnumSet<ResourceChange> kinds;

		Forwarder(final IResourceListener listener, final EnumSet<ResourceChange> kinds) {
			this.listener = listener;
			this.kinds = kinds;
		}

		@Override
		public void resourceChanged(final IResourceChangeEvent event) {
			final IResourceDelta delta = event.getDelta();
			if (delta == null)
				return;
			final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			final List<IResource> added = new ArrayList<>(), changed = new ArrayList<>(), contentChanged = new ArrayList<>(),
					movedFrom = new ArrayList<>(), movedTo = new ArrayList<>(), removed = new ArrayList<>();
			try {
				delta.accept(d -> {
					final IResource r = d.getResource();
					if (r.getType() != IResource.FILE)
						return true;
					final int flags = d.getFlags();
					switch (d.getKind()) {
						case IResourceDelta.ADDED:
							if ((flags & IResourceDelta.MOVED_FROM) != 0) {
								movedFrom.add(root.getFile(d.getMovedFromPath()));
								movedTo.add(r);
							} else
								added.add(r);
							break;
						case IResourceDelta.REMOVED:
							// a move is told once, by its added side
							if ((flags & IResourceDelta.MOVED_TO) == 0)
								removed.add(r);
							break;
						case IResourceDelta.CHANGED:
							if (WorkspaceResources.isContentChange(flags))
								contentChanged.add(r);
							else if ((flags & ~IResourceDelta.MARKERS) != 0)
								changed.add(r);
							break;
						default:
							break;
					}
					return true;
				});
			} catch (final CoreException e) {
				org.corebounce.ui.Activator.getDefault().log.warning(e);
			}
			forward(new ResourceEvent(ResourceChange.ADDED, added, null));
			forward(new ResourceEvent(ResourceChange.CHANGED, changed, null));
			forward(new ResourceEvent(ResourceChange.CONTENT_CHANGED, contentChanged, null));
			forward(new ResourceEvent(ResourceChange.MOVED, movedFrom, movedTo));
			forward(new ResourceEvent(ResourceChange.REMOVED, removed, null));
		}

		private void forward(final ResourceEvent e) {
			if (e.resources.isEmpty() || !kinds.contains(e.change))
				return;
			final Collection<IResource> resources = Collections.unmodifiableCollection(e.resources);
			try {
				switch (e.change) {
					case ADDED:
						listener.resourcesAdded(resources);
						break;
					case CHANGED:
						listener.resourcesChanged(resources);
						break;
					case CONTENT_CHANGED:
						listener.resourcesContentChanged(resources);
						break;
					case MOVED:
						final Iterator<IResource> to = e.targets.iterator();
						for (final IResource from : e.resources)
							listener.resourceMoved(from, to.next());
						break;
					case REMOVED:
						listener.resourcesRemoved(resources);
						break;
				}
			} catch (final Throwable t) {
				org.corebounce.ui.Activator.getDefault().log.severeNoDialog("Resource listener failed", t);
			}
		}
	}
}
