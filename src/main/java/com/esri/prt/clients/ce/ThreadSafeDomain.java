/*
 * Static entry points that forward geometry operations, resolve-map file searches and native
 * handle relocation or disposal to CEToolbox, CEClient and CEClientOcclusion. listFiles runs a
 * native search over the resolve map and returns the result as a String. disposeFromRenderer does
 * not free anything itself. It only queues the handle in RenderDomain's dispose list.
 */
package com.esri.prt.clients.ce;

import org.eclipse.core.resources.IProject;

public class ThreadSafeDomain {

	public static float[] computeOffset(float width, float[] footprint) {
		return CEToolbox.computeOffset(width, footprint);
	}

	public static float[] computeSkeleton(float[] footprint) {
		return CEToolbox.computeSkeleton(footprint);
	}

	public static float[] convexify(float[] footprint) {
		return CEToolbox.convexify(footprint);
	}

	public static String listFiles(IProject project, WSResolveMap resolveMap, String pattern) {
		final char[] chars = CEClient._searchKey(resolveMap.getFilenameChars(), resolveMap.getFilenameStarts(),
				project.getName().toCharArray(), pattern.toCharArray(), resolveMap.getResolveMap(),
				resolveMap.getProjectResolveMapCount());
		// Changed flags are always updated with the OK status after a search, since the search
		// call returns no status.
		CEClient.updateResolveMapChangedFlags(resolveMap, CEClient.Status.STATUS_OK.ordinal());
		return new String(chars);
	}

	public static void disposeFromRenderer(final long handle) {
		// The handle is only queued here. Locking on the list itself orders this addition with any
		// other code that locks the same list.
		synchronized (RenderDomain.rHandleDisposeList) {
			RenderDomain.rHandleDisposeList.add(handle);
		}
	}

	public static void relocateIntersectorHandle(long handle, double dx, double dy, double dz) {
		CEClient._relocateIntersectorHandle(handle, dx, dy, dz);
	}

	public static void relocateShapePickerEntry(final long handle, final double dx, final double dy, final double dz) {
		CEClient._relocateShapePickerEntry(handle, dx, dy, dz);
	}

	public static void disposeFromIntersector(final long handle) {
		CEClient._disposeFromIntersector(handle);
	}

	public static void disposeFromShapePicker(final long handle) {
		CEClient._disposeFromShapePicker(handle);
	}

	public static void disposeOcclusionHandle(final long occlusionHandle, final long occlusionSetKey) {
		CEClientOcclusion.disposeOcclusionHandle(occlusionHandle, occlusionSetKey);
	}


}
