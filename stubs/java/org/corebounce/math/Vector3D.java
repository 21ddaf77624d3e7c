/* Stand-in for the host application's org.corebounce.math.Vector3D: a double 3-vector. */
package org.corebounce.math;

public class Vector3D {

	public final double[] c = new double[3];

	@Override
	public String toString() {
		return "(" + c[0] + "," + c[1] + "," + c[2] + ")";
	}
}
