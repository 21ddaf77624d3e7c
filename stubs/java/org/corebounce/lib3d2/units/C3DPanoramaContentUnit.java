/* Stand-in for the host application's org.corebounce.lib3d2.units.C3DPanoramaContentUnit: the
surroundings (panorama) unit with its reflection texture; it draws nothing here. */
package org.corebounce.lib3d2.units;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.attrib.C3DTexture;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

public class C3DPanoramaContentUnit extends C3DAbstractContentUnit {

	private final C3DTexture reflectionTexture = new C3DTexture();

	public C3DPanoramaContentUnit(C3DRenderCore core) {
		super(core, "Panorama", RenderContent.AUX, new RenderContent[0]);
	}

	public C3DTexture getReflectionTexture() {
		return reflectionTexture;
	}

	@Override
	public IRenderer.IImmutableState initContent(GL4 gl, C3DContext context, MatricesStack mvStack,
			IRenderer.IImmutableState reuseState) {
		return reuseState;
	}

	@Override
	public void renderContent(RenderContent mode, GL4 gl, C3DContext context, MatricesStack mvStack,
			IRenderer.IImmutableState reuseState) {
	}

	@Override
	public void disposeContextSpecificData(C3DContext context) {
	}
}
