/* Part of the stand-in for the native engine: the mesh toolbox natives. The stand-in has no geometry
 * algorithms: mesh clean-ups hand back their input mesh, footprint operations a copy of their input. */
package standin.engine;

import com.esri.prt.clients.ce.MeshWrapper;

public final class Toolbox {

	private Toolbox() {
	}

	static MeshWrapper nativeMergeVertices(final MeshWrapper ifs, final float tol) {
		return ifs;
	}

	static MeshWrapper nativeRemoveVerticesColinear(final MeshWrapper ifs, final float minangle, final boolean boundaryOnly) {
		return ifs;
	}

	static MeshWrapper nativeRemoveEdgesCoplanar(final MeshWrapper ifs, final float minangle, final boolean boundaryOnly) {
		return ifs;
	}

	static MeshWrapper nativeRemoveFacesDouble(final MeshWrapper ifs, final boolean boundaryOnly) {
		return ifs;
	}

	static MeshWrapper nativeRemoveFacesZero(final MeshWrapper ifs, final float threshold) {
		return ifs;
	}

	static MeshWrapper nativeRemoveEdgesZero(final MeshWrapper ifs, final float threshold) {
		return ifs;
	}

	static MeshWrapper nativeConformNormals(final MeshWrapper ifs) {
		return ifs;
	}

	static float[] computeOffset(final float width, final float[] footprint) {
		return footprint.clone();
	}

	static float[] computeSkeleton(final float[] footprint) {
		return footprint.clone();
	}

	static float[] convexify(final float[] footprint) {
		return footprint.clone();
	}
}
