/* Stand-in for the host application's org.corebounce.lib3d2.buffers.IC3DMaterial: a material with its
workspace texture path. */
package org.corebounce.lib3d2.buffers;

public interface IC3DMaterial {

	/** The texture's workspace path, or null when the material has no texture. */
	public String getWSTexturePath();
}
