/* Stand-in for the host application's org.corebounce.lib3d2.buffers.C3DGeometryData: holds the arrays
of a mesh and gives them back in the IC3DGeometryContainer slot layout. */
package org.corebounce.lib3d2.buffers;

import org.corebounce.lib3d2.trans.C3DOrigin;

public class C3DGeometryData<T extends IC3DMaterial> implements IC3DGeometryContainer {

	private final float[] vertices, texCoords;
	private final int[] indices, tcIndices, counts, holes, texturesStartFaces;
	private final T[] materials;

	public C3DGeometryData(float[] vertices, float[] texCoords, int[] indices, int[] tcIndices, int[] counts,
			int[] holes, int[] texturesStartFaces, T[] materials) {
		this.vertices = vertices;
		this.texCoords = texCoords;
		this.indices = indices;
		this.tcIndices = tcIndices;
		this.counts = counts;
		this.holes = holes;
		this.texturesStartFaces = texturesStartFaces;
		this.materials = materials;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public float[][] getVertexAttr() {
		return texCoords != null ? new float[][] { vertices, texCoords } : new float[][] { vertices };
	}

	@Override
	public int[][] getIndices() {
		return tcIndices != null ? new int[][] { indices, tcIndices } : new int[][] { indices };
	}

	/** The holes slot is there whenever holes were given (also when empty); hasHoles() tells if any. */
	@Override
	public int[][] getFaces() {
		return holes != null ? new int[][] { counts, texturesStartFaces, holes } : new int[][] { counts, texturesStartFaces };
	}

	@Override
	public T[] getMaterials() {
		return materials;
	}

	@Override
	public boolean hasTextures() {
		return texCoords != null;
	}

	@Override
	public boolean hasHoles() {
		return holes != null && holes.length > 0;
	}

	@Override
	public int getVertexCount() {
		return vertices.length / 3;
	}

	@Override
	public void copyVertices(double[] dst, int off, C3DOrigin<?> origin) {
		final double x = origin == null ? 0 : origin.x();
		final double y = origin == null ? 0 : origin.y();
		final double z = origin == null ? 0 : origin.z();
		for (int i = 0; i + 2 < vertices.length; i += 3) {
			dst[off + i] = vertices[i] + x;
			dst[off + i + 1] = vertices[i + 1] + y;
			dst[off + i + 2] = vertices[i + 2] + z;
		}
	}
}
