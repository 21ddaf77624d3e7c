/* Stand-in for the host application's org.corebounce.video.IFrameSource: something that delivers frames. */
package org.corebounce.video;

import java.io.IOException;

public interface IFrameSource extends AutoCloseable {

	/** The frame at the given time (seconds); still sources give their one frame. */
	public Frame getFrame(double time) throws IOException;

	@Override
	public void close() throws IOException;
}
