/*
 * Gives model hierarchy nodes their look in a graph view: two fixed grey backgrounds for every
 * node, an east arrow for nodes that have children, and a box for leaves.
 */
package com.esri.prt.clients.ce;

import org.corebounce.graph.GVNLook;
import org.corebounce.graph.GVNode;
import org.corebounce.graph.IGMNode;
import org.eclipse.swt.graphics.RGB;

public class ModelHierarchyGVNLook extends GVNLook {

	private RGB color0, color1;

	public ModelHierarchyGVNLook() {
		color0 = new RGB(216, 216, 216);
		color1 = new RGB(200, 200, 200);
	}

	public RGB getBackgroundColor0(IGMNode node) {
		return color0;
	}

	public RGB getBackgroundColor1(IGMNode node) {
		return color1;
	}

	/**
	 * Every node passed here must be an IShapeTree.IShapeTreeNode, or the cast throws
	 * ClassCastException.
	 */
	public GVNode.GVNShape getShape(IGMNode node) {
		return ((IShapeTree.IShapeTreeNode) node).hasChildren() ? GVNode.GVNShape.EAST_ARROW
				: GVNode.GVNShape.BOX;
	}

}
