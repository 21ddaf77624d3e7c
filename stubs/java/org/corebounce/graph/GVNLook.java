/* Stand-in for the host application's org.corebounce.graph.GVNLook: how graph nodes look (shape and
background colours), overridable per node. */
package org.corebounce.graph;

import org.eclipse.swt.graphics.RGB;

public class GVNLook {

	public GVNode.GVNShape getShape(IGMNode node) {
		return GVNode.GVNShape.BOX;
	}

	public RGB getBackgroundColor0(IGMNode node) {
		return new RGB(255, 255, 255);
	}

	public RGB getBackgroundColor1(IGMNode node) {
		return new RGB(255, 255, 255);
	}
}
