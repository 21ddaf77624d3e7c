package com.esri.prt.clients.ce;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.host.Launcher;

/**
 * Starts the plug-in once per JVM the way its host does (one framework per JVM) on a new workspace, and
 * stops it after the last test. Also the host's small chores the tests share.
 */
public final class Started implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

	static File workspace;

	@Override
	public void beforeAll(final ExtensionContext context) throws Exception {
		synchronized (Started.class) {
			if (workspace == null) {
				workspace = Files.createTempDirectory("workspace").toFile();
				Launcher.start(workspace);
				context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(Started.class, this);
			}
		}
	}

	@Override
	public void close() throws Exception {
		Launcher.stop();
	}

	/** An open project of the workspace, made if missing. */
	static IProject project(final String name) throws Exception {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists())
			project.create(null);
		project.open(null);
		return project;
	}

	/** Writes a workspace file (folders made as needed) and returns it. */
	static IFile file(final IProject project, final String path, final String content) throws Exception {
		return file(project, path, content.getBytes(StandardCharsets.UTF_8));
	}

	static IFile file(final IProject project, final String path, final byte[] content) throws Exception {
		final IFile file = project.getFile(path);
		mkdirs(file.getParent());
		if (file.exists())
			file.setContents(new ByteArrayInputStream(content), true, false, null);
		else
			file.create(new ByteArrayInputStream(content), true, null);
		return file;
	}

	private static void mkdirs(final IContainer c) throws Exception {
		if (c instanceof IFolder && !c.exists()) {
			mkdirs(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	/** Runs on the host's UI thread and gives the result. */
	static <T> T onUiThread(final Callable<T> task) {
		final Object[] result = new Object[1];
		ExecDomain.SWT.schedule(() -> {
			try {
				result[0] = task.call();
			} catch (final Exception e) {
				result[0] = e;
			}
		}, Exec.SYNC);
		if (result[0] instanceof Exception)
			throw new IllegalStateException((Exception) result[0]);
		@SuppressWarnings("unchecked")
		final T t = (T) result[0];
		return t;
	}
}
