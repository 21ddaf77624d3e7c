/* Stand-in for the host application's com.procedural.coords.CoordSys: a coordinate system as far as the
plug-in uses it (label, projected or geographic, unit to metres, unprojection to WGS84). */
package com.procedural.coords;

public class CoordSys {

	private static final double EARTH_RADIUS = 6378137.0;

	private final String label;
	private final boolean pcs;
	private final double toMeter;
	private final boolean webMercator;

	CoordSys(String label, boolean pcs, double toMeter, boolean webMercator) {
		this.label = label;
		this.pcs = pcs;
		this.toMeter = toMeter;
		this.webMercator = webMercator;
	}

	public String getLabel() {
		return label;
	}

	public boolean isPCS() {
		return pcs;
	}

	public double getToMeter() {
		return toMeter;
	}

	/**
	 * In place: x becomes the longitude, y the latitude (degrees) and h the height in metres. A
	 * geographic system (and the null projection) is taken as already being longitude/latitude. Of the
	 * projected systems only the spherical (web) Mercator is unprojected; others throw.
	 */
	public void unproject3DLonLatDegHeight(double[] x, double[] y, double[] h) {
		if (!pcs) {
			return;
		}
		if (!webMercator) {
			throw new UnsupportedOperationException("cannot unproject " + label);
		}
		for (int i = 0; i < x.length; i++) {
			final double mx = x[i] * toMeter;
			final double my = y[i] * toMeter;
			x[i] = Math.toDegrees(mx / EARTH_RADIUS);
			y[i] = Math.toDegrees(Math.atan(Math.sinh(my / EARTH_RADIUS)));
			h[i] = h[i] * toMeter;
		}
	}

	@Override
	public String toString() {
		return label;
	}
}
