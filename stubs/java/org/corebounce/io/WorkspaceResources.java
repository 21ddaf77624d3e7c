/* Stand-in for the host application's org.corebounce.io.WorkspaceResources: conversions between workspace paths
("/project/folder/file"), file system locations and resources of the Eclipse workspace, with the members the
plug-in calls. A boolean mustExist asks for existing resources only; without it a handle is returned. */
package org.corebounce.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public final class WorkspaceResources {
	private static final int CONTENT_FLAGS = IResourceDelta.CONTENT | IResourceDelta.REPLACED | IResourceDelta.ENCODING
			| IResourceDelta.TYPE | IResourceDelta.OPEN | IResourceDelta.LOCAL_CHANGED;

	private WorkspaceResources() {
	}

	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/** The file system location of a resource (the workspace folder for the root); null when it has none. */
	public static File toFile(final IResource resource) {
		final IPath location = resource == null ? null : resource.getLocation();
		return location == null ? null : location.toFile();
	}

	/** The file at a workspace path (a relative path counts from the workspace root). */
	public static IFile toIFile(final String path, final boolean mustExist) {
		final IPath p = toPath(path);
		if (p == null || p.segmentCount() < 2)
			return null;
		try {
			final IFile file = getWorkspaceRoot().getFile(p);
			return !mustExist || file.exists() ? file : null;
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}

	/** The root, project or folder at a workspace path. */
	public static IContainer toIContainer(final String path, final boolean mustExist) {
		final IPath p = toPath(path);
		if (p == null)
			return null;
		try {
			final IWorkspaceRoot root = getWorkspaceRoot();
			final IContainer container = p.segmentCount() == 0 ? root
					: p.segmentCount() == 1 ? root.getProject(p.segment(0)) : root.getFolder(p);
			return !mustExist || container.exists() ? container : null;
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}

	/** The resource at a workspace path; without mustExist a missing one is given as a file handle. */
	public static IResource toIResource(final String path, final boolean mustExist) {
		final IPath p = toPath(path);
		if (p == null)
			return null;
		final IResource member = getWorkspaceRoot().findMember(p);
		if (member != null || mustExist)
			return member;
		return p.segmentCount() < 2 ? toIContainer(path, false) : toIFile(path, false);
	}

	/** The workspace files whose location is the given file (several through linked resources). */
	public static IFile[] toIFile(final File file) {
		return getWorkspaceRoot().findFilesForLocationURI(file.getAbsoluteFile().toURI());
	}

	/** The workspace files and containers whose location is the given file or folder. */
	public static IResource[] toIResource(final File file, final boolean mustExist) {
		final IWorkspaceRoot root = getWorkspaceRoot();
		final List<IResource> result = new ArrayList<>();
		final java.net.URI uri = file.getAbsoluteFile().toURI();
		for (final IResource r : root.findFilesForLocationURI(uri))
			if (!mustExist || r.exists())
				result.add(r);
		for (final IResource r : root.findContainersForLocationURI(uri))
			if (!mustExist || r.exists())
				result.add(r);
		return result.toArray(new IResource[0]);
	}

	/** True when resource delta flags tell of a change of the resource's contents. */
	public static boolean isContentChange(final int deltaFlags) {
		return (deltaFlags & CONTENT_FLAGS) != 0;
	}

	private static IPath toPath(final String path) {
		if (path == null || path.isEmpty())
			return null;
		return new Path(path).makeAbsolute();
	}
}
