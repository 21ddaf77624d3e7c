/* Stand-in for the host application's org.corebounce.inspectors.IInspectorInputFilter: only the
 * type is used by the plug-in. */
package org.corebounce.inspectors;

public interface IInspectorInputFilter<T> {
}
