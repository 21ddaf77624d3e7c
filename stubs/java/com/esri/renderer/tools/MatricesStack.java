/* Stand-in for the host application's com.esri.renderer.tools.MatricesStack: the current modelview and
projection matrices (column-major double[16], identity by default). */
package com.esri.renderer.tools;

public class MatricesStack {

	protected final double[] mv = identity();
	protected final double[] proj = identity();

	private static double[] identity() {
		final double[] m = new double[16];
		m[0] = m[5] = m[10] = m[15] = 1;
		return m;
	}

	private static double[] copy(double[] src, double[] dst) {
		final double[] d = dst != null ? dst : new double[16];
		System.arraycopy(src, 0, d, 0, 16);
		return d;
	}

	public double[] getMvCurrent(double[] dst) {
		return copy(mv, dst);
	}

	public double[] getProjCurrent(double[] dst) {
		return copy(proj, dst);
	}
}
