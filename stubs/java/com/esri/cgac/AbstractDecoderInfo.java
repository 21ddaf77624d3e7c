/* Stand-in for the host application's com.esri.cgac.AbstractDecoderInfo: the info of one of the
engine's decoders, which adds whether it can read resources embedded in its files. */
package com.esri.cgac;

public abstract class AbstractDecoderInfo extends AbstractCodecInfo {

	private boolean canHandleEmbeddedResources;

	public AbstractDecoderInfo(final String id) {
		super(id);
	}

	public boolean canHandleEmbeddedResources() {
		return canHandleEmbeddedResources;
	}

	/** "true" or "false". */
	public void setCanHandleEmbeddedResources(final String value) {
		canHandleEmbeddedResources = Boolean.parseBoolean(value.trim());
	}
}
