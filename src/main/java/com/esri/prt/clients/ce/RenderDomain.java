/*
 * Static bridge from Java rendering and picking code to native CEClient calls. prtRender forwards
 * draw state, adds the context's wireframe and two-sided-lighting flags, and counts native calls
 * per frame on the context. Render handles queued in rHandleDisposeList are released in one batch
 * by disposeAllFromRenderer. The dispose and shape-picker methods first check that they run on the
 * OpenGL thread and throw IllegalAccessError otherwise.
 */
package com.esri.prt.clients.ce;

import org.corebounce.collections.LongList;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.NativeOutOfMemoryException;

public class RenderDomain {

	static final boolean DBG = false;
	
	/**
	 * Shared queue of native render handles awaiting release; disposeAllFromRenderer locks on this
	 * list itself while draining it.
	 */
	static final LongList rHandleDisposeList = new LongList();

	public static long prtRender(long renderer, long[] handles, int[] flags, int count, C3DContext context, int program, int wireframeProgram, float polygonOffsetFactor, float polygonOffsetUnits,
			double[] modelview, double[] projection, int reflectionTexture, 
			float[] rotation, int hasReflectionMap, boolean opaque, boolean alpha, int uiMode) throws NativeOutOfMemoryException {
		// Wireframe and two-sided lighting come from the context rather than from the parameters.
		final boolean wireframe = context.hasWireframeOnShaded();
		final boolean twoSidedLighting = context.getCamera().hasTwoSidedLighting();
		// The final argument is true only when the context's per-frame counter is still 0; it is
		// incremented right after, so a second call in the same frame passes false, and nothing
		// here resets it.
		final long result = CEClient._render(renderer, handles, flags, count, context, program, wireframeProgram, polygonOffsetFactor, polygonOffsetUnits, wireframe, twoSidedLighting, uiMode, modelview, projection, reflectionTexture, rotation, hasReflectionMap, opaque, alpha, context.nativeCallsPerFrameCount == 0);
		context.nativeCallsPerFrameCount++;
		return result;
	}

	public static void disposeAllFromRenderer() {
		check();

		synchronized (rHandleDisposeList) {
			if (rHandleDisposeList.size() > 0) {
				// The backing array is passed along with the size, so only the first size entries
				// count as handles.
				CEClient._disposeRenderHandles((long[])rHandleDisposeList._getArray(), rHandleDisposeList.size());
				// Cleared inside the same lock, so a handle is never handed to the native dispose
				// twice.
				rHandleDisposeList.clear();
			}
		}
	}

	public static boolean intersectsPRT(long prtHandle, float[] ray, boolean snapToObjectIntersectors) throws NativeOutOfMemoryException {
		return CEClient._intersects(prtHandle, ray, snapToObjectIntersectors);
	}
	
	public static boolean intersectsPRT(long prtHandle, C3DIntersectionRaster raster) throws NativeOutOfMemoryException {
		// Unpacks the raster's matrix, viewport, mask and geometry; the generation value is a
		// static field shared by all rasters.
		return CEClient._lassoIntersects(prtHandle, raster.getMvProjMatrix(), raster.getViewport(), raster.getRasterMask(), 
				raster.getWidth(), raster.getHeight(), raster.getOffsetX(), raster.getOffsetY(), C3DIntersectionRaster.generation);
	}

	public static byte snapPRT(long prtHandle, float[] selectParams, Vector3Df nearPoint, Vector3Df far, Vector3Df outA, Vector3Df outB, Vector3Df outC, Vector3Df outNormal) throws NativeOutOfMemoryException {
		// Passes the raw component arrays of each vector to the native call instead of the vector
		// objects.
		return CEClient._snap(prtHandle, selectParams, nearPoint.c, far.c, outA.c, outB.c, outC.c, outNormal.c);
	}

	public static float getDistanceToIntersectorGroupPRT(long oCloudHandle, Vector3Df hit, Vector3Df nr, Vector3Df fr) throws NativeOutOfMemoryException {
		return CEClient._getDistanceToIntersectorHandle(oCloudHandle, hit.c, nr.c, fr.c);
	}

	public static int[] getIntersectingShapesInShapePicker(long spHandle, float[] newSelectParams, float[] nearPoint, boolean isPicking) throws NativeOutOfMemoryException {
		check();

		return CEClient._getIntersectingShapesInShapePicker(spHandle, newSelectParams, nearPoint, isPicking);
	}

	public static float getDistanceToShapeInShapePicker(long spHandle, int iShape, float[] highlightColor, float[] strokeColor, float[] intersection) throws NativeOutOfMemoryException {
		check();

		return CEClient._getDistanceToShapeInShapePicker(spHandle, iShape, highlightColor, strokeColor, intersection);
	}

	/**
	 * Throws IllegalAccessError naming the current thread when called from any thread other than
	 * the OpenGL thread.
	 */
	private static void check() {
		if (!C3DUtilities.isOpenGLThread()) {
			throw new IllegalAccessError("Wrong thread:" + Thread.currentThread().getName());
		}
	}
}
