/*
 * Draws a changing set of renderable derivation contexts through a native renderer handle inside
 * the GL pipeline. Each frame, initContent calls updateRenderState, which recomputes per-context
 * bit flags when selection, visibility or the context set has changed. It then refills parallel
 * handle and flag arrays, plus per-layer/variant lists when viewsheds are on, and renderContent
 * passes these to RenderDomain.prtRender. A polling loop on the SWT thread asks for view redraws
 * while the native render queue has work or a redraw was requested. The selected context's
 * decorations are appended after the context handles, and lock/unlock defer native destruction
 * while dispose happens under a lock.
 */
package com.esri.prt.clients.ce;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.opengl.GL4;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IObjectID;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.collections.LongList;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DViewFlag;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.attrib.C3DTexture;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DGLTexture;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.trans.C3DRotateXYZ;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.lib3d2.units.C3DAbstractContentUnit;
import org.corebounce.lib3d2.units.C3DContextStateManager;
import org.corebounce.lib3d2.units.C3DPanoramaContentUnit;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.lib3d2.units.C3DShadowMappingEffectUnit;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.rcp.IDisposable;
import org.corebounce.rcp.Log;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.IMemoryTrackerObject;
import org.corebounce.util.MemoryTrackerObject;
import org.corebounce.util.NativeOutOfMemoryException;
import org.corebounce.util.TextUtilities;
import org.eclipse.swt.widgets.Display;

/**
 * Content unit that owns one native renderer handle; it draws as AUX content and also in the
 * TRANSPARENT, ATTRIBUTES and BOUNDING_BOXES passes, and disposes through dispose, deferred by
 * lock/unlock.
 */
public final class NativeRender extends C3DAbstractContentUnit implements IDisposable, IMemoryTrackerObject, IObjectID {

	/**
	 * Class key used to fetch this unit's per-context state from C3DContextStateManager.
	 */
	private static final Class<NativeRenderContextState> NativeRenderContextState_CLS = NativeRenderContextState.class;

	private static final Log log = Activator.getDefault().log;

	public static final String[] RENDER_LABEL_UNIT = { "Materials", "", "Alpha Materials", "" };

	/**
	 * Bit flags packed into one int per render handle; the low byte holds these bits and
	 * updateRenderState puts an override RGB colour into the upper three bytes.
	 */
	public static final int RENDERER_VISIBLE = 1 << 0;
	public static final int RENDERER_SELECTED = 1 << 1;
	public static final int RENDERER_COLOROVERRIDE = 1 << 2;
	public static final int RENDERER_SELECTED2 = 1 << 3;

	public static final int CHANGED = 1 << 7;

	/**
	 * Per-context flags, indexed like the getDCs() array; changed is raised by addAllDCs/removeDC
	 * so the next updateRenderState recomputes them, and setRFlags lowers it again.
	 */
	public static final class NativeRenderContextState {

		boolean changed = false;
		int[] rflags;

		public void setRFlags(final int[] rflags) {
			this.rflags = rflags;
			this.changed = false;
		}
	}

	/**
	 * Ordinals index visibleDecorations and nativeUnitIndices, and 1 << ordinal is the mask passed
	 * when a decoration is built, e.g. S_TRIM_PLANES (ordinal 3) gives 8.
	 */
	public enum Decorations {

		S_SCOPE, S_PIVOT, S_GEOMETRY, S_TRIM_PLANES, ST_ORIGIN, LE_SELECTION;

		private static Decorations[] valuesro;

		/**
		 * Caches values() because each values() call returns a fresh clone; callers share this
		 * array and must not modify it. Concurrent first calls may each create one, but they hold
		 * the same constants.
		 */
		public static final Decorations[] valuesro() {
			if (valuesro == null) {
				valuesro = values();
			}
			return valuesro;
		}

	}

	/**
	 * GL name of the reflection texture, -1 until one is found; it is kept across frames, so a
	 * frame whose texture has no names yet reuses the last one.
	 */
	private int reflectionTextureName = -1;
	/**
	 * Packed result of prtRender: the low 32 bits are read as the total face count, the high 32
	 * bits as the selected face count.
	 */
	private long faces;

	/**
	 * Snapshot array of dcs; null means stale, and getDCs rebuilds it lazily.
	 */
	private IRenderableDerivationContext[] dcsa; // modify only through add(All)DCs/removeDC
	private final Set<IRenderableDerivationContext> dcs = new IdentityHashSet<>();

	IRenderableDerivationContext decoratedDC; // modify only through SWT thread
	List<String> decoratedSTNs = new ArrayList<>();
	private boolean[] visibleDecorations = new boolean[Decorations.valuesro().length];

	/**
	 * Once false, the redraw loop stops rescheduling itself as soon as the native render queue is
	 * empty.
	 */
	AtomicBoolean run = new AtomicBoolean(true);
	AtomicBoolean redraw = new AtomicBoolean(false);

	/**
	 * Native renderer handle; 0 when creation failed or after destruction, which isDisposed
	 * reports as disposed.
	 */
	long renderer;

	/**
	 * lockCount and pendingDestroy work together: dispose while a lock is held only aborts the
	 * renderer and sets pendingDestroy, and the last unlock destroys it.
	 */
	AtomicInteger lockCount = new AtomicInteger();
	AtomicBoolean pendingDestroy = new AtomicBoolean();

	/**
	 * Memory tracker delegate; its size is the native render queue length and its info is the
	 * render core's tracker name.
	 */
	private final MemoryTrackerObject memTracker = new MemoryTrackerObject() {

		@Override
		public String getMemoryTrackerInfo() {
			return core.getMemoryTrackerName();
		}

		@Override
		public long getMemoryTrackerSize() {
			return getRenderQueueSize();
		}

		@Override
		public String getMemoryTrackerName() {
			return TextUtilities.getShortClassName(NativeRender.this);
		}
	};

	/**
	 * Polls every 50 ms while the native queue holds work, redrawing each time; otherwise polls
	 * every 500 ms and redraws only if a redraw was requested.
	 */
	private GuardedRunnable redrawLoop = new GuardedRunnable() {

		@Override
		public void runGuarded() {
			if (!run.get() && getRenderQueueSize() == 0) {
				return;
			}
			try {
				if (getRenderQueueSize() > 0) {
					if (!core.isDisposed()) {
						// The flag is cleared here because this redraw already covers any pending
						// request.
						redraw.getAndSet(false);
						core.redrawViews();
					}
					Display.getDefault().timerExec(50, this);
				} else {
					if (redraw.getAndSet(false) && !core.isDisposed()) {
						core.redrawViews();
					}
					Display.getDefault().timerExec(500, this);
				}
			} catch (Throwable e) {
				log.warning(e);
			}
		}
	};

	/**
	 * If native renderer creation throws, renderer stays 0, so isDisposed returns true and
	 * getRenderQueueSize returns 0; the redraw loop is scheduled either way.
	 */
	public NativeRender(C3DRenderCore core) {
		super(core, "NativeRender", IC3DRenderContentUnit.RenderContent.AUX,
				new IC3DRenderContentUnit.RenderContent[] { RenderContent.TRANSPARENT, RenderContent.ATTRIBUTES,
						RenderContent.BOUNDING_BOXES });

		try {
			this.renderer = CEClient._createRenderer();
		} catch (Throwable e) {
			log.severeNoDialog("Could not initialize PRT renderer", e);
		}

		ExecDomain.SWT.schedule(redrawLoop, Exec.ASYNC);
	}

	@Override
	public boolean isDisposed() {
		if (renderer == 0L || pendingDestroy.get()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void dispose() {
		// A second dispose, or one after a deferred destroy, returns here.
		if (isDisposed()) {
			return;
		}
		// Stops the redraw loop once the queue drains.
		run.set(false);

		// iterate over a snapshot, since disposing may change the set of DCs
		for (IRenderableDerivationContext dc : getDCs()) {
			IDerivable d = dc.getDerivable();
			if (d != null) {
				d.disposeDerivationContext();
			}
		}
		// dispose whatever handles are still left in the renderer
		disposeAllRenderHandles();
		// Synchronizes on lockCount so this check and lock/unlock cannot interleave; if any lock
		// is held, native work is aborted and destruction waits for the last unlock.
		synchronized (this.lockCount) {
			if (this.lockCount.get() <= 0) {
				CEClient._destroyRenderer(renderer);
				renderer = 0;
			} else {
				CEClient._abortRenderer(renderer);
				this.pendingDestroy.set(true);
			}
		}
	}

	@Override
	public void disposeContextSpecificData(C3DContext context) {
	}

	/**
	 * Holding a lock keeps the native renderer alive across dispose; each lock must be paired with
	 * one unlock.
	 */
	public void lock() {
		synchronized (this.lockCount) {
			this.lockCount.incrementAndGet();
		}
	}

	public void unlock() {
		synchronized (this.lockCount) {
			int n = this.lockCount.decrementAndGet();
			// Only the unlock that brings the count to zero after a deferred dispose destroys the
			// renderer; the renderer != 0 test keeps it from being destroyed twice.
			if (n <= 0 && this.pendingDestroy.get() && renderer != 0) {
				disposeAllRenderHandles();
				CEClient._destroyRenderer(renderer);
				renderer = 0;
			}
		}
	}

	/**
	 * Exceptions are printed rather than thrown so dispose and unlock still reach the native
	 * destroy call.
	 */
	private void disposeAllRenderHandles() {
		try {
			RenderDomain.disposeAllFromRenderer();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * native gl setup/immutable state creation phase, executed in GL thread which
	 * renders subsequently all C3DObject scene contents.
	 */
	@Override
	public IRenderer.IImmutableState initContent(GL4 gl, C3DContext context, MatricesStack mvStack,
			IRenderer.IImmutableState reuseState) {
		// This unit builds no immutable state of its own; the call is used as the per-frame hook
		// that refreshes the handle and flag arrays before renderContent.
		updateRenderState(context);
		return null;
	}

	/**
	 * Reused light buffers, overwritten on every lit, non-attribute frame.
	 */
	private final float[] ambient = new float[] { 0.8f, 0.8f, 0.8f };
	private final float[] diffuse = new float[] { 1.0f, 1.0f, 1.0f };

	/**
	 * render the content by passing the derivation context as well as the
	 * immutable render state to args.
	 */
	@Override
	public void renderContent(RenderContent mode, GL4 gl, C3DContext context, MatricesStack mvStack,
			IRenderer.IImmutableState reuseState) {

		// Bounding-box pass: each visible context with a box renders its node and frees it
		// immediately.
		if (mode == RenderContent.BOUNDING_BOXES) {
			for (IRenderableDerivationContext dc : getDCs()) {
				C3DBoundingBox box = dc.getBoundingBox();
				if (box != null && context.isVisible(dc)) {
					box.getC3DNode().renderNode(gl, context, mvStack, reuseState);
					// dispose node immediately, BB data will stay cached
					box.disposeC3DNode();
				}
			}
			return;
		}

		try {
			// Nothing to draw when no handles were collected and the native queue is empty.
			if (this.prtRHandlesCount <= 0 && getRenderQueueSize() <= 0) {
				return;
			}

			// Edit-model alpha applies only in INSPECT and VCGA modes, otherwise 1.0; it is sent
			// to native code only when it differs from the last value sent, and
			// editModelAlphaCurrent starts at -1 so the first real value is sent.
			float alpha = context.getEditObjectMode() == IEditObjectsChangedListener.EditObjectMode.INSPECT
					|| context.getEditObjectMode() == IEditObjectsChangedListener.EditObjectMode.VCGA //
					? this.editModelAlpha : 1.0f;
			if (alpha != this.editModelAlphaCurrent) {
				CEClient._setRendererEditModelAlpha(renderer, alpha);
				this.editModelAlphaCurrent = alpha;
			}

			C3DGLSLProgram prgPRT = null;
			C3DGLSLProgram prgPRTWireframe = null;
			boolean isOpaque = false, isAlpha = false;

			try {
				// TRANSPARENT uses the shadedAlpha program when the state offers a depthTex
				// uniform and plain shaded otherwise; every other pass uses shaded and counts as
				// opaque.
				if (mode == RenderContent.TRANSPARENT) {
					isAlpha = true;
					if (!context.getRenderer().hasUniform(reuseState, "depthTex")) {
						prgPRT = C3DShaderRegistry.getGLSLProgram(context.renderHost,
								"com.esri.prt.clients.ce.shaded");
					} else {
						prgPRT = C3DShaderRegistry.getGLSLProgram(context.renderHost,
								"com.esri.prt.clients.ce.shadedAlpha");
					}
				} else {
					isOpaque = true;
					prgPRT = C3DShaderRegistry.getGLSLProgram(context.renderHost,
							"com.esri.prt.clients.ce.shaded");
				}

				// The attributes pass thus has both isOpaque and isAlpha set.
				if (mode == RenderContent.ATTRIBUTES) {
					isAlpha = true;
				}
				prgPRTWireframe = C3DShaderRegistry.getGLSLProgram(context.renderHost,
						"com.esri.prt.clients.ce.wireframe");
			} catch (Throwable e) {
				log.warning("Could not load native shader", e);
				return;
			}

			C3DCameras.Camera camera = context.getCamera();

			// Back-face culling follows the camera, except while the shadow-mapping effect unit is
			// rendering.
			if (camera.hasBackFaceCulling() //
					&& !(context.getRenderCore().getCurrentRenderEffectUnit() instanceof C3DShadowMappingEffectUnit)) {
				reuseState = context.getRenderer().setUnitOn(reuseState, IRenderer.UnitOn.CULL_FACE);
			}

			if (mode != RenderContent.ATTRIBUTES && camera.isLighted()) {
				float h = context.light.getDaylightFactor();
				// With daylight factor h=1 and both intensities 1, ambient = 2*1*(0.2+0.4) = 1.2
				// and diffuse = 2*1*(0.7+1.0) = 3.4; with h=0 they are 0.4 and 1.4.
				this.ambient[0] = this.ambient[1] = this.ambient[2] = 2f * context.light.lightAmbientInt * (0.20f + 0.40f * h);
				this.diffuse[0] = this.diffuse[1] = this.diffuse[2] = 2f * context.light.lightInt * (0.70f + 1.0f * h);

				RendererHelper.ParameterHelper p = new RendererHelper.ParameterHelper();

				p.uniform3f("lightAmbient", this.ambient[0], this.ambient[1], this.ambient[2]);
				p.uniform3f("lightDiffuse", this.diffuse[0], this.diffuse[1], this.diffuse[2]);

				reuseState = context.getRenderer().setUniforms(reuseState, p);
			}

			IRenderer.IImmutableState polyState = context.getRenderer().setPolygonOffsetOn(reuseState,
					RendererHelper.PolygonOffsetMode.NATIVE.factor, RendererHelper.PolygonOffsetMode.NATIVE.units);

			// In the attributes pass no program is set here, so polyState keeps the program
			// already in reuseState.
			if (mode != RenderContent.ATTRIBUTES) {
				polyState = context.getRenderer().setProgram(polyState, prgPRT);
			}

			int hasReflectionMap = 0;
			// If the reflection texture has no GL names yet, getImmutableState is called to create
			// them. hasReflectionMap becomes 1 whenever a texture exists, even if names are still
			// missing, and then the previous reflectionTextureName is passed.
			if (mode != RenderContent.ATTRIBUTES) {
				C3DPanoramaContentUnit p = (C3DPanoramaContentUnit)core.getRenderContentUnit(C3DPanoramaContentUnit.class);
				if (p != null) {
					C3DTexture reflectionMap = p.getReflectionTexture();
					if (reflectionMap != null) {
						C3DGLTexture.C3DGLTextureHandle texture = reflectionMap.getHandle();
						int[] textureNames = texture.getNamedObject().getGLNames();

						if (textureNames == null) {
							texture.getImmutableState(gl, context, polyState, "", C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);
							textureNames = texture.getNamedObject().getGLNames();
						}

						if (textureNames != null && textureNames.length > 0) {
							this.reflectionTextureName = textureNames[0];
						}
						hasReflectionMap = 1;
					}
				}
			}

			C3DRotateXYZ surroundingsRotate = camera.getRotate();

			// Builds Rz*Ry*Rx from the camera's degree angles (e.g. z=90 gives π/2 about Z), then
			// hands it to native code as a column-major float array.
			final Matrix4x4f surroundingsRotation = new Matrix4x4f();
			{
				final Matrix4x4f temp = new Matrix4x4f();
				surroundingsRotation.setRotate(Math.PI * surroundingsRotate.z() / 180.0, 0, 0, 1);
				surroundingsRotation.rotate(Math.PI * surroundingsRotate.y() / 180.0, 0, 1, 0, temp);
				surroundingsRotation.rotate(Math.PI * surroundingsRotate.x() / 180.0, 1, 0, 0, temp);
			}
			float[] rot = surroundingsRotation.toArrayColumnFirst(null);

			// The attributes pass uses 3, one past the three IRenderer.Mode ordinals, so native
			// code can tell it apart.
			int uimode = context.getRenderer().getUiMode(polyState).ordinal();
			if (mode == RenderContent.ATTRIBUTES) {
				assert IRenderer.Mode.values().length == 3;
				uimode = 3; // attribute mode, one past the last UI mode
			}

			try {
				double[] mvCurrent = mvStack.getMvCurrent(null);
				double[] projCurrent = mvStack.getProjCurrent(null);

				// Viewshed attribute pass: one draw per layer/variant group with the IDs uniform
				// set to that group's packed layer/variant, summing faces over groups.
				if (mode == RenderContent.ATTRIBUTES //
						&& context.hasViewsheds) {
					this.faces = 0;
					for (int i = 0; i < this.layerVariantToDCIndices.getSize(); ++i) {
						final RendererHelper.ParameterHelper p = new RendererHelper.ParameterHelper();
						final float[] layerVariant = this.layerVariantToDCIndices.getLayerVariantAt(i);
						p.uniform2f(IRenderer.VertexAttr.IDs.getName(), layerVariant[0], layerVariant[1]);
						IRenderer.IImmutableState idState = context.getRenderer().setUniforms(polyState, p);

						context.getRenderer().drawCallLegacyPRT(idState, mvCurrent, projCurrent);
						// Index i is valid for both per-group arrays because resetHandlesAndFlags
						// sized them from layerVariantToDCIndices.getSize() and
						// addRenderStateUpdates filled each slot.
						this.faces += RenderDomain.prtRender(
								renderer, this.perLayerVariantsPRTRHandlesL[i]._getArray(), this.perLayerVariantsPRTRFlagsL[i]._getArray(), this.perLayerVariantsPRTRHandlesL[i].size(), context,
								prgPRT == null ? -1 : prgPRT.getGLName(gl),
								prgPRTWireframe == null ? -1 : prgPRTWireframe.getGLName(gl),
								RendererHelper.PolygonOffsetMode.LINES.factor, RendererHelper.PolygonOffsetMode.LINES.units,
								mvCurrent, projCurrent, this.reflectionTextureName, rot, hasReflectionMap, isOpaque, isAlpha, uimode);
					}
				} else {
					// Normal path: all collected handles, including decoration handles, go to
					// native code in a single call.
					context.getRenderer().drawCallLegacyPRT(polyState, mvCurrent, projCurrent);
					this.faces = RenderDomain.prtRender(
							renderer, this.prtRHandlesL, this.prtRFlagsL, this.prtRHandlesCount, context,
							prgPRT == null ? -1 : prgPRT.getGLName(gl),
							prgPRTWireframe == null ? -1 : prgPRTWireframe.getGLName(gl),
							RendererHelper.PolygonOffsetMode.LINES.factor, RendererHelper.PolygonOffsetMode.LINES.units,
							mvCurrent, projCurrent, this.reflectionTextureName, rot, hasReflectionMap, isOpaque, isAlpha, uimode);
				}
			} catch (NativeOutOfMemoryException e) {
				// Native allocation failure cancels derivation and shows the low-memory dialog
				// instead of dropping into the generic log below.
				DerivationContext.cancelAndShowLowMemoryDialog(e);
			}
		} catch (Throwable e) {
			// the scene is skipped
			log.warning(e);
		}
	}

	/**
	 * Parallel arrays of handles and flags; only the first prtRHandlesCount entries are valid, and
	 * resetHandlesAndFlags grows them to at least the number of contexts plus decorations.
	 */
	private long[] prtRHandlesL = new long[16];
	private int[] prtRFlagsL = new int[16];
	private int prtRHandlesCount = 0;
	LongList[] perLayerVariantsPRTRHandlesL = null;
	IntList[] perLayerVariantsPRTRFlagsL = null;
	/**
	 * Maps each packed layer/variant to the getDCs() indices that share it; it is filled only
	 * while it reports empty-and-building, then frozen.
	 */
	LayerVariantToIntList layerVariantToDCIndices = new LayerVariantToIntList();

	private void updateRenderState(C3DContext context) {
		NativeRenderContextState nrcs = C3DContextStateManager.getStateForContext(context,
				NativeRenderContextState_CLS);
		// Flags are recomputed only on selection or visibility changes in this context, or after
		// the context set changed; otherwise the cached rflags are reused.
		if (context.selectionChanged || context.getVisibleObjects().hasChanged() || nrcs.changed) {
			IRenderableDerivationContext[] dcs = getDCs();
			int[] flags = new int[dcs.length];
			DerivationContext curRenderDC = null;
			if (context.getSelectedLeadObject() instanceof IDerivable) {
				curRenderDC = ((IDerivable) context.getSelectedLeadObject()).getDerivationContext();
			}
			boolean colorsByUserOrPalette = context
					.getColorPolicy() == C3DContext.ColorPolicy.USER_OR_PALETTE_COLOR;
			// Any non-default colour policy enables user colours, but the palette fallback applies
			// only under USER_OR_PALETTE_COLOR.
			boolean colorsByUserAndHasUserMode = context
					.getColorPolicy() != C3DContext.ColorPolicy.DEFAULT_COLOR;

			// Cleared with the current context count, so the viewshed map below is refilled from
			// the same getDCs() snapshot.
			this.layerVariantToDCIndices.clear(dcs.length);
			// Caches getUserColor per colour key for this update, including null results via
			// containsKey, so sources sharing a key are queried once.
			Map<Object, C3DColor> userColors = new IdentityHashMap<>();
			for (int i = 0; i < dcs.length; ++i) {
				if (context.isVisible(dcs[i])) {
					flags[i] = RENDERER_VISIBLE;
					if (colorsByUserAndHasUserMode) {
						IDerivableSource src = dcs[i].getDerivable().getDerivableSource();
						Object colorKey = src.getColorKey();
						C3DColor c = null;
						if (userColors.containsKey(colorKey)) {
							c = userColors.get(colorKey);
						} else {
							c = src.getUserColor();
							userColors.put(colorKey, c);
						}
						if (c == null && colorsByUserOrPalette) {
							c = src.getPaletteColor();
						}
						if (c != null) {
							// override color goes into the upper three bytes as RGB
							flags[i] |= RENDERER_COLOROVERRIDE;
							// Example: visible with RGB (255,128,0) gives 0xFF000000 | 0x800000 |
							// 0x04 | 0x01 = 0xFF800005; red shifted by 24 may set the int's sign
							// bit.
							flags[i] |= c.getRed255() << 24;
							flags[i] |= c.getGreen255() << 16;
							flags[i] |= c.getBlue255() << 8;
						}
					}
					// The context of the selected lead object gets SELECTED2; other selected
					// contexts get SELECTED.
					if (context.renderSelected(dcs[i])) {
						if (dcs[i] == curRenderDC) {
							flags[i] |= RENDERER_SELECTED2;
						} else {
							flags[i] |= RENDERER_SELECTED;
						}
					}
				}
			}
			nrcs.setRFlags(flags);
			this.updateDecorationState(context);
		}
		// Built once from the packed layer/variant of each context, then setImmutable freezes it
		// until the next clear.
		if (context.hasViewsheds && this.layerVariantToDCIndices.isEmptyAndBuilding()) {
			final IRenderableDerivationContext[] dcs = getDCs();
			for (int i = 0; i < dcs.length; ++i) {
				this.layerVariantToDCIndices.add(dcs[i].getDerivable().getDerivableSource().packLayerAndVariant(), i);
			}
			this.layerVariantToDCIndices.setImmutable();
		}

		// Handle arrays are rebuilt on every frame, even when flags were not recomputed;
		// decorations are appended after the context handles.
		resetHandlesAndFlags(context);
		addRenderStateUpdates(context, nrcs.rflags);
		addDecorationUpdates(context);
	}

	private void resetHandlesAndFlags(C3DContext context) {
		// room for all DCs plus the decorations
		this.prtRHandlesCount = 0;
		// Room for one entry per context plus one per decoration, which addDecorationUpdates
		// appends.
		final int size = getDCs().length + Decorations.valuesro().length;
		if (this.prtRHandlesL.length < size) {
			prtRHandlesL = new long[size];
			this.prtRFlagsL = new int[size];
		}
		this.perLayerVariantsPRTRHandlesL = null;
		this.perLayerVariantsPRTRFlagsL = null;
		// Per-group arrays exist only with viewsheds; otherwise they stay null and the viewshed
		// branches are skipped.
		if (context.hasViewsheds) {
			this.perLayerVariantsPRTRHandlesL = new LongList[this.layerVariantToDCIndices.getSize()];
			this.perLayerVariantsPRTRFlagsL = new IntList[this.layerVariantToDCIndices.getSize()];
		}
	}

	private void updateDecorationState(C3DContext context) {
		// Must run on the SWT thread, which is the only writer of decoratedDC.
		assert EXE.isSWTThread();
		IC3DObject selected = context.getSelectedEditObject();
		// A hidden selection or a non-renderable selected object drops the current decoration and
		// frees its handles.
		if (!context.isSelectionVisible() || !(selected instanceof IRenderableDerivationContext)) {
			if (decoratedDC != null) {
				decoratedSTNs.clear();
				this.decoratedDC.disposeDecorationHandles();
				this.decoratedDC = null;
			}
			return;
		}

		decoratedSTNs.clear();
		IRenderableDerivationContext dc = (IRenderableDerivationContext) selected;
		// Without per-decoration tree keys, decoration targets come from the local-edit leaves
		// when local edit state exists, otherwise from the tree keys of selected shape-tree nodes.
		if (dc.getPerDecorationTreekeys() == null) {
			ILocalEdits localEdits = context.getLocalEditStates();
			if (localEdits == null) {
				for (Object obj : context.getSelectedObjects()) {
					if (obj instanceof IShapeTree.IShapeTreeNode) {
						decoratedSTNs.add(((IShapeTree.IShapeTreeNode) obj).getTreeKey());
					}
				}
			} else {
				decoratedSTNs.addAll(localEdits.getSelectedLeafes());
			}
		}

		// Switching to another context frees the previous context's decoration handles before
		// adopting the new one.
		if (this.decoratedDC != null && this.decoratedDC != selected) {
			this.decoratedDC.disposeDecorationHandles();
			this.decoratedDC = null;
		}
		this.decoratedDC = dc;
		updateDecorations();

	}

	/**
	 * Contexts whose handle is 0 are skipped, so positions in prtRHandlesL do not match getDCs()
	 * indices; flags[i] is still read by context index.
	 */
	private void addRenderStateUpdates(C3DContext context, int[] flags) {
		// obtain handles for all derivation contexts
		RenderDomain.disposeAllFromRenderer();
		IRenderableDerivationContext[] dcs = getDCs();
		for (int i = 0; i < dcs.length; ++i) {
			long h = dcs[i].getRHandle();
			if (h != 0) {
				this.prtRHandlesL[this.prtRHandlesCount] = h;
				this.prtRFlagsL[this.prtRHandlesCount++] = flags[i];
			}
		}

		// Builds one handle list and one flag list per layer/variant group from that group's
		// context indices, again skipping zero handles.
		if (context.hasViewsheds) {
			for (int i = 0; i < this.layerVariantToDCIndices.getSize(); ++i) {
				LongList handles = new LongList();
				IntList handleFlags = new IntList();
				IntList indices = this.layerVariantToDCIndices.getIntListAt(i);
				for (int j = 0; j < indices.size(); ++j) {
					int dcIndex = indices.get(j);
					long h = dcs[dcIndex].getRHandle();
					if (h != 0) {
						handles.add(h);
						handleFlags.add(flags[dcIndex]);
					}
				}
				this.perLayerVariantsPRTRHandlesL[i] = handles;
				this.perLayerVariantsPRTRFlagsL[i] = handleFlags;
			}
		}
	}

	/**
	 * LOCALEDITS shows only LE_SELECTION and VCGA shows S_SCOPE and LE_SELECTION; any other mode
	 * uses the view flag named after each constant, with LE_SELECTION off.
	 */
	private static void calcDecorationVisibility(C3DContext context, boolean[] updatedVisibleDecorations) {
		for (Decorations decoration : Decorations.valuesro()) {
			if (context.getEditObjectMode() == IEditObjectsChangedListener.EditObjectMode.LOCALEDITS) {
				// only the local edit selection is shown
				updatedVisibleDecorations[decoration.ordinal()] = decoration == Decorations.LE_SELECTION;
			} else if (context.getEditObjectMode() == IEditObjectsChangedListener.EditObjectMode.VCGA) {
				updatedVisibleDecorations[decoration.ordinal()] = decoration == Decorations.S_SCOPE
						|| decoration == Decorations.LE_SELECTION;
			} else {
				updatedVisibleDecorations[decoration.ordinal()] = (decoration == Decorations.LE_SELECTION ? false
						: C3DViewFlag.getViewFlagAction(context, decoration.name()).isChecked());
			}
		}
	}

	/**
	 * Appends one entry per decoration; an entry is visible only when the decorated context is
	 * visible and that decoration is enabled. A change in the enabled set rebuilds the decorations
	 * first.
	 */
	private synchronized void addDecorationUpdates(C3DContext context) {
		if (this.decoratedDC == null) {
			return;
		}
		boolean[] updatedVisibleDecorations = new boolean[Decorations.valuesro().length];
		calcDecorationVisibility(context, updatedVisibleDecorations);
		if (!ArrayUtilities.equals(updatedVisibleDecorations, this.visibleDecorations)) {
			this.visibleDecorations = updatedVisibleDecorations;
			updateDecorations();
		}
		for (Decorations decoration : Decorations.valuesro()) {
			long h = this.decoratedDC.getDecorationHandle(decoration);
			int flags = ((context.isVisible(this.decoratedDC)
					&& this.visibleDecorations[decoration.ordinal()]) ? RENDERER_VISIBLE : 0);
			this.prtRHandlesL[this.prtRHandlesCount] = h;
			this.prtRFlagsL[this.prtRHandlesCount++] = flags;
		}

		if (context.hasViewsheds) {
			float layerVariant[] = decoratedDC.getDerivable().getDerivableSource().packLayerAndVariant();
			// getIndex reports a missing key with a value not below getSize(), which the next
			// check relies on.
			int index = this.layerVariantToDCIndices.getIndex(layerVariant);
			// check if found
			if (index < this.layerVariantToDCIndices.getSize()) {
				for (Decorations decoration : Decorations.valuesro()) {
					long h = this.decoratedDC.getDecorationHandle(decoration);
					int flags = ((context.isVisible(this.decoratedDC)
							&& this.visibleDecorations[decoration.ordinal()]) ? RENDERER_VISIBLE : 0);

					// These lists exist because addRenderStateUpdates ran before this method in
					// the same updateRenderState.
					this.perLayerVariantsPRTRHandlesL[index].add(h);
					this.perLayerVariantsPRTRFlagsL[index].add(flags);
				}
			} else {
				System.out.println(" layer/variants not found in map!");
				assert (false);
			}
		}
	}

	/**
	 * Not synchronized: it reads dcsa while the synchronized mutators may set it to null; callers
	 * share the returned array.
	 */
	private IRenderableDerivationContext[] getDCs() {
		if (this.dcsa == null) {
			this.dcsa = this.dcs.toArray(new IRenderableDerivationContext[this.dcs.size()]);
		}
		return this.dcsa;
	}

	/**
	 * Invalidates the snapshot and marks every context's flags stale so the next frame recomputes
	 * them. It rebuilds decorations if the decorated context is among those added, then requests a
	 * redraw.
	 */
	public synchronized void addAllDCs(Collection<? extends IRenderableDerivationContext> dcs) {
		this.dcsa = null;
		CollectionUtilities.addAll(this.dcs, dcs);
		for (NativeRenderContextState c : C3DContextStateManager.getStateForAllContexts(NativeRenderContextState_CLS)) {
			c.changed = true;
		}
		if (dcs.contains(decoratedDC)) {
			updateDecorations();
		}
		this.redraw.set(true);
	}

	/**
	 * Same invalidation as addAllDCs; the decorated context is not cleared here.
	 */
	public synchronized void removeDC(IRenderableDerivationContext dc) {
		this.dcsa = null;
		this.dcs.remove(dc);
		for (NativeRenderContextState c : C3DContextStateManager.getStateForAllContexts(NativeRenderContextState_CLS)) {
			c.changed = true;
		}
		this.redraw.set(true);
	}

	/**
	 * Pins the current shape tree through its in-use count while native unit indices are resolved,
	 * and releases it in the finally block.
	 */
	private void updateDecorations() {
		if (this.decoratedDC == null || !this.decoratedDC.hasShapeTree()) {
			return;
		}
		long id = this.decoratedDC.getCurSTIdAndIncInUseCount();
		try {
			if (id < 0) {
				return;
			}
			int[][] nativeUnitIndices = new int[Decorations.valuesro.length][];
			boolean decorationPresent = false;
			// Tree keys come either per decoration from the context or, otherwise, from
			// decoratedSTNs, which is shared by every enabled decoration; keys that map to -1 are
			// dropped.
			if (this.decoratedDC.getPerDecorationTreekeys() != null) {
				IntList ids = new IntList();
				for (Map.Entry<Decorations, Set<String>> e : this.decoratedDC.getPerDecorationTreekeys().entrySet()) {
					ids.clear();
					for (String key : e.getValue()) {
						int nativeId = this.decoratedDC.getNativeId(id, key);
						if (nativeId != -1) {
							ids.add(nativeId);
						}
					}
					if (!ids.isEmpty()) {
						decorationPresent = true;
						ids.sort();
						nativeUnitIndices[e.getKey().ordinal()] = ids.toSimpleArray();
					}
				}
			} else {
				IntList ids = new IntList(this.decoratedSTNs.size());
				for (String key : this.decoratedSTNs) {
					int nativeId = this.decoratedDC.getNativeId(id, key);
					if (nativeId != -1) {
						ids.add(nativeId);
					}
				}
				if (!ids.isEmpty()) {
					decorationPresent = true;
				}
				// In the shared case one sorted array is assigned to every enabled decoration,
				// even when it is empty.
				ids.sort();
				int[] all = ids.toSimpleArray();
				for (int i = 0; i < nativeUnitIndices.length; ++i) {
					if (visibleDecorations[i]) {
						nativeUnitIndices[i] = all;
					}
				}
			}

			// Handles are rebuilt only when the context reports them stale for this tree id, these
			// indices and this visibility set; when nothing resolved, they are only freed.
			if (!this.decoratedDC.decorationHandlesAreUpToDate(id, nativeUnitIndices, this.visibleDecorations)) {
				// re-create if not up-to-date
				decoratedDC.disposeDecorationHandles();
				if (decorationPresent) {
					for (Decorations decoration : Decorations.valuesro()) {
						// skip invisible or not-required decorations
						if (!visibleDecorations[decoration.ordinal()] //
								|| nativeUnitIndices[decoration.ordinal()] == null) {
							continue;
						}
						// Each build takes its own in-use count on the tree, passing the
						// decoration's 1 << ordinal mask.
						this.decoratedDC.incSTInUseCount(id);
						this.decoratedDC.updateDecorations(id, nativeUnitIndices[decoration.ordinal()],
								1 << decoration.ordinal());
					}
				}
			}
		} finally {
			decoratedDC.decSTInUseCount(id);
		}
	}

	/**
	 * Low 32 bits of faces; e.g. faces = (5L << 32) | 1200 gives 1200 here and 5 from
	 * getSelectedFaceCount.
	 */
	public int getFaceCount() {
		return (int) this.faces;
	}

	public int getSelectedFaceCount() {
		return (int) (this.faces >> 32);
	}

	/**
	 * 0 when no native renderer exists, which also stops the redraw loop after dispose.
	 */
	public int getRenderQueueSize() {
		return renderer == 0 ? 0 : CEClient._getRenderQueueSize(renderer);
	}

	@Override
	public String getMemoryTrackerInfo() {
		return this.memTracker.getMemoryTrackerInfo();
	}

	@Override
	public long getMemoryTrackerSize() {
		return this.memTracker.getMemoryTrackerSize();
	}

	@Override
	public String getMemoryTrackerName() {
		return this.memTracker.getMemoryTrackerName();
	}

	/**
	 * Alpha used in INSPECT and VCGA modes; editModelAlphaCurrent is the value last sent to native
	 * code.
	 */
	private float editModelAlpha = 0.5f;
	private float editModelAlphaCurrent = -1f;

	/**
	 * Takes effect on the next renderContent; the redraw flag makes the polling loop redraw within
	 * about 500 ms.
	 */
	public void setRendererEditModelAlpha(float alpha) {
		editModelAlpha = alpha;
		this.redraw.set(true);
	}

	@Override
	public long getObjectID() {
		return this.memTracker.getObjectID();
	}

	@Override
	public int getCreationTime() {
		return this.memTracker.getCreationTime();
	}

	@Override
	public boolean hasStackTrace() {
		return this.memTracker.hasStackTrace();
	}

	@Override
	public void printStackTrace(PrintWriter pw) {
		this.memTracker.printStackTrace(pw);
	}
}
