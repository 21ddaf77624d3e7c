/* Stand-in for the host application's org.corebounce.graph.GVNode: the drawn graph node; only its
shape and label position kinds are used. */
package org.corebounce.graph;

public class GVNode {

	public enum GVNShape {
		BOX, EAST_ARROW
	}

	public enum LabelPosition {
		CENTER, CENTER_LEFT_SPC
	}
}
