/* Stand-in for the host application's org.corebounce.video.StillFrameFileSink: a sink that writes one
still image to a file or a stream; subclasses encode. */
package org.corebounce.video;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Map;

public abstract class StillFrameFileSink implements IFrameSink {

	protected File file;
	protected OutputStream stream;
	protected String subtype;
	protected Throwable lastError;
	protected boolean writeGREY16asGREY8;
	protected Map<String, Object> geoMetadataMap;
	private float merit;

	/** Targets the file; a file whose folder does not exist cannot be written and is refused. */
	public void setFile(File file) throws FileNotFoundException {
		if (file != null) {
			final File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) {
				throw new FileNotFoundException(file.getPath());
			}
		}
		this.file = file;
		this.stream = null;
	}

	public void setStream(OutputStream stream, String subtype) {
		this.stream = stream;
		this.subtype = subtype;
		this.file = null;
	}

	public void setMerit(float merit) {
		this.merit = merit;
	}

	public float getMerit() {
		return merit;
	}

	/** What the last setFrame failed with, or null. */
	public Throwable getLastError() {
		return lastError;
	}

	@Override
	public abstract void setFrame(Frame frame);

	public abstract IFrameSink newSinkInstance();

	public abstract String getId();
}
