/* Stand-in for the host application's org.corebounce.video.IFrameSink: something that takes frames. */
package org.corebounce.video;

public interface IFrameSink {

	public void setFrame(Frame frame);
}
