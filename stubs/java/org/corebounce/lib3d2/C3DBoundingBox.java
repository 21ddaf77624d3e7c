/* Stand-in for the host application's org.corebounce.lib3d2.C3DBoundingBox: an axis-aligned box, empty
at first, grown by x,y,z triples; its scene node draws nothing. */
package org.corebounce.lib3d2;

import javax.media.opengl.GL4;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

public class C3DBoundingBox {

	/** The box's drawable node; drawing is the host renderer's part, so it is inert here. */
	public static class Node {
		public void renderNode(GL4 gl, C3DContext context, MatricesStack mvStack, IRenderer.IImmutableState state) {
		}
	}

	private final double[] min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
	private final double[] max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
	private Node node;

	public C3DBoundingBox() {
	}

	public C3DBoundingBox(float[] xyz) {
		add(xyz);
	}

	/** Adds every x,y,z triple of the array; a 6-value min/max box thus adds both corners. */
	public synchronized void add(float[] xyz) {
		for (int i = 0; i + 2 < xyz.length; i += 3) {
			add(xyz[i], xyz[i + 1], xyz[i + 2]);
		}
	}

	public synchronized void add(double[] xyz) {
		for (int i = 0; i + 2 < xyz.length; i += 3) {
			add(xyz[i], xyz[i + 1], xyz[i + 2]);
		}
	}

	private void add(double x, double y, double z) {
		min[0] = Math.min(min[0], x);
		min[1] = Math.min(min[1], y);
		min[2] = Math.min(min[2], z);
		max[0] = Math.max(max[0], x);
		max[1] = Math.max(max[1], y);
		max[2] = Math.max(max[2], z);
	}

	public synchronized boolean isEmpty() {
		return !(min[0] <= max[0] && min[1] <= max[1] && min[2] <= max[2]);
	}

	public synchronized double[] getMin() {
		return min.clone();
	}

	public synchronized double[] getMax() {
		return max.clone();
	}

	public synchronized Node getC3DNode() {
		if (node == null) {
			node = new Node();
		}
		return node;
	}

	public synchronized void disposeC3DNode() {
		node = null;
	}

	@Override
	public synchronized String toString() {
		return isEmpty() ? "C3DBoundingBox[empty]"
				: "C3DBoundingBox[" + min[0] + "," + min[1] + "," + min[2] + " .. " + max[0] + "," + max[1] + "," + max[2] + "]";
	}
}
