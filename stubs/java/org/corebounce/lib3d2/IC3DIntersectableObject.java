/* Stand-in for the host application's org.corebounce.lib3d2.IC3DIntersectableObject: a scene object
that can be picked, with the members the plug-in implements and calls. */
package org.corebounce.lib3d2;

import java.util.Collection;

import org.corebounce.math.Vector3Df;

public interface IC3DIntersectableObject extends IC3DObject {

	public enum IntersectionMode {
		INSIDE, INTERSECTING
	}

	public enum IntersectionModeRay {
		NEAREST, ALL
	}

	/** Filled by getRayIntersection with the hit, if any. */
	public static class RayIntersectionResult {
	}

	public C3DBoundingBox getBoundingBox();

	public boolean getIntersection(C3DContext context, float[] transform, IntersectionMode whichFaces,
			Collection<IC3DIntersectableObject> objects);

	public boolean getRayIntersection(C3DContext context, float[] transform, IntersectionModeRay whichFaces,
			Vector3Df start, Vector3Df end, RayIntersectionResult resultOut);

	public boolean intersectsRay(Vector3Df rayOrigin, Vector3Df rayDir);

	public int getFaceCount();
}
