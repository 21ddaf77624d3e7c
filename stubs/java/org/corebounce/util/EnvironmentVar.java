/* Stand-in for the host application's org.corebounce.util.EnvironmentVar: a process-wide store of
 * long values by key, bridged to registered listeners; a key not set here may come from a Java system
 * property of the same name (so a start can set prt_log_level). */
package org.corebounce.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EnvironmentVar {
	private EnvironmentVar() {
	}

	private static final Map<String, Long> LONGS = new HashMap<>();
	private static final List<IEnvironmentVarListener> LISTENERS = new ArrayList<>();

	public static synchronized void addEnvironmentVarListner(final IEnvironmentVarListener listener) {
		LISTENERS.add(listener);
	}

	private static IEnvironmentVarListener longSource(final String key) {
		for (final IEnvironmentVarListener l : LISTENERS)
			if (l.isKnownKey(key) && l.hasLongEnv(key))
				return l;
		return null;
	}

	/** True if the key was set here or as a system property, or a listener that knows it has a value. */
	public static synchronized boolean hasLong(final String key) {
		return LONGS.containsKey(key) || Long.getLong(key) != null || longSource(key) != null;
	}

	/** The value set here, else the system property's, else that of a listener that has one, else 0. */
	public static synchronized long getLong(final String key) {
		final Long v = LONGS.containsKey(key) ? LONGS.get(key) : Long.getLong(key);
		if (v != null)
			return v.longValue();
		final IEnvironmentVarListener l = longSource(key);
		return l == null ? 0 : l.getLongEnv(key);
	}

	/** Stores the value and forwards it to every listener that knows the key. */
	public static synchronized void setLong(final String key, final long value) {
		LONGS.put(key, value);
		for (final IEnvironmentVarListener l : LISTENERS)
			if (l.isKnownKey(key))
				l.setLongEnv(key, value);
	}
}
