/* Stand-in for the host application's org.corebounce.util.URIUtils: URI helpers, with the members
 * the plug-in calls. */
package org.corebounce.util;

import java.net.URI;

public final class URIUtils {
	private URIUtils() {
	}

	/**
	 * The value of key in a fragment of key=value pairs separated by '&' or ';' (e.g.
	 * "#mimetype=image/png&x=1"); null if the fragment has no such key.
	 */
	public static String getFragment(final URI uri, final String key) {
		final String fragment = uri.getFragment();
		if (fragment == null)
			return null;
		for (final String pair : fragment.split("[&;]")) {
			final int eq = pair.indexOf('=');
			if (eq >= 0 && pair.substring(0, eq).equals(key))
				return pair.substring(eq + 1);
		}
		return null;
	}

	/** The URI text up to its first '?' or '#'. */
	public static String trimFragmentAndQuery(final String uri) {
		int end = uri.length();
		final int q = uri.indexOf('?');
		if (q >= 0)
			end = q;
		final int h = uri.indexOf('#');
		if (h >= 0 && h < end)
			end = h;
		return uri.substring(0, end);
	}
}
