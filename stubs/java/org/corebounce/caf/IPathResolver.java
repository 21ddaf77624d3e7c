/* Stand-in for the host application's org.corebounce.caf.IPathResolver: only the type is used by
 * the plug-in. */
package org.corebounce.caf;

public interface IPathResolver {
}
