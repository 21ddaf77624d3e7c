/* Stand-in for the host application's org.corebounce.lib3d2.C3DIntersectionRaster: the lasso raster
(matrix, viewport, mask and its placement) handed to the engine for lasso picking. */
package org.corebounce.lib3d2;

public class C3DIntersectionRaster {

	public static int generation;

	private final float[] mvProjMatrix;
	private final int[] viewport;
	private final int[] rasterMask;
	private final int width, height, offsetX, offsetY;

	public C3DIntersectionRaster(float[] mvProjMatrix, int[] viewport, int[] rasterMask, int width, int height,
			int offsetX, int offsetY) {
		this.mvProjMatrix = mvProjMatrix;
		this.viewport = viewport;
		this.rasterMask = rasterMask;
		this.width = width;
		this.height = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public float[] getMvProjMatrix() {
		return mvProjMatrix;
	}

	public int[] getViewport() {
		return viewport;
	}

	public int[] getRasterMask() {
		return rasterMask;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}
}
