/* Stand-in for the host application's org.corebounce.lib3d2.misc.C3DAssets: the built-in frames, here
small blank placeholders. */
package org.corebounce.lib3d2.misc;

import java.nio.ByteBuffer;

import org.corebounce.video.Frame;
import org.corebounce.video.RGB8Frame;

public class C3DAssets {

	public enum Frames {
		UNKNONW_ASSET, UNKNONW_TEXTURE, UVTEST;

		private static final int SIZE = 8;

		/** A fresh 8x8 mid-grey RGB8 frame. */
		public Frame getFrame() {
			final ByteBuffer pixels = ByteBuffer.allocateDirect(SIZE * SIZE * 3);
			while (pixels.hasRemaining()) {
				pixels.put((byte) 128);
			}
			pixels.clear();
			return new RGB8Frame(SIZE, SIZE, 1, pixels);
		}
	}
}
