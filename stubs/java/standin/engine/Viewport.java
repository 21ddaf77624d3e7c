/* Part of the stand-in for the native engine: the renderer, intersector and picker natives. A render handle
 * holds its shape's face count and bounding box; the intersector and picker answer rays against bounding boxes. */
package standin.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.util.NativeOutOfMemoryException;

public final class Viewport {

	static final int VISIBLE = 1, SELECTED = 2, SELECTED2 = 8;

	/** "No hit" distance. */
	static final float MISS = Float.MAX_VALUE;

	private Viewport() {
	}

	/** Something with a bounding box (min x,y,z, max x,y,z) that can be moved. */
	static class Box {
		private final double[] b = new double[6];

		Box(final float[] bbox) {
			for (int i = 0; i < 6; i++) {
				b[i] = bbox[i];
			}
		}

		synchronized double[] box() {
			return b.clone();
		}

		synchronized void move(final double dx, final double dy, final double dz) {
			b[0] += dx;
			b[1] += dy;
			b[2] += dz;
			b[3] += dx;
			b[4] += dy;
			b[5] += dz;
		}
	}

	/** A render handle: one generated model (or a decoration of one). */
	static final class Model extends Box {
		final int faces;
		final long intersector;
		boolean rendered = true;
		boolean intersectable;

		Model(final int faces, final float[] bbox, final long intersector) {
			super(bbox);
			this.faces = faces;
			this.intersector = intersector;
			this.intersectable = intersector != 0;
		}
	}

	/** A picker entry: the shapes of one generated model, here the root shape with its native id. */
	static final class PickerEntry extends Box {
		final int shapeId;
		final long picker;

		PickerEntry(final int shapeId, final float[] bbox, final long picker) {
			super(bbox);
			this.shapeId = shapeId;
			this.picker = picker;
		}
	}

	static final class Renderer {
		float editModelAlpha = 1f;
		boolean aborted;
	}

	static final class Intersector {
		final Set<Long> handles = new HashSet<>();
	}

	static final class Picker {
		final Set<Long> entries = new HashSet<>();
	}

	/** Creates a render handle for a model with the given face count and box, registered with the intersector (if non-zero). */
	static long addModel(final int faces, final float[] bbox, final long intersector) {
		final Intersector in = intersector == 0 ? null : as(Intersector.class, intersector);
		final long h = Handles.add(new Model(faces, bbox, in == null ? 0 : intersector));
		if (in != null) {
			synchronized (in) {
				in.handles.add(h);
			}
		}
		return h;
	}

	/** Creates a picker entry for one shape, registered with the picker (if non-zero). */
	static long addPickerEntry(final int shapeId, final float[] bbox, final long picker) {
		final Picker p = picker == 0 ? null : as(Picker.class, picker);
		final long h = Handles.add(new PickerEntry(shapeId, bbox, p == null ? 0 : picker));
		if (p != null) {
			synchronized (p) {
				p.entries.add(h);
			}
		}
		return h;
	}

	private static <T> T as(final Class<T> cls, final long handle) {
		final Object o = Handles.get(handle);
		return cls.isInstance(o) ? cls.cast(o) : null;
	}

	// --- renderer

	static long _createRenderer() {
		return Handles.add(new Renderer());
	}

	static void _abortRenderer(final long renderer) {
		final Renderer r = as(Renderer.class, renderer);
		if (r != null) {
			r.aborted = true;
		}
	}

	static void _destroyRenderer(final long renderer) {
		if (as(Renderer.class, renderer) != null) {
			Handles.remove(renderer);
		}
	}

	static int _getRenderQueueSize(final long renderer) {
		return 0;
	}

	/** Counts the faces of the visible handles and of the selected ones: faces | (selectedFaces << 32). */
	static long _render(final long renderer, final long[] handles, final int[] flags, final int count, final C3DContext gl, final int program,
			final int wireframeProgram, final float offsetFactor, final float offsetUnits, final boolean wireframeOnShaded,
			final boolean twoSidedLighting, final int uiMode, final double[] modelview, final double[] projection, final int reflectionTexture,
			final float[] rotation, final int hasReflectionMap, final boolean opaque, final boolean alpha, final boolean firstCall)
			throws NativeOutOfMemoryException {
		if (as(Renderer.class, renderer) == null || handles == null) {
			return 0;
		}
		long faces = 0;
		long selected = 0;
		for (int i = 0; i < count; i++) {
			final Model m = as(Model.class, handles[i]);
			if (m == null || (flags[i] & VISIBLE) == 0) {
				continue;
			}
			faces += m.faces;
			if ((flags[i] & (SELECTED | SELECTED2)) != 0) {
				selected += m.faces;
			}
		}
		return (faces & 0xFFFFFFFFL) | (selected << 32);
	}

	static void _setRendererEditModelAlpha(final long renderer, final float alpha) {
		final Renderer r = as(Renderer.class, renderer);
		if (r != null) {
			r.editModelAlpha = alpha;
		}
	}

	static void _processRenderQueue(final long renderer) {
	}

	static void _relocateRenderHandle(final long handle, final double dx, final double dy, final double dz) {
		final Model m = as(Model.class, handle);
		if (m != null) {
			m.move(dx, dy, dz);
		}
	}

	static int _disposeRenderHandles(final long[] handles, final int count) {
		for (int i = 0; i < count; i++) {
			final Model m = as(Model.class, handles[i]);
			if (m != null) {
				synchronized (m) {
					m.rendered = false;
				}
				release(handles[i], m);
			}
		}
		return 0;
	}

	/** Drops a model from the registry once neither the renderer nor the intersector holds it. */
	private static void release(final long handle, final Model m) {
		synchronized (m) {
			if (m.rendered || m.intersectable) {
				return;
			}
		}
		Handles.remove(handle);
	}

	// --- intersector

	static long _createIntersector() {
		return Handles.add(new Intersector());
	}

	static void _destroyIntersector(final long ptr) {
		final Intersector in = as(Intersector.class, ptr);
		if (in == null) {
			return;
		}
		Handles.remove(ptr);
		final List<Long> hs;
		synchronized (in) {
			hs = new ArrayList<>(in.handles);
			in.handles.clear();
		}
		for (final long h : hs) {
			final Model m = as(Model.class, h);
			if (m != null) {
				synchronized (m) {
					m.intersectable = false;
				}
				release(h, m);
			}
		}
	}

	static void _relocateIntersectorHandle(final long ptr, final double dx, final double dy, final double dz) {
		final Box b = as(Box.class, ptr);
		if (b != null) {
			b.move(dx, dy, dz);
		}
	}

	/** ray: origin x,y,z then direction x,y,z. */
	static boolean _intersects(final long ptr, final float[] ray, final boolean fast) throws NativeOutOfMemoryException {
		final Box b = as(Box.class, ptr);
		return b != null && ray != null && ray.length >= 6 && hit(b.box(), ray, 0, ray, 3) >= 0;
	}

	/** mvProj: column-major 4x4; viewport x,y,w,h; mask: one int per raster pixel (non-zero = inside), width x height at offX, offY. */
	static boolean _lassoIntersects(final long ptr, final float[] mvProj, final int[] viewport, final int[] mask, final int width,
			final int height, final int offX, final int offY, final long generation) throws NativeOutOfMemoryException {
		final Box box = as(Box.class, ptr);
		if (box == null || mvProj == null || mvProj.length < 16 || viewport == null || viewport.length < 4 || mask == null) {
			return false;
		}
		final double[] b = box.box();
		if (b[0] > b[3] || b[1] > b[4] || b[2] > b[5]) {
			return false;
		}
		double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
		for (int c = 0; c < 8; c++) {
			final double x = b[(c & 1) == 0 ? 0 : 3], y = b[(c & 2) == 0 ? 1 : 4], z = b[(c & 4) == 0 ? 2 : 5];
			final double w = mvProj[3] * x + mvProj[7] * y + mvProj[11] * z + mvProj[15];
			if (w <= 0) {
				continue;
			}
			final double nx = (mvProj[0] * x + mvProj[4] * y + mvProj[8] * z + mvProj[12]) / w;
			final double ny = (mvProj[1] * x + mvProj[5] * y + mvProj[9] * z + mvProj[13]) / w;
			final double wx = viewport[0] + (nx + 1) / 2 * viewport[2];
			final double wy = viewport[1] + (ny + 1) / 2 * viewport[3];
			x0 = Math.min(x0, wx);
			x1 = Math.max(x1, wx);
			y0 = Math.min(y0, wy);
			y1 = Math.max(y1, wy);
		}
		if (x0 > x1) {
			return false;
		}
		final int px0 = Math.max(offX, (int) Math.floor(x0)), px1 = Math.min(offX + width - 1, (int) Math.ceil(x1));
		final int py0 = Math.max(offY, (int) Math.floor(y0)), py1 = Math.min(offY + height - 1, (int) Math.ceil(y1));
		for (int py = py0; py <= py1; py++) {
			for (int px = px0; px <= px1; px++) {
				final int k = (py - offY) * width + (px - offX);
				if (k < mask.length && mask[k] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	static void _clearRasterCache() {
	}

	/** Ray from near to far; on a hit outA gets the point and outNormal the normal of the box face hit; returns 1, else 0. */
	static byte _snap(final long ptr, final float[] params, final float[] near, final float[] far, final float[] outA, final float[] outB,
			final float[] outC, final float[] outNormal) throws NativeOutOfMemoryException {
		final Box box = as(Box.class, ptr);
		if (box == null) {
			return 0;
		}
		final double[] b = box.box();
		final float[] dir = { far[0] - near[0], far[1] - near[1], far[2] - near[2] };
		final double t = hit(b, near, 0, dir, 0);
		if (t < 0) {
			return 0;
		}
		final double[] p = point(near, dir, t);
		set(outA, p);
		int axis = 0;
		double best = Double.MAX_VALUE;
		double sign = -1;
		for (int a = 0; a < 3; a++) {
			if (Math.abs(p[a] - b[a]) < best) {
				best = Math.abs(p[a] - b[a]);
				axis = a;
				sign = -1;
			}
			if (Math.abs(p[a] - b[a + 3]) < best) {
				best = Math.abs(p[a] - b[a + 3]);
				axis = a;
				sign = 1;
			}
		}
		if (outNormal != null && outNormal.length >= 3) {
			outNormal[0] = outNormal[1] = outNormal[2] = 0;
			outNormal[axis] = (float) sign;
		}
		return 1;
	}

	/** Distance from near (towards far) to the handle's box; the hit point goes into hit. */
	static float _getDistanceToIntersectorHandle(final long ptr, final float[] hit, final float[] near, final float[] far)
			throws NativeOutOfMemoryException {
		final Box box = as(Box.class, ptr);
		if (box == null) {
			return MISS;
		}
		final float[] dir = { far[0] - near[0], far[1] - near[1], far[2] - near[2] };
		final double t = hit(box.box(), near, 0, dir, 0);
		if (t < 0) {
			return MISS;
		}
		set(hit, point(near, dir, t));
		return (float) t;
	}

	static void _disposeFromIntersector(final long ptr) {
		final Model m = as(Model.class, ptr);
		if (m == null) {
			return;
		}
		final Intersector in = m.intersector == 0 ? null : as(Intersector.class, m.intersector);
		if (in != null) {
			synchronized (in) {
				in.handles.remove(ptr);
			}
		}
		synchronized (m) {
			m.intersectable = false;
		}
		release(ptr, m);
	}

	static int _getIntersectorQueueSize(final long ptr) {
		return 0;
	}

	static void _processIntersectorQueue(final long ptr) throws NativeOutOfMemoryException {
	}

	// --- picker

	/**
	 * The shape ids (nearest first) whose boxes the ray crosses; the handle is a picker entry or the picker. pos: ray origin
	 * (or origin and direction when it has 6 values), ray: direction.
	 */
	static int[] _getIntersectingShapesInShapePicker(final long pickerPtr, final float[] pos, final float[] ray, final boolean isSelection)
			throws NativeOutOfMemoryException {
		final List<PickerEntry> candidates = new ArrayList<>();
		final Object o = Handles.get(pickerPtr);
		if (o instanceof PickerEntry) {
			candidates.add((PickerEntry) o);
		} else if (o instanceof Picker) {
			final Picker p = (Picker) o;
			synchronized (p) {
				for (final long h : p.entries) {
					final PickerEntry e = as(PickerEntry.class, h);
					if (e != null) {
						candidates.add(e);
					}
				}
			}
		}
		final List<double[]> hits = new ArrayList<>();
		for (final PickerEntry e : candidates) {
			final double t = pick(e, pos, ray);
			if (t >= 0) {
				hits.add(new double[] { t, e.shapeId });
			}
		}
		hits.sort((a, b) -> Double.compare(a[0], b[0]));
		final List<Integer> ids = new ArrayList<>();
		for (final double[] h : hits) {
			if (!ids.contains((int) h[1])) {
				ids.add((int) h[1]);
			}
		}
		final int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	/** Distance along the ray to the shape's box (MISS when missed); the hit point goes into origin. */
	static float _getDistanceToShapeInShapePicker(final long pickerPtr, final int shapeId, final float[] pos, final float[] ray,
			final float[] origin) throws NativeOutOfMemoryException {
		final Object o = Handles.get(pickerPtr);
		PickerEntry entry = null;
		if (o instanceof PickerEntry && ((PickerEntry) o).shapeId == shapeId) {
			entry = (PickerEntry) o;
		} else if (o instanceof Picker) {
			double best = MISS;
			final Picker p = (Picker) o;
			synchronized (p) {
				for (final long h : p.entries) {
					final PickerEntry e = as(PickerEntry.class, h);
					final double t = e == null || e.shapeId != shapeId ? -1 : pick(e, pos, ray);
					if (t >= 0 && t < best) {
						best = t;
						entry = e;
					}
				}
			}
		}
		final double t = entry == null ? -1 : pick(entry, pos, ray);
		if (t < 0) {
			return MISS;
		}
		final boolean six = pos.length >= 6;
		set(origin, point(pos, six ? new float[] { pos[3], pos[4], pos[5] } : ray, t));
		return (float) t;
	}

	static void _relocateShapePickerEntry(final long pickerPtr, final double dx, final double dy, final double dz) {
		final PickerEntry e = as(PickerEntry.class, pickerPtr);
		if (e != null) {
			e.move(dx, dy, dz);
		}
	}

	static void _disposeFromShapePicker(final long pickerPtr) {
		final PickerEntry e = as(PickerEntry.class, pickerPtr);
		if (e == null) {
			return;
		}
		final Picker p = e.picker == 0 ? null : as(Picker.class, e.picker);
		if (p != null) {
			synchronized (p) {
				p.entries.remove(pickerPtr);
			}
		}
		Handles.remove(pickerPtr);
	}

	static long _createPicker() {
		return Handles.add(new Picker());
	}

	static void _destroyPicker(final long ptr) {
		final Picker p = as(Picker.class, ptr);
		if (p == null) {
			return;
		}
		Handles.remove(ptr);
		final List<Long> hs;
		synchronized (p) {
			hs = new ArrayList<>(p.entries);
			p.entries.clear();
		}
		for (final long h : hs) {
			if (as(PickerEntry.class, h) != null) {
				Handles.remove(h);
			}
		}
	}

	static int _getPickerQueueSize(final long ptr) {
		return 0;
	}

	static void _processPickerQueue(final long pickerPtr) throws NativeOutOfMemoryException {
	}

	// --- ray helpers

	private static double pick(final PickerEntry e, final float[] pos, final float[] ray) {
		if (pos == null) {
			return -1;
		}
		if (pos.length >= 6) {
			return hit(e.box(), pos, 0, pos, 3);
		}
		return ray == null || pos.length < 3 || ray.length < 3 ? -1 : hit(e.box(), pos, 0, ray, 0);
	}

	/**
	 * Distance along the normalised direction from the origin to where the ray enters the box (0 when the origin is inside),
	 * or -1 when the ray misses it.
	 */
	static double hit(final double[] b, final float[] o, final int oi, final float[] d, final int di) {
		if (b[0] > b[3] || b[1] > b[4] || b[2] > b[5]) {
			return -1;
		}
		final double len = Math.sqrt((double) d[di] * d[di] + (double) d[di + 1] * d[di + 1] + (double) d[di + 2] * d[di + 2]);
		if (len == 0 || Double.isNaN(len)) {
			return -1;
		}
		double tmin = Double.NEGATIVE_INFINITY, tmax = Double.POSITIVE_INFINITY;
		for (int a = 0; a < 3; a++) {
			final double oa = o[oi + a], da = d[di + a] / len;
			if (Math.abs(da) < 1e-12) {
				if (oa < b[a] || oa > b[a + 3]) {
					return -1;
				}
				continue;
			}
			final double t1 = (b[a] - oa) / da, t2 = (b[a + 3] - oa) / da;
			tmin = Math.max(tmin, Math.min(t1, t2));
			tmax = Math.min(tmax, Math.max(t1, t2));
		}
		final double t = Math.max(tmin, 0);
		return tmax < t ? -1 : t;
	}

	private static double[] point(final float[] o, final float[] d, final double t) {
		final double len = Math.sqrt((double) d[0] * d[0] + (double) d[1] * d[1] + (double) d[2] * d[2]);
		return new double[] { o[0] + d[0] / len * t, o[1] + d[1] / len * t, o[2] + d[2] / len * t };
	}

	private static void set(final float[] out, final double[] p) {
		if (out != null && out.length >= 3) {
			out[0] = (float) p[0];
			out[1] = (float) p[1];
			out[2] = (float) p[2];
		}
	}
}
