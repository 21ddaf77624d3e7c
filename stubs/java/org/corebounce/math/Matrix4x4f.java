/* Stand-in for the host application's org.corebounce.math.Matrix4x4f: a 4x4 float matrix (identity at
first) with the rotation members the plug-in calls. */
package org.corebounce.math;

public class Matrix4x4f {

	/** Row-major: m[row * 4 + col]. */
	private final float[] m = new float[16];

	public Matrix4x4f() {
		m[0] = m[5] = m[10] = m[15] = 1;
	}

	/** Sets this to the rotation by angle (radians, right-handed) about the axis (x, y, z). */
	public void setRotate(double angle, double x, double y, double z) {
		final double len = Math.sqrt(x * x + y * y + z * z);
		if (len > 0) {
			x /= len;
			y /= len;
			z /= len;
		}
		final double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
		set(0, 0, t * x * x + c);
		set(0, 1, t * x * y - s * z);
		set(0, 2, t * x * z + s * y);
		set(1, 0, t * x * y + s * z);
		set(1, 1, t * y * y + c);
		set(1, 2, t * y * z - s * x);
		set(2, 0, t * x * z - s * y);
		set(2, 1, t * y * z + s * x);
		set(2, 2, t * z * z + c);
		m[3] = m[7] = m[11] = m[12] = m[13] = m[14] = 0;
		m[15] = 1;
	}

	/** this = this * R(angle about x, y, z); tmp (may be null) holds R. */
	public void rotate(double angle, double x, double y, double z, Matrix4x4f tmp) {
		final Matrix4x4f r = tmp != null ? tmp : new Matrix4x4f();
		r.setRotate(angle, x, y, z);
		final float[] res = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += m[i * 4 + k] * r.m[k * 4 + j];
				}
				res[i * 4 + j] = sum;
			}
		}
		System.arraycopy(res, 0, m, 0, 16);
	}

	/** The 16 values column after column, into dst or a new array when dst is null. */
	public float[] toArrayColumnFirst(float[] dst) {
		final float[] d = dst != null ? dst : new float[16];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				d[col * 4 + row] = m[row * 4 + col];
			}
		}
		return d;
	}

	private void set(int row, int col, double v) {
		m[row * 4 + col] = (float) v;
	}
}
