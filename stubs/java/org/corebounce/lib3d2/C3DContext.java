/* Stand-in for the host application's org.corebounce.lib3d2.C3DContext: the state of one 3D view
(camera, light, selection, visibility, renderer) with neutral defaults. A caller playing the host
subclasses it to set selection and visibility. */
package org.corebounce.lib3d2;

import java.util.Collection;
import java.util.Collections;

import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.ui.IEditObjectsChangedListener;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;

public class C3DContext {

	public enum ColorPolicy {
		DEFAULT_COLOR, USER_COLOR, USER_OR_PALETTE_COLOR
	}

	/** Scene light: intensities and the daylight factor (0 night .. 1 day). */
	public static class Light {
		public float lightAmbientInt = 1f;
		public float lightInt = 1f;
		public float daylightFactor = 1f;

		public float getDaylightFactor() {
			return daylightFactor;
		}
	}

	/**
	 * The set of visible objects; changed tells whether it changed since the last frame (a new view's set
	 * has: it changed from nothing).
	 */
	public static class ObjectSet {
		public boolean changed = true;

		public boolean hasChanged() {
			return changed;
		}
	}

	/** Renderer whose state methods hand back the state they get and whose draw call draws nothing. */
	private static final class Renderer implements IRenderer {
		@Override
		public IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units) {
			return state;
		}

		@Override
		public IImmutableState setProgram(IImmutableState state, C3DGLSLProgram program) {
			return state;
		}

		@Override
		public IImmutableState setUniforms(IImmutableState state, RendererHelper.ParameterHelper parameters) {
			return state;
		}

		@Override
		public IImmutableState setUnitOn(IImmutableState state, UnitOn unit) {
			return state;
		}

		@Override
		public Mode getUiMode(IImmutableState state) {
			return Mode.SHADED;
		}

		@Override
		public boolean hasUniform(IImmutableState state, String name) {
			return false;
		}

		@Override
		public void drawCallLegacyPRT(IImmutableState state, double[] modelView, double[] projection) {
		}
	}

	public Object renderHost;
	public Light light = new Light();
	public boolean hasViewsheds;
	public boolean selectionChanged;
	public int nativeCallsPerFrameCount;

	private final C3DRenderCore renderCore;
	private final C3DCameras.Camera camera = new C3DCameras.Camera();
	private final ObjectSet visibleObjects = new ObjectSet();
	private final IRenderer renderer = new Renderer();

	public C3DContext() {
		this(new C3DRenderCore());
	}

	public C3DContext(C3DRenderCore renderCore) {
		this.renderCore = renderCore;
	}

	public C3DRenderCore getRenderCore() {
		return renderCore;
	}

	public C3DCameras.Camera getCamera() {
		return camera;
	}

	public IRenderer getRenderer() {
		return renderer;
	}

	public ColorPolicy getColorPolicy() {
		return ColorPolicy.DEFAULT_COLOR;
	}

	public ObjectSet getVisibleObjects() {
		return visibleObjects;
	}

	public boolean isVisible(IC3DObject object) {
		return true;
	}

	public Collection<Object> getSelectedObjects() {
		return Collections.emptyList();
	}

	public Object getSelectedLeadObject() {
		return null;
	}

	public IC3DObject getSelectedEditObject() {
		return null;
	}

	public boolean isSelectionVisible() {
		return true;
	}

	/** Whether the object is drawn as selected: the selection is shown and holds the object. */
	public boolean renderSelected(IC3DObject object) {
		return isSelectionVisible() && getSelectedObjects().contains(object);
	}

	public IEditObjectsChangedListener.EditObjectMode getEditObjectMode() {
		return null;
	}

	public ILocalEdits getLocalEditStates() {
		return null;
	}

	public boolean hasWireframeOnShaded() {
		return false;
	}
}
