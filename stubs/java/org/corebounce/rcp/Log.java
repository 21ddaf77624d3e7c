/* Stand-in for the host application's org.corebounce.rcp.Log: a plug-in's logger writing to the platform log,
with the members the plug-in calls. */
package org.corebounce.rcp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class Log {
	private static final Map<String, PrintStream> CONSOLES = new ConcurrentHashMap<>();

	private final String id;
	private final Plugin plugin;

	private Log(final String id, final Plugin plugin) {
		this.id = id;
		this.plugin = plugin;
	}

	/** A Log writing to the plug-in's own log, with the plug-in's id. */
	public static Log get(final Plugin plugin) {
		return new Log(IDUtilities.id(plugin.getClass()), plugin);
	}

	/** A Log for a plug-in id: the log of the bundle of that name, else the runtime's log. */
	public static Log get(final String pluginId) {
		return new Log(pluginId, null);
	}

	/** Logs msg for the bundle pluginId; dialog asks for a dialog, which this host never shows. */
	public static void log(final int severity, final String pluginId, final String msg, final boolean dialog) {
		write(platformLog(pluginId), severity, pluginId, msg, null);
	}

	/**
	 * A stream for the named console: each line goes to the current System.out, prefixed with
	 * "[console] ".
	 */
	public static PrintStream getOutStream(final String console) {
		return CONSOLES.computeIfAbsent(console, c -> new PrintStream(new ConsoleOut(c), true, StandardCharsets.UTF_8));
	}

	public void info(final String msg) {
		log(IStatus.INFO, msg, null);
	}

	public void warning(final String msg) {
		log(IStatus.WARNING, msg, null);
	}

	public void warning(final String msg, final Throwable t) {
		log(IStatus.WARNING, msg, t);
	}

	public void warning(final Throwable t) {
		log(IStatus.WARNING, String.valueOf(t), t);
	}

	public void severe(final String msg) {
		log(IStatus.ERROR, msg, null);
	}

	public void severe(final String msg, final Throwable t) {
		log(IStatus.ERROR, msg, t);
	}

	public void severeDialog(final String msg, final Throwable t) {
		log(IStatus.ERROR, msg, t);
	}

	public void severeNoDialog(final String msg, final Throwable t) {
		log(IStatus.ERROR, msg, t);
	}

	public void severeNoDialog(final Throwable t) {
		log(IStatus.ERROR, String.valueOf(t), t);
	}

	private void log(final int severity, final String msg, final Throwable t) {
		ILog target = null;
		if (plugin != null) {
			try {
				if (Platform.isRunning() && plugin.getBundle() != null)
					target = plugin.getLog();
			} catch (final Throwable ignore) {
				// no platform: falls back below
			}
		}
		if (target == null)
			target = platformLog(id);
		write(target, severity, id, msg, t);
	}

	/** The log of the bundle named pluginId, else the runtime bundle's log; null without a platform. */
	private static ILog platformLog(final String pluginId) {
		try {
			if (!Platform.isRunning())
				return null;
			Bundle bundle = Platform.getBundle(pluginId);
			if (bundle == null)
				bundle = Platform.getBundle("org.eclipse.core.runtime");
			return bundle == null ? null : Platform.getLog(bundle);
		} catch (final Throwable t) {
			return null;
		}
	}

	private static void write(final ILog target, final int severity, final String id, final String msg, final Throwable t) {
		if (target != null) {
			try {
				target.log(new Status(severity, id, msg, t));
				return;
			} catch (final Throwable ignore) {
				// falls back to System.err
			}
		}
		final String level = severity == IStatus.ERROR ? "ERROR" : severity == IStatus.WARNING ? "WARNING" : "INFO";
		System.err.println(level + " " + id + ": " + msg);
		if (t != null)
			t.printStackTrace();
	}

	/** Collects bytes up to each line end and prints the line to the System.out of that moment. */
	private static final class ConsoleOut extends OutputStream {
		private final String prefix;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		ConsoleOut(final String console) {
			prefix = "[" + console + "] ";
		}

		@Override
		public synchronized void write(final int b) {
			if (b == '\n') {
				String text = line.toString(StandardCharsets.UTF_8);
				if (text.endsWith("\r"))
					text = text.substring(0, text.length() - 1);
				line.reset();
				System.out.println(prefix + text);
			} else
				line.write(b);
		}

		@Override
		public synchronized void flush() {
			System.out.flush();
		}
	}
}
