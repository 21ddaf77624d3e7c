/* Stand-in for the host application's org.corebounce.ui.IShapeTreeNodeMarker: a shape tree node that can be
matched against marker values. */
package org.corebounce.ui;

public interface IShapeTreeNodeMarker {
	String getFullSignature();

	boolean matches(String... matchValues);
}
