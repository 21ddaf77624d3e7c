/* Stand-in for the host application's org.corebounce.graph.GOutPort: an output port of a graph node. */
package org.corebounce.graph;

public class GOutPort extends GMPort {

	public GOutPort(float x, float y, int index) {
		super(PortType.OUTPUT, x, y, index);
	}
}
