/* Stand-in for the host application's org.corebounce.graph.GInPort: an input port of a graph node. */
package org.corebounce.graph;

public class GInPort extends GMPort {

	public GInPort(float x, float y, int index) {
		super(PortType.INPUT, x, y, index);
	}
}
