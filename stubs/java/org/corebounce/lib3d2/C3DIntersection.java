/* Stand-in for the host application's org.corebounce.lib3d2.C3DIntersection: the ray/box test the
plug-in calls. */
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class C3DIntersection {

	/** Slab test: does the ray from origin along dir (t >= 0) meet the box? An empty box is never hit. */
	public static boolean intersectsRayBBox(C3DBoundingBox box, Vector3Df origin, Vector3Df dir) {
		if (box == null || box.isEmpty()) {
			return false;
		}
		final double[] min = box.getMin();
		final double[] max = box.getMax();
		double tNear = 0;
		double tFar = Double.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			final double o = origin.c[i];
			final double d = dir.c[i];
			if (d == 0) {
				if (o < min[i] || o > max[i]) {
					return false;
				}
				continue;
			}
			double t0 = (min[i] - o) / d;
			double t1 = (max[i] - o) / d;
			if (t0 > t1) {
				final double t = t0;
				t0 = t1;
				t1 = t;
			}
			tNear = Math.max(tNear, t0);
			tFar = Math.min(tFar, t1);
			if (tNear > tFar) {
				return false;
			}
		}
		return true;
	}
}
