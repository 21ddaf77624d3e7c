/*
 * Declares a renderable, intersectable and disposable derivation context. It holds a render
 * handle, handles keyed by NativeRender.Decorations, a shape picker handle and per-decoration tree
 * key sets. It also looks up native ids by shape tree id and tree key and counts uses per shape
 * tree id.
 */
package com.esri.prt.clients.ce;

import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.rcp.IDisposable;

public interface IRenderableDerivationContext extends IC3DIntersectableObject, IDisposable {

	public void setDecorationHandle(NativeRender.Decorations decoration, long renderNativeHandle, long stId, int[] shapeIds);

	public long getRHandle();

	public long getDecorationHandle(NativeRender.Decorations decoration);

	public IDerivable getDerivable();

	public void disposeDecorationHandles();

	public void setShapePickerHandle(long handle);

	public void updateDecorations(long stId, int[] nativeIds, int decorationMask);

	/**
	 * Takes a two-dimensional id array and a visibility array, whereas updateDecorations takes a
	 * flat id array and a bit mask.
	 */
	public boolean decorationHandlesAreUpToDate(long stId, int[][] nativeIds, boolean[] visibleDecorations);

	public void setPerDecorationsTreekeys(Map<NativeRender.Decorations, Set<String>> perDecorationsTreeKeys);

	public Map<NativeRender.Decorations, Set<String>> getPerDecorationTreekeys();

	public boolean hasShapeTree();

	public int getNativeId(long stId, String treekey);

	public long getCurSTIdAndIncInUseCount();

	public void incSTInUseCount(long stId);

	public void decSTInUseCount(long stId);

}
