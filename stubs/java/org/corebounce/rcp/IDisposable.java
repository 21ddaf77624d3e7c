/* Stand-in for the host application's org.corebounce.rcp.IDisposable: an object that holds resources until
it is disposed. */
package org.corebounce.rcp;

public interface IDisposable {
	void dispose();

	boolean isDisposed();
}
