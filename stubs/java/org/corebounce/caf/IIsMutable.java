/* Stand-in for the host application's org.corebounce.caf.IIsMutable: only the type is used by the
 * plug-in. */
package org.corebounce.caf;

public interface IIsMutable {
}
