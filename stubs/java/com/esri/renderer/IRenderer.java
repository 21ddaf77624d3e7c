/* Stand-in for the host application's com.esri.renderer.IRenderer: the host renderer's state-based
interface, with the members the plug-in calls. */
package com.esri.renderer;

import org.corebounce.lib3d2.misc.C3DGLSLProgram;

public interface IRenderer {

	/** An immutable render state; setters return a derived state. */
	public interface IImmutableState {
	}

	/** The UI render modes (the engine gets the ordinal, 3 meaning the attribute pass). */
	public enum Mode {
		SHADED, WIREFRAME, TEXTURED
	}

	public enum UnitOn {
		CULL_FACE
	}

	public enum VertexAttr {
		IDs;

		/** The attribute's (and uniform's) name in the shaders. */
		public String getName() {
			return name();
		}
	}

	public IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units);

	public IImmutableState setProgram(IImmutableState state, C3DGLSLProgram program);

	public IImmutableState setUniforms(IImmutableState state, RendererHelper.ParameterHelper parameters);

	public IImmutableState setUnitOn(IImmutableState state, UnitOn unit);

	public Mode getUiMode(IImmutableState state);

	public boolean hasUniform(IImmutableState state, String name);

	public void drawCallLegacyPRT(IImmutableState state, double[] modelView, double[] projection);
}
