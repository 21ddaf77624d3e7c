/* Stand-in for the host application's org.corebounce.rcp.Trace: debugging hooks, inert here. */
package org.corebounce.rcp;

public final class Trace {
	private Trace() {
	}

	public static void m(final boolean on) {
	}

	public static void m(final boolean on, final int value) {
	}

	public static void m(final boolean on, final int value, final String text) {
	}
}
