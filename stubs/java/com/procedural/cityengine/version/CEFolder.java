/* Stand-in for the host application's com.procedural.cityengine.version.CEFolder: the standard folders of a
project, and the host's current project. */
package com.procedural.cityengine.version;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public enum CEFolder {
	ASSETS("assets"), RULES("rules"), BIN("bin");

	private final String folderName;

	CEFolder(final String folderName) {
		this.folderName = folderName;
	}

	/**
	 * This folder of r's project (a handle that may not exist unless create is set, then it is created
	 * when missing); null when r belongs to no project.
	 */
	public IContainer getFolder(final IResource r, final boolean create) {
		final IProject project = r == null ? null : r.getProject();
		if (project == null)
			return null;
		final IFolder folder = project.getFolder(folderName);
		if (create && !folder.exists() && project.isOpen()) {
			try {
				folder.create(true, true, null);
			} catch (final CoreException e) {
				org.corebounce.ui.Activator.getDefault().log.warning("Cannot create " + folder.getFullPath(), e);
			}
		}
		return folder;
	}

	/** The host's current project: the first open project of the workspace by name; null when none. */
	public static IProject getCurrentProject() {
		IProject current = null;
		for (final IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			if (p.isOpen() && (current == null || p.getName().compareTo(current.getName()) < 0))
				current = p;
		return current;
	}

	@Override
	public String toString() {
		return folderName;
	}
}
