/* Stand-in for the host application's org.corebounce.graph.IGMEdge: an edge of the graph model. */
package org.corebounce.graph;

public interface IGMEdge {

	public static final IGMEdge[] EMPTY_EDGES = new IGMEdge[0];
}
