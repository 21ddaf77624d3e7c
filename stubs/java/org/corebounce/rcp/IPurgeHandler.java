/* Stand-in for the host application's org.corebounce.rcp.IPurgeHandler: something that frees cached data on
request. */
package org.corebounce.rcp;

public interface IPurgeHandler {
	void purge();
}
