/* Stand-in for the host application's org.corebounce.rcp.ISingleton: a marker for classes with one shared
instance. */
package org.corebounce.rcp;

public interface ISingleton {
}
