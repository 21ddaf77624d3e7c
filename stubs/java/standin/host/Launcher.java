/*
 * Stand-in for the host application's part of the start: it starts an embedded Equinox framework with the
 * real Eclipse bundles, opens the workspace folder it is given, installs and starts the plug-in's bundle and
 * initialises the plug-in's engine client, as the host does when it loads the plug-in; stop() shuts the
 * host down again.
 */
package standin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import org.corebounce.threads.ExecDomain;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

import com.esri.prt.clients.ce.CEClient;

public final class Launcher {

	/** The bundles the workspace needs, started eagerly in this order before the plug-in. */
	private static final String[] BUNDLES = { "org.osgi.util.function", "org.osgi.util.promise",
			"org.osgi.service.component", "org.apache.felix.scr", "org.osgi.service.prefs",
			"org.eclipse.equinox.common", "org.eclipse.core.jobs", "org.eclipse.equinox.registry",
			"org.eclipse.equinox.preferences", "org.eclipse.core.contenttype", "org.eclipse.equinox.app",
			"org.eclipse.core.runtime", "com.sun.jna", "com.sun.jna.platform", "org.eclipse.core.filesystem",
			"org.eclipse.core.expressions", "org.eclipse.core.resources" };

	public static final String PLUGIN_ID = "com.esri.prt.clients.ce";

	static volatile Framework framework;

	private Launcher() {
	}

	/**
	 * Starts the framework on the workspace folder (made if missing) with the plug-in bundle found in the
	 * folder named by the system property bundle.dir (default: the current folder). Stops it again when
	 * the start fails.
	 */
	public static synchronized Bundle start(final File workspace) throws Exception {
		if (framework != null)
			throw new IllegalStateException("one framework per JVM");
		workspace.mkdirs();
		final File config = new File(workspace, ".metadata/.osgi");
		final Map<String, String> props = new HashMap<>();
		props.put("org.osgi.framework.bootdelegation", "*");
		props.put("osgi.parentClassloader", "app");
		props.put("org.osgi.framework.storage", config.getAbsolutePath());
		props.put("org.osgi.framework.storage.clean", "onFirstInit");
		props.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		final Framework fw = Launcher.class.getClassLoader().loadClass("org.eclipse.osgi.launch.EquinoxFactory")
				.asSubclass(FrameworkFactory.class).getDeclaredConstructor().newInstance().newFramework(props);
		fw.init();
		framework = fw;
		try {
			fw.start();
			final BundleContext context = fw.getBundleContext();
			final Map<String, String> jars = bundleJars();
			final Bundle[] bundles = new Bundle[BUNDLES.length];
			for (int i = 0; i < BUNDLES.length; i++) {
				final String jar = jars.get(BUNDLES[i]);
				if (jar == null)
					throw new IOException("bundle " + BUNDLES[i] + " is not on the class path");
				bundles[i] = context.installBundle("reference:" + jar);
			}
			final File bundleDir = new File(System.getProperty("bundle.dir", ".")).getAbsoluteFile().toPath().normalize().toFile();
			final Bundle plugin = context.installBundle("reference:" + bundleDir.toURI());
			// resolved before any starts, so the extension registry reads every plug-in.xml when it starts
			fw.adapt(FrameworkWiring.class).resolveBundles(null);
			for (final Bundle bundle : bundles) {
				if (bundle.getSymbolicName().equals("org.eclipse.core.resources")) {
					// the workspace sometimes reports itself closed when jobs run while it opens
					Job.getJobManager().suspend();
					try {
						bundle.start();
					} finally {
						Job.getJobManager().resume();
					}
				} else
					bundle.start();
			}
			Platform.addLogListener((status, id) -> System.err.println("[log] " + status));
			plugin.start();
			ResourcesPlugin.getWorkspace();
			CEClient.init();
			return plugin;
		} catch (final Exception | Error e) {
			stop();
			throw e;
		}
	}

	/** Runs the host's shutdown tasks, saves the workspace and stops the framework. */
	public static synchronized void stop() throws Exception {
		final Framework fw = framework;
		if (fw == null)
			return;
		try {
			ExecDomain.SHUTDOWN.shutdown();
			if (fw.getState() == Bundle.ACTIVE && ResourcesPlugin.getPlugin() != null)
				ResourcesPlugin.getWorkspace().save(true, null);
		} finally {
			fw.stop();
			fw.waitForStop(20000);
		}
	}

	/** The class path's bundle jars (and folders) by symbolic name, as file URIs. */
	private static Map<String, String> bundleJars() throws IOException {
		final Map<String, String> result = new HashMap<>();
		for (final URL url : java.util.Collections.list(ClassLoader.getSystemResources("META-INF/MANIFEST.MF"))) {
			try (InputStream in = url.openStream()) {
				final String name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
				final String u = url.toString();
				if (name != null && u.startsWith("jar:file:"))
					result.putIfAbsent(name.split(";")[0].trim(),
							new File(new URL(u.substring(4, u.indexOf("!/"))).getPath()).toURI().toString());
			}
		}
		return result;
	}

	/** The framework's bundle that holds the class, for the framework's FrameworkUtil. */
	static Bundle bundleOf(final Class<?> cls) {
		final Framework fw = framework;
		if (fw == null || fw.getBundleContext() == null)
			return null;
		final boolean plugin = cls.getName().startsWith(PLUGIN_ID + ".");
		if (!plugin && cls.getProtectionDomain().getCodeSource() == null)
			return null; // the JDK's own classes belong to no bundle
		final String location = plugin ? null
				: "reference:" + new File(cls.getProtectionDomain().getCodeSource().getLocation().getPath()).toURI();
		for (final Bundle b : fw.getBundleContext().getBundles()) {
			if (location == null ? PLUGIN_ID.equals(b.getSymbolicName()) : location.equals(b.getLocation()))
				return b;
		}
		return null;
	}
}
