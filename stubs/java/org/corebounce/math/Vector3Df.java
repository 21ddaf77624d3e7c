/* Stand-in for the host application's org.corebounce.math.Vector3Df: a float 3-vector. */
package org.corebounce.math;

public class Vector3Df {

	public final float[] c = new float[3];

	public Vector3Df(double x, double y, double z) {
		c[0] = (float) x;
		c[1] = (float) y;
		c[2] = (float) z;
	}

	@Override
	public String toString() {
		return "(" + c[0] + "," + c[1] + "," + c[2] + ")";
	}
}
