/* Stand-in for the host application's org.corebounce.graph.IGMNode: a node of the graph model, with
the members the plug-in's GMNode implements. */
package org.corebounce.graph;

import java.util.EnumSet;

public interface IGMNode extends Comparable<IGMNode> {

	public IGMEdge[] getIn();

	public IGMEdge[] getOut();

	public void removeIn(IGMEdge edge);

	public void removeOut(IGMEdge edge);

	public boolean hasGraphLabel();

	public String getGraphLabel();

	public GVNode.LabelPosition getGraphLabelPosition();

	/** The ports of the given kind (GMPort.IN or GMPort.OUT). */
	public GMPort[] getPorts(EnumSet<GMPort.PortType> kind);
}
