/* Stand-in for the host application's org.corebounce.rcp.LoadLibrary: loads a native library by name through
the subclass's load method. */
package org.corebounce.rcp;

public abstract class LoadLibrary {
	protected LoadLibrary(final String name) {
		load(name);
	}

	protected abstract void load(String name);
}
