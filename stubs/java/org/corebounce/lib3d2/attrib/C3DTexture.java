/* Stand-in for the host application's org.corebounce.lib3d2.attrib.C3DTexture: a texture attribute and
its GL handle (no GL work here). */
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.misc.C3DGLTexture;

public class C3DTexture {

	private final C3DGLTexture.C3DGLTextureHandle handle = new C3DGLTexture.C3DGLTextureHandle();

	public C3DGLTexture.C3DGLTextureHandle getHandle() {
		return handle;
	}
}
