/* Stand-in for the host application's org.corebounce.caf.IMultiTypeLabelProvider: a type label
 * provider with a label for a selection of several objects. */
package org.corebounce.caf;

public interface IMultiTypeLabelProvider extends ITypeLabelProvider {
	String getMultiTypeLabel();
}
