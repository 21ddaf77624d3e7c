/* Stand-in for the host application's org.corebounce.video.Frame: an image of dimI x dimJ pixels
(times depth) in a direct ByteBuffer, row-major, top row first, channels interleaved; 16-bit and
32-bit samples little-endian (native order). */
package org.corebounce.video;

import java.nio.ByteBuffer;

public abstract class Frame {

	public final int dimI;
	public final int dimJ;
	public final ByteBuffer pixels;
	protected final int depth;
	protected String memoryTrackerLabel;

	/** Uses the given pixels, or allocates a zeroed direct buffer when they are null. */
	protected Frame(int width, int height, int depth, int bytesPerPixel, ByteBuffer pixels) {
		this.dimI = width;
		this.dimJ = height;
		this.depth = depth;
		this.pixels = pixels != null ? pixels : ByteBuffer.allocateDirect(width * height * depth * bytesPerPixel);
	}

	public void setMemoryTrackerLabel(String label) {
		this.memoryTrackerLabel = label;
	}

	/** The frame class for the pixel size: 2 bytes Grey16, 3 RGB8, 4 RGBA8. */
	public static Frame newFrame(int width, int height, int depth, int bytesPerPixel, ByteBuffer pixels) {
		switch (bytesPerPixel) {
		case 2:
			return new Grey16Frame(width, height, depth, pixels);
		case 3:
			return new RGB8Frame(width, height, depth, pixels);
		case 4:
			return new RGBA8Frame(width, height, depth, pixels);
		default:
			throw new IllegalArgumentException("no frame type with " + bytesPerPixel + " bytes per pixel");
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + dimI + "x" + dimJ + (memoryTrackerLabel != null ? " " + memoryTrackerLabel : "") + "]";
	}
}
