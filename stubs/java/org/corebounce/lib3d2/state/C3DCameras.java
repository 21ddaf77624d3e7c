/* Stand-in for the host application's org.corebounce.lib3d2.state.C3DCameras: the camera settings the
plug-in reads, with neutral defaults (lit, no culling, one-sided light, no rotation). */
package org.corebounce.lib3d2.state;

import org.corebounce.lib3d2.trans.C3DRotateXYZ;

public class C3DCameras {

	public static class Camera {
		public boolean backFaceCulling;
		public boolean lighted = true;
		public boolean twoSidedLighting;
		public C3DRotateXYZ rotate = new C3DRotateXYZ();

		public boolean hasBackFaceCulling() {
			return backFaceCulling;
		}

		public boolean isLighted() {
			return lighted;
		}

		public boolean hasTwoSidedLighting() {
			return twoSidedLighting;
		}

		/** Rotation of the surroundings (panorama), in degrees. */
		public C3DRotateXYZ getRotate() {
			return rotate;
		}
	}
}
