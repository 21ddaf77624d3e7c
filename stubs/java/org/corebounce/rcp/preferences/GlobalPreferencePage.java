/* Stand-in for the host application's org.corebounce.rcp.preferences.GlobalPreferencePage: gives the store of
the host's global preferences, whose values live in org.corebounce.util.EnvironmentVar. */
package org.corebounce.rcp.preferences;

import org.corebounce.util.EnvironmentVar;
import org.corebounce.util.IEnvironmentVarListener;

public class GlobalPreferencePage {
	private static final PrefsStore STORE = new PrefsStore();

	public static PrefsStore getPrefsStore() {
		return STORE;
	}

	/** The defaults of the global preferences: a default becomes the value of a key that has none yet. */
	public static final class PrefsStore {
		PrefsStore() {
		}

		public void setDefault(final String key, final int value) {
			setDefault(key, (long)value);
		}

		public void setDefault(final String key, final long value) {
			synchronized (this) {
				if (!EnvironmentVar.hasLong(key))
					EnvironmentVar.setLong(key, value);
			}
		}

		/** Takes the listener's values of its known keys as defaults (the preference values are longs). */
		public void setDefaultsFrom(final IEnvironmentVarListener listener) {
			for (final String key : listener.knownKeys())
				if (listener.hasLongEnv(key))
					setDefault(key, listener.getLongEnv(key));
		}
	}
}
