/*
 * Holds one polygon mesh as flat arrays: xyz vertex positions, per-face vertex counts, face vertex
 * indices, optional uv coordinates with their own indices, hole lists, and texture paths paired
 * with the face at which each texture starts. Instances come from a geometry container, from raw
 * arrays, as preallocated empty buffers to fill, or by merging several meshes. getGeometryData
 * hands the arrays to the 3D library, and set takes them back in. Constructors, set and getters
 * keep arrays by reference, so a change made through one holder shows in every other.
 */
package com.esri.prt.clients.ce;

import java.io.IOException;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DMaterial;
import org.corebounce.rcp.Log;

public final class MeshWrapper {

	private static Log log = Activator.getDefault().log;

	private String name;
	// vertex positions
	private float[] vertices;
	// face indices referencing vertices
	private int[] indices;
	// texture uv coordinates
	private float[] texCoords;
	// uv indices referencing uv coordinates
	private int[] tcIndices;
	// number of vertices per face.
	private int[] counts;
	// texture paths
	private String[] textures;
	/**
	 * Entry k gives the first face that uses textures[k]; an untextured mesh holds a single 0.
	 */
	private int[] texturesStartFaces;
	// hole faces
	private int[] holes;

	/**
	 * Built on the first getBoundingBox call from the vertices as they are at that moment.
	 */
	private C3DBoundingBox bb; // lazy

	public MeshWrapper() {
	}

	/**
	 * Vertex attribute 0 is positions and 1 is uvs; faces[0] holds per-face vertex counts,
	 * faces[1] texture start faces, and faces[2], when present, the holes.
	 */
	public MeshWrapper(IC3DGeometryContainer igc) {
		this.name = igc.getName();
		vertices = igc.getVertexAttr()[0];
		indices = igc.getIndices()[0];
		counts = igc.getFaces()[0];
		holes = igc.getFaces().length > 2 ? igc.getFaces()[2] : null;
		if (igc.hasTextures()) {
			texCoords = igc.getVertexAttr()[1];
			tcIndices = igc.getIndices()[1];
			textures = new String[igc.getMaterials().length];
			for (int i = igc.getMaterials().length; --i >= 0;)
				textures[i] = igc.getMaterials()[i].getWSTexturePath();
			texturesStartFaces = igc.getFaces()[1];
		} else {
			// Without textures, a single null texture starting at face 0 stands in;
			// mergeMeshWrappers reads that null as an untextured mesh.
			texCoords = null;
			tcIndices = null;
			textures = new String[] { null };
			texturesStartFaces = new int[] { 0 };
		}
	}

	public MeshWrapper(String name, float[] vertices, int[] indices,
			float[] texCoords, int[] tcIndices, int[] counts, int[] holes,
			String[] textures, int[] texturesStartFaces) {
		this.name = name;
		this.vertices = vertices;
		this.indices = indices;
		this.texCoords = texCoords;
		this.tcIndices = tcIndices;
		this.counts = counts;
		this.holes = holes;
		this.textures = textures;
		this.texturesStartFaces = texturesStartFaces;
	}

	/**
	 * Allocates zeroed arrays for a caller to fill, with counts given in elements, so vertexCount
	 * 4 gives 12 floats and texCoordCount 4 gives 8. A textured mesh needs both uv counts nonzero;
	 * otherwise both must be zero and texturesCount exactly 1, or the structure is logged and null
	 * returned. Example: (4, 6, 0, 0, 2, 1, 0) passes as untextured, while (4, 6, 0, 0, 2, 2, 0)
	 * returns null. The name stays null.
	 */
	public static MeshWrapper createEmptyMeshWrapper(int vertexCount,
			int indexCount, int texCoordCount, int tcIndexCount,
			int facesCount, int texturesCount, int holesCount) {
		final boolean textured = texCoordCount != 0 && tcIndexCount != 0;
		if (texCoordCount != 0 || tcIndexCount != 0 || texturesCount != 1) {
			if (!textured) {
				// mesh has illegal structure! If the mesh is texured then                
                // texCoordCount and tcIndexCount must not be zero. If it is not texured, then
                // the number of textures must be 1 (and texCoordCount and
                // tcIndexCount have to be 0)
				log.severe("illegal mesh structure!", new Throwable());
				return null;
			}
		}
		final MeshWrapper mesh = new MeshWrapper();
		mesh.vertices = new float[vertexCount * 3];
		mesh.indices = new int[indexCount];
		mesh.texCoords = textured ? new float[texCoordCount * 2] : null;
		mesh.tcIndices = textured ? new int[tcIndexCount] : null;
		mesh.counts = new int[facesCount];
		mesh.holes = new int[holesCount];
		mesh.textures = new String[texturesCount];
		mesh.texturesStartFaces = new int[texturesCount];
		return mesh;
	}

	/**
	 * Merges a mesh array to a single mesh.
	 *
	 * @param name   Name of the merged mesh
	 * @param meshes Mesh list to be merged
	 * @return merged mesh
	 */
	public static MeshWrapper mergeMeshWrappers(String name, MeshWrapper[] meshes) {
		// A single mesh is rewrapped under the new name and shares its arrays rather than copying
		// them.
		if (meshes.length == 1)
			return new MeshWrapper(name,
					meshes[0].vertices,
					meshes[0].indices,
					meshes[0].texCoords,
					meshes[0].tcIndices,
					meshes[0].counts,
					meshes[0].holes,
					meshes[0].textures,
					meshes[0].texturesStartFaces);

		final MeshWrapper mmw = new MeshWrapper();
		mmw.name = name;

		// there are textured and non textured meshes -> so a dummy textureureCoordinate must be add
		boolean hasNoTextures = false;
		for (int i = 0; i < meshes.length; i++) {
			MeshWrapper mw = meshes[i];
			for (int j = 0; j < mw.textures.length; j++)
				if (mw.textures[j] == null) {
					hasNoTextures = true;
					break;
				}
		}

		// The sums are array lengths, so vertexCount counts floats. tcIndexCount uses
		// indices.length because untextured meshes still get one zero uv index per vertex index.
		int faceCount = 0, indexCount = 0, tcIndexCount = 0, texCoordCount = 0, texturesCount = 0, texturesStartFacesCount = 0, vertexCount = 0, holesCount = 0;
		for (int i = 0; i < meshes.length; i++) {
			MeshWrapper mw = meshes[i];
			vertexCount += mw.vertices.length;
			indexCount += mw.indices.length;
			faceCount += mw.counts.length;
			tcIndexCount += mw.indices.length;
			texCoordCount += mw.texCoords == null ? 0 : mw.texCoords.length;
			texturesCount += mw.textures.length;
			texturesStartFacesCount += mw.texturesStartFaces.length;
			holesCount += mw.holes == null ? 0 : mw.holes.length;
		}

		// Two extra floats hold the dummy uv pair, but only when some mesh contributes uvs; with
		// no uvs at all, the arrays stay empty and are nulled at the end.
		if (hasNoTextures && texCoordCount > 0)
			texCoordCount += 2;

		mmw.vertices = new float[vertexCount];
		mmw.counts = new int[faceCount];
		mmw.indices = new int[indexCount];
		mmw.tcIndices = new int[tcIndexCount];
		mmw.texCoords = new float[texCoordCount];
		mmw.textures = new String[texturesCount];
		mmw.texturesStartFaces = new int[texturesStartFacesCount];
		mmw.holes = new int[holesCount];

		int m = 0, f = 0, i = 0, t = 0, u = 0, tf = 0, tsf = 0, h = 0;
		int offset = 0;

		//add a dummy texturecoordinate 
		if (hasNoTextures && texCoordCount > 0) {
			// The pair sits at uv index 0, which is where the zero indices written for untextured
			// meshes point.
			mmw.texCoords[u++] = 0.0f;
			mmw.texCoords[u++] = 1.0f;
		}
		for (int j = 0; j < meshes.length; j++) {
			final MeshWrapper mw = meshes[j];
			// Indices are rebased by what earlier meshes already copied: after 12 earlier floats,
			// this mesh's vertex index 0 becomes 4. offsetTcIndices already counts the dummy pair.
			final int offsetVertexIndices = m / 3;
			final int offsetTcIndices = u / 2;
			for (int k = 0; k < mw.indices.length; k++)
				mmw.indices[i++] = offsetVertexIndices + mw.indices[k];
			for (int k = 0; k < mw.vertices.length; k++)
				mmw.vertices[m++] = mw.vertices[k];
			if (mw.tcIndices != null && mw.tcIndices.length != 0) {
				for (int k = 0; k < mw.tcIndices.length; k++)
					mmw.tcIndices[t++] = offsetTcIndices + mw.tcIndices[k];
				for (int k = 0; k < mw.texCoords.length; k++)
					mmw.texCoords[u++] = mw.texCoords[k];
			} else {
				// no texture coordinates available. so only 0 can be added
				for (int k = 0; k < mw.indices.length; k++)
					mmw.tcIndices[t++] = 0;
			}
			for (int k = 0; k < mw.textures.length; k++)
				mmw.textures[tf++] = mw.textures[k];
			// Start faces are shifted by f, the number of faces copied so far. The counts loop
			// must run after this one because it advances f.
			for (int k = 0; k < mw.texturesStartFaces.length; k++)
				mmw.texturesStartFaces[tsf++] = f + mw.texturesStartFaces[k];
			for (int k = 0; k < mw.counts.length; k++)
				mmw.counts[f++] = mw.counts[k];


		    // Hole processing:                             
            int hp = 0;
            // Holes are runs of face indices, each ended by -1. The face values are offset and the
            // terminator is copied as it is; after 5 earlier faces, the run 2, -1 becomes 7, -1.
            while (mw.holes != null && hp < mw.holes.length) {
            	//process single hole:
                while (mw.holes[hp] != -1) {
                	mmw.holes[h++] = mw.holes[hp++] + offset;
                }
                mmw.holes[h++] = mw.holes[hp++]; // '-1'
            }
            offset += mw.counts.length;
		}
		// With no uvs anywhere, both uv arrays are dropped, so hasTextures reports false and the
		// zero-filled tcIndices is discarded.
		if (mmw.texCoords.length == 0) {
			mmw.texCoords = null;
			mmw.tcIndices = null;
		}
		return mmw;
	}

	public int[] getFaceCounts() {
		return counts;
	}

	public int getFaceCount() {
		return counts.length;
	}

	public String getName() {
		return name;
	}

	public <T extends IC3DMaterial> C3DGeometryData<T> getGeometryData(IMaterialFactory<T> factory)
			throws IOException {
		return getGeometryData(ONE, ZERO, factory);
	}

	private static final float[] ZERO = { 0, 0, 0 }, ONE = { 1, 1, 1 };

	/**
	 * Applies v*scale+offset per axis to this mesh's own vertex array, so the change persists. The
	 * loop is skipped only when the ONE and ZERO constants themselves are passed, since they are
	 * compared by reference. Example: scale {2,2,2} with offset {0,0,1} maps (1,1,1) to (2,2,3).
	 * Texture paths become materials through factory.create.
	 */
	public <T extends IC3DMaterial> C3DGeometryData<T> getGeometryData(float[] scale, float[] offset,
			IMaterialFactory<T> factory) throws IOException {
		float[] ver = vertices;
		if (scale != ONE || offset != ZERO) {
			for (int i = 0; i < ver.length; i += 3) {
				ver[i + 0] = ver[i + 0] * scale[0] + offset[0];
				ver[i + 1] = ver[i + 1] * scale[1] + offset[1];
				ver[i + 2] = ver[i + 2] * scale[2] + offset[2];
			}
		}
		return new C3DGeometryData<T>(vertices, texCoords, indices, tcIndices, counts, holes,
				texturesStartFaces, factory.create(textures));
	}

	public C3DBoundingBox getBoundingBox() {
		if (bb == null)
			bb = new C3DBoundingBox(vertices);
		return bb;
	}

	/**
	 * Uvs are replaced only if this mesh already had them; holes become null when gd reports none.
	 */
	public void set(C3DGeometryData<?> gd) {
		vertices = gd.getVertexAttr()[0];
		indices = gd.getIndices()[0];
		counts = gd.getFaces()[0];
		texturesStartFaces = gd.getFaces()[1];
		if (texCoords != null) {
			texCoords = gd.getVertexAttr()[1];
			tcIndices = gd.getIndices()[1];
		}
		holes = gd.hasHoles() ? gd.getFaces()[2] : null;
	}

	/**
	 * Double offsets are added to float coordinates and narrowed back to float by the compound
	 * assignment.
	 */
	public void relocate(double x, double y, double z) {
		for (int i = 0; i < vertices.length / 3; i++) {
			vertices[3 * i + 0] += x;
			vertices[3 * i + 1] += y;
			vertices[3 * i + 2] += z;
		}
	}

	public String[] getTextures() {
		return textures;
	}

	/**
	 * Textured here means uv coordinates exist, not that textures holds a path.
	 */
	public boolean hasTextures() {
		if (texCoords != null)
			return true;
		return false;
	}

	public float[] getVertices() {
		return vertices;
	}

	public int[] getIndices() {
		return indices;
	}

	public int[] getCounts() {
		return counts;
	}

}
