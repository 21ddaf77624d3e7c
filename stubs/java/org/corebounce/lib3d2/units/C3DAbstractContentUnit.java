/* Stand-in for the host application's org.corebounce.lib3d2.units.C3DAbstractContentUnit: base of
content units; the constructor registers the unit with its render core. */
package org.corebounce.lib3d2.units;

import java.util.Arrays;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

public abstract class C3DAbstractContentUnit implements IC3DRenderContentUnit {

	protected final C3DRenderCore core;
	private final String name;
	private final RenderContent content;
	private final RenderContent[] contents;

	protected C3DAbstractContentUnit(C3DRenderCore core, String name, RenderContent content, RenderContent[] contents) {
		this.core = core;
		this.name = name;
		this.content = content;
		this.contents = contents;
		core.add(this);
	}

	@Override
	public String toString() {
		return name + " " + content + Arrays.toString(contents);
	}

	public abstract IRenderer.IImmutableState initContent(GL4 gl, C3DContext context, MatricesStack mvStack,
			IRenderer.IImmutableState reuseState);

	public abstract void renderContent(RenderContent mode, GL4 gl, C3DContext context, MatricesStack mvStack,
			IRenderer.IImmutableState reuseState);

	public abstract void disposeContextSpecificData(C3DContext context);
}
