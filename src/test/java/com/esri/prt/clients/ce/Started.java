package com.esri.prt.clients.ce;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.host.Launcher;

/**
 * Starts the plug-in once per JVM the way its host does (one framework per JVM) on a new workspace, and
 * stops it after the last test.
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
}
