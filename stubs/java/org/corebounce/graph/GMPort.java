/* Stand-in for the host application's org.corebounce.graph.GMPort: a port of a graph node, placed at a
relative position on the node's outline. */
package org.corebounce.graph;

import java.util.EnumSet;

public abstract class GMPort {

	public enum PortType {
		INPUT, OUTPUT
	}

	public static final EnumSet<PortType> IN = EnumSet.of(PortType.INPUT);
	public static final EnumSet<PortType> OUT = EnumSet.of(PortType.OUTPUT);

	public final PortType type;
	/** Position relative to the node's width and height (0..1). */
	public final float x, y;
	public final int index;

	protected GMPort(PortType type, float x, float y, int index) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.index = index;
	}
}
