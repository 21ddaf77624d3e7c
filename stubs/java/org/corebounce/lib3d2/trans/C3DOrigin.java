/* Stand-in for the host application's org.corebounce.lib3d2.trans.C3DOrigin: the origin (offset) of an
object's local coordinates. */
package org.corebounce.lib3d2.trans;

public class C3DOrigin<T> {

	private final double x, y, z;

	public C3DOrigin() {
		this(0, 0, 0);
	}

	public C3DOrigin(double x, double y, double z) {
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
