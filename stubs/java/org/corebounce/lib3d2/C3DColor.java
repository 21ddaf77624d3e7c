/* Stand-in for the host application's org.corebounce.lib3d2.C3DColor: an RGB colour with 0-255
components. */
package org.corebounce.lib3d2;

public class C3DColor {

	private final int r, g, b;

	public C3DColor(int red255, int green255, int blue255) {
		this.r = red255;
		this.g = green255;
		this.b = blue255;
	}

	public int getRed255() {
		return r;
	}

	public int getGreen255() {
		return g;
	}

	public int getBlue255() {
		return b;
	}
}
