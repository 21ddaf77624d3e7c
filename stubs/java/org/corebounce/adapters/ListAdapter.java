/* Stand-in for the host application's org.corebounce.adapters.ListAdapter: only the type is used by
 * the plug-in. */
package org.corebounce.adapters;

public class ListAdapter<T> {
}
