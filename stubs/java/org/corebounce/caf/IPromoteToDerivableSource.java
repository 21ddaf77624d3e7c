/* Stand-in for the host application's org.corebounce.caf.IPromoteToDerivableSource: only the type is
 * used by the plug-in. */
package org.corebounce.caf;

public interface IPromoteToDerivableSource {
}
