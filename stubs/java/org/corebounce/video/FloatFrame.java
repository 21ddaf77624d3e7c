/* Stand-in for the host application's org.corebounce.video.FloatFrame: one 32-bit float sample per
pixel, little-endian (native order). */
package org.corebounce.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FloatFrame extends Frame {

	/** Set on a normalised frame: {min, max} of the finite samples before normalisation. */
	public float[] originalMinMax;
	/** Set on a normalised frame: the alpha it was given. */
	public float alpha = 1f;

	public FloatFrame(int width, int height, int depth, ByteBuffer pixels) {
		super(width, height, depth, 4, pixels);
	}

	/**
	 * A new frame with the finite samples mapped from their min..max to 0..1 (all 0 if min == max);
	 * NaN and infinite samples are kept as they are.
	 */
	public Frame normalizeSetAlpha(float alpha) {
		final int n = dimI * dimJ * depth;
		final ByteBuffer src = pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			final float v = src.getFloat(i * 4);
			if (Float.isFinite(v)) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		if (min > max) {
			min = max = Float.NaN;
		}
		final FloatFrame result = new FloatFrame(dimI, dimJ, depth, null);
		final ByteBuffer dst = result.pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++) {
			final float v = src.getFloat(i * 4);
			final float s = !Float.isFinite(v) ? v : max > min ? (v - min) / (max - min) : 0f;
			dst.putFloat(i * 4, s);
		}
		result.originalMinMax = new float[] { min, max };
		result.alpha = alpha;
		result.memoryTrackerLabel = memoryTrackerLabel;
		return result;
	}
}
