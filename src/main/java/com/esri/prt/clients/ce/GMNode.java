/*
 * Minimal graph node with one input port at the left middle and one output port at the right
 * middle. It tracks incoming and outgoing edges in arrays that are replaced on each add or remove,
 * and leaves the label text for subclasses to supply.
 */
package com.esri.prt.clients.ce;

import java.util.EnumSet;

import org.corebounce.graph.GInPort;
import org.corebounce.graph.GMPort;
import org.corebounce.graph.GOutPort;
import org.corebounce.graph.GVNode;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.util.ArrayUtilities;

public class GMNode implements IGMNode
{
    private IGMEdge[] in = IGMEdge.EMPTY_EDGES;
    private IGMEdge[] out = IGMEdge.EMPTY_EDGES;
    private GInPort[] inPorts = new GInPort[] { new GInPort(0f, .5f, 0) };
    private GOutPort[] outPorts = new GOutPort[] { new GOutPort(1f, .5f, 0) };

    @Override
    public int compareTo(IGMNode o)
    {
        // Every node compares equal to every other, so sorting imposes no order among nodes.
        return 0;
    }

    @Override
    public IGMEdge[] getIn()
    {
        return in;
    }

    @Override
    public IGMEdge[] getOut()
    {
        return out;
    }

    public void addIn(IGMEdge edge)
    {
        in = ArrayUtilities.append(in, edge);
    }

    public void addOut(IGMEdge edge)
    {
        out = ArrayUtilities.append(out, edge);
    }

    @Override
    public void removeOut(IGMEdge edge)
    {
        out = ArrayUtilities.remove(out, edge);
    }

    @Override
    public void removeIn(IGMEdge edge)
    {
        in = ArrayUtilities.remove(in, edge);
    }

    @Override 
    public boolean hasGraphLabel() 
    {
        return true;
    }
    
    @Override
    public GVNode.LabelPosition getGraphLabelPosition()
    {
        return GVNode.LabelPosition.CENTER_LEFT_SPC;
    }

    @Override
    public GMPort[] getPorts(EnumSet<GMPort.PortType> kind)
    {
        // Compared by reference with the GMPort.IN and GMPort.OUT sets. Any other set, even one
        // with equal contents, gets both ports, with inputs first.
        if (kind == GMPort.IN) return inPorts;
        if (kind == GMPort.OUT) return outPorts;
        return ArrayUtilities.cat(inPorts, outPorts);
    }

    @Override
    public String getGraphLabel()
    {
        return ""; // override!
    }
}
