/*
 * Stand-in for the host application's derivation context of a shape in its viewport: it keeps the render handle and
 * box of the shape's model (from the host's generate delegate, setModel), the picker and decoration handles generation
 * sets and the decorations the viewport asked for; disposing gives the handles back through ThreadSafeDomain.
 */
package standin.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IRenderableDerivationContext;
import com.esri.prt.clients.ce.NativeRender.Decorations;
import com.esri.prt.clients.ce.ThreadSafeDomain;

public class RenderableContext extends DerivationContext implements IRenderableDerivationContext {

	private long rHandle, pickerHandle;
	private C3DBoundingBox box;
	private final Map<Decorations, Long> decorationHandles = new EnumMap<>(Decorations.class);
	private Map<Decorations, Set<String>> perDecorationTreekeys;
	/** What updateDecorations was asked for, one line each: "stId ids mask". */
	public final List<String> decorationRequests = new ArrayList<>();

	public RenderableContext(final Shape shape) {
		super(shape, shape.getOrigin());
	}

	/** Takes the render (also intersector) handle and box of the shape's model; the old handle goes back. */
	public synchronized void setModel(final long handle, final C3DBoundingBox box) {
		disposeModel();
		rHandle = handle;
		this.box = box;
	}

	private void disposeModel() {
		if (rHandle != 0) {
			ThreadSafeDomain.disposeFromIntersector(rHandle);
			ThreadSafeDomain.disposeFromRenderer(rHandle);
		}
		rHandle = 0;
	}

	public synchronized long getShapePickerHandle() {
		return pickerHandle;
	}

	@Override
	public synchronized void setShapePickerHandle(final long handle) {
		if (pickerHandle != 0 && pickerHandle != handle)
			ThreadSafeDomain.disposeFromShapePicker(pickerHandle);
		pickerHandle = handle;
	}

	@Override
	public synchronized long getRHandle() {
		return rHandle;
	}

	@Override
	public synchronized void dispose() {
		disposeModel();
		setShapePickerHandle(0);
		disposeDecorationHandles();
		super.dispose();
	}

	@Override
	public synchronized void setDecorationHandle(final Decorations decoration, final long renderNativeHandle,
			final long occluderHandle, final int[] sizes) {
		final Long old = decorationHandles.put(decoration, renderNativeHandle);
		if (old != null && old != renderNativeHandle)
			ThreadSafeDomain.disposeFromRenderer(old);
	}

	@Override
	public synchronized long getDecorationHandle(final Decorations decoration) {
		return decorationHandles.getOrDefault(decoration, 0L);
	}

	@Override
	public synchronized void disposeDecorationHandles() {
		for (final long h : decorationHandles.values())
			ThreadSafeDomain.disposeFromRenderer(h);
		decorationHandles.clear();
	}

	/** Notes the request and releases the tree use the viewport took for it (the host would generate the decoration). */
	@Override
	public void updateDecorations(final long stId, final int[] nativeIds, final int mask) {
		decorationRequests.add(stId + " " + Arrays.toString(nativeIds) + " " + mask);
		decSTInUseCount(stId);
	}

	@Override
	public boolean decorationHandlesAreUpToDate(final long stId, final int[][] nativeIds, final boolean[] visible) {
		return false;
	}

	@Override
	public void setPerDecorationsTreekeys(final Map<Decorations, Set<String>> perDecorationsTreeKeys) {
		perDecorationTreekeys = perDecorationsTreeKeys;
	}

	@Override
	public Map<Decorations, Set<String>> getPerDecorationTreekeys() {
		return perDecorationTreekeys;
	}

	@Override
	public boolean hasShapeTree() {
		return getShapeTree() != null;
	}

	@Override
	public long getCurSTIdAndIncInUseCount() {
		return getOrCreateShapeTreesTracker().getCurSTIdAndincInUseCount();
	}

	@Override
	public void incSTInUseCount(final long stId) {
		getOrCreateShapeTreesTracker().incSTInUseCount(stId);
	}

	@Override
	public void decSTInUseCount(final long stId) {
		getOrCreateShapeTreesTracker().decSTInUseCount(stId);
	}

	/* IC3DIntersectableObject: the model's box; rays are answered by the engine (RenderDomain with getRHandle) */

	@Override
	public synchronized C3DBoundingBox getBoundingBox() {
		return box;
	}

	@Override
	public boolean getIntersection(final C3DContext context, final float[] selectParams,
			final IC3DIntersectableObject.IntersectionMode mode, final Collection<IC3DIntersectableObject> result) {
		return false;
	}

	@Override
	public boolean getRayIntersection(final C3DContext context, final float[] selectParams,
			final IC3DIntersectableObject.IntersectionModeRay mode, final Vector3Df near, final Vector3Df far,
			final IC3DIntersectableObject.RayIntersectionResult result) {
		return false;
	}

	@Override
	public boolean intersectsRay(final Vector3Df origin, final Vector3Df dir) {
		return false;
	}

	@Override
	public int getFaceCount() {
		return 0;
	}
}
