/* Stand-in for the host application's org.corebounce.video.RGBA8Frame: 4 bytes per pixel (r, g, b, a). */
package org.corebounce.video;

import java.nio.ByteBuffer;

public class RGBA8Frame extends Frame {

	public RGBA8Frame(int width, int height, int depth, ByteBuffer pixels) {
		super(width, height, depth, 4, pixels);
	}
}
