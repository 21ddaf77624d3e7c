/* Stand-in for the host application's org.corebounce.video.Grey16Frame: one unsigned 16-bit sample per pixel,
little-endian (native order, as the plug-in narrows them to 8 bits). */
package org.corebounce.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Grey16Frame extends Frame {

	/** Set on a normalised frame: {min, max} of the samples before normalisation. */
	public float[] originalMinMax;
	/** Set on a normalised frame: the alpha it was given. */
	public float alpha = 1f;

	public Grey16Frame(int width, int height, int depth, ByteBuffer pixels) {
		super(width, height, depth, 2, pixels);
	}

	/** A new frame with the samples stretched from their min..max to 0..65535 (all 0 if min == max). */
	public Frame normalizeSetAlpha(float alpha) {
		final int n = dimI * dimJ * depth;
		final ByteBuffer src = pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		int min = 0xFFFF, max = 0;
		for (int i = 0; i < n; i++) {
			final int v = src.getShort(i * 2) & 0xFFFF;
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		if (n == 0) {
			min = max = 0;
		}
		final Grey16Frame result = new Grey16Frame(dimI, dimJ, depth, null);
		final ByteBuffer dst = result.pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++) {
			final int v = src.getShort(i * 2) & 0xFFFF;
			final int s = max > min ? (int) Math.round((v - min) * 65535.0 / (max - min)) : 0;
			dst.putShort(i * 2, (short) s);
		}
		result.originalMinMax = new float[] { min, max };
		result.alpha = alpha;
		result.memoryTrackerLabel = memoryTrackerLabel;
		return result;
	}
}
