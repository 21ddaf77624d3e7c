/* Stand-in for the host application's org.corebounce.lib3d2.buffers.IC3DGeometryContainer: a mesh as
flat arrays. Slots: getVertexAttr() {vertices, texCoords (only when textured)}, getIndices()
{vertex indices, tc indices (only when textured)}, getFaces() {vertex counts per face, texture start
faces, holes (only when there are holes)}. */
package org.corebounce.lib3d2.buffers;

import org.corebounce.lib3d2.trans.C3DOrigin;

public interface IC3DGeometryContainer {

	public String getName();

	public float[][] getVertexAttr();

	public int[][] getIndices();

	public int[][] getFaces();

	public IC3DMaterial[] getMaterials();

	public boolean hasTextures();

	public boolean hasHoles();

	public int getVertexCount();

	/** Copies x,y,z of every vertex into dst from off on, moved by the origin's offset (none if null). */
	public void copyVertices(double[] dst, int off, C3DOrigin<?> origin);
}
