/*
 * Exposes mesh clean-up operations and footprint geometry computations that are implemented in
 * native code. Each mesh operation is a public synchronized static wrapper that passes its mesh
 * and parameters straight to a package-private native method. Because the wrappers are
 * synchronized, they all lock on the CEToolbox class, so at most one wrapper runs at a time. The
 * footprint methods are public natives that callers use directly, with no lock.
 */
package com.esri.prt.clients.ce;

public class CEToolbox
{
	/**
	 * The wrapper returns whatever the native call returns. The class-wide lock is its only
	 * addition.
	 */
	public synchronized static MeshWrapper mergeVertices(final MeshWrapper ifs, final float tol)
	{
		return nativeMergeVertices(ifs, tol);
	}

	public synchronized static MeshWrapper removeVerticesColinear(final MeshWrapper ifs, final float minangle, final boolean boundaryOnly)
	{
		return nativeRemoveVerticesColinear(ifs, minangle, boundaryOnly);
	}

	public synchronized static MeshWrapper removeEdgesCoplanar(final MeshWrapper ifs, final float minangle, final boolean boundaryOnly)
	{
		return nativeRemoveEdgesCoplanar(ifs, minangle, boundaryOnly);
	}

	public synchronized static MeshWrapper removeFacesDouble(final MeshWrapper ifs, final boolean boundaryOnly)
	{
		return nativeRemoveFacesDouble(ifs, boundaryOnly);
	}

	public synchronized static MeshWrapper removeFacesZero(final MeshWrapper ifs, final float threshold)
	{
		return nativeRemoveFacesZero(ifs, threshold);
	}

	public synchronized static MeshWrapper removeEdgesZero(final MeshWrapper ifs, final float threshold)
	{
		return nativeRemoveEdgesZero(ifs, threshold);
	}

	public synchronized static MeshWrapper conformNormals(final MeshWrapper ifs)
	{
		return nativeConformNormals(ifs);
	}

	/**
	 * This is package-private, so code in this package can call the native directly without taking
	 * the class lock that the public wrappers hold.
	 */
	static native MeshWrapper nativeMergeVertices(MeshWrapper ifs, float tol);

	static native MeshWrapper nativeRemoveVerticesColinear(MeshWrapper ifs, float minangle, boolean boundaryOnly);

	static native MeshWrapper nativeRemoveEdgesCoplanar(MeshWrapper ifs, float minangle, boolean boundaryOnly);

	static native MeshWrapper nativeRemoveFacesDouble(MeshWrapper ifs, boolean boundaryOnly);

	static native MeshWrapper nativeRemoveFacesZero(MeshWrapper ifs, float threshold);

	static native MeshWrapper nativeRemoveEdgesZero(MeshWrapper ifs, float threshold);

	static native MeshWrapper nativeConformNormals(MeshWrapper ifs);

	/**
	 * This is not synchronized, so these footprint calls can run at the same time as each other
	 * and as the mesh wrappers.
	 */
	public static native float[] computeOffset(float pWidth, float[] pFootprint);

	public static native float[] computeSkeleton(float[] pFootprint);

	public static native float[] convexify(float[] pFootprint);
}
