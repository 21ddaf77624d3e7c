/* Stand-in for the host application's org.corebounce.lib3d2.misc.C3DGLTexture: GL texture types; no GL
here, so the texture's GL name is 0 and binding does nothing. */
package org.corebounce.lib3d2.misc;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

import com.esri.renderer.IRenderer;

public class C3DGLTexture {

	public enum TextureUnit {
		COLOR_MAP_UNIT
	}

	/** The GL object behind a texture handle. */
	public static class NamedObject {
		public int[] getGLNames() {
			return new int[] { 0 };
		}
	}

	public static class C3DGLTextureHandle {
		private final NamedObject namedObject = new NamedObject();

		public NamedObject getNamedObject() {
			return namedObject;
		}

		public IRenderer.IImmutableState getImmutableState(GL4 gl, C3DContext context, IRenderer.IImmutableState state,
				String uniform, TextureUnit unit) {
			return state;
		}
	}
}
