/* Stand-in for the host application's org.corebounce.video.RGB8Frame: 3 bytes per pixel (r, g, b). */
package org.corebounce.video;

import java.nio.ByteBuffer;

public class RGB8Frame extends Frame {

	public RGB8Frame(int width, int height, int depth, ByteBuffer pixels) {
		super(width, height, depth, 3, pixels);
	}
}
