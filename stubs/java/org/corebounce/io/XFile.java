/* Stand-in for the host application's org.corebounce.io.XFile: a file of the workspace, with the members the
plug-in calls. */
package org.corebounce.io;

import java.io.File;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public final class XFile {
	private final IFile file;

	private XFile(final IFile file) {
		this.file = file;
	}

	/** The XFile of a workspace file; null for null. */
	public static XFile get(final IFile file) {
		return file == null ? null : new XFile(file);
	}

	public static IResource getIResource(final XFile xfile) {
		return xfile == null ? null : xfile.file;
	}

	public String getName() {
		return file.getName();
	}

	public boolean exists() {
		return file.exists();
	}

	/** True when the file's location holds a file that can be read. */
	public boolean isReadable() {
		final File f = WorkspaceResources.toFile(file);
		return f != null && f.isFile() && f.canRead();
	}

	public IPath getFullPath() {
		return file.getFullPath();
	}

	public URI getLocationURI() {
		return file.getLocationURI();
	}

	/** Modification time of the file's location in milliseconds; 0 when it has none. */
	public long lastModified() {
		final File f = WorkspaceResources.toFile(file);
		return f == null ? 0 : f.lastModified();
	}

	public IProject getProject() {
		return file.getProject();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof XFile && ((XFile)obj).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	/** The workspace path, e.g. "/project/rules/a.cga". */
	@Override
	public String toString() {
		return file.getFullPath().toString();
	}
}
