/* Stand-in for the host application's org.corebounce.lib3d2.trans.C3DRotateXYZ: rotation angles in
degrees about x, y and z. */
package org.corebounce.lib3d2.trans;

public class C3DRotateXYZ {

	private final double x, y, z;

	public C3DRotateXYZ() {
		this(0, 0, 0);
	}

	public C3DRotateXYZ(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}

	public double z() {
		return z;
	}
}
