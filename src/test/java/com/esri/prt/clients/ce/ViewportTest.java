/*
 * Drives NativeRender against a C3DRenderCore and a View the test controls. Each test starts from
 * two generated shapes whose models are attached to their RenderableContexts, then checks face and
 * selection counts, decoration requests, redraws, snapping, and ray picking through both the shape
 * picker and the intersector. A test sets selection, visibility or edit state on View, plus the
 * matching changed flag, then calls pass, which clears the flags again. Rendering and picker calls
 * go through Started.onUiThread.
 */
package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DViewFlag;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit.RenderContent;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.IEditObjectsChangedListener.EditObjectMode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.esri.prt.clients.ce.IDerivable.Generate;
import com.esri.renderer.tools.MatricesStack;

import standin.host.RenderableContext;
import standin.host.Scene;
import standin.host.Shape;

/** The viewport: NativeRender on the host's render core; render passes, decorations, picking, intersection, snapping. */
@ExtendWith(Started.class)
class ViewportTest {

	/** The host's view as the test sets it. */
	static final class View extends C3DContext {
		/**
		 * The lead object is the first entry of selected.
		 */
		final List<Object> selected = new ArrayList<>();
		final Set<Object> hidden = new HashSet<>();
		IC3DObject edit;
		EditObjectMode mode;

		View(final C3DRenderCore core) {
			super(core);
		}

		@Override
		public List<Object> getSelectedObjects() {
			return selected;
		}

		@Override
		public Object getSelectedLeadObject() {
			return selected.isEmpty() ? null : selected.get(0);
		}

		@Override
		public IC3DObject getSelectedEditObject() {
			return edit;
		}

		@Override
		public EditObjectMode getEditObjectMode() {
			return mode;
		}

		@Override
		public boolean isVisible(final IC3DObject o) {
			// Only objects added to hidden count as invisible.
			return !hidden.contains(o);
		}

		/** One frame of the given pass on the host's UI (GL) thread; afterwards nothing counts as changed. */
		void pass(final NativeRender nr, final RenderContent content) {
			Started.onUiThread(() -> {
				// Reset before rendering, so that afterwards the count covers the native calls of
				// this one pass.
				nativeCallsPerFrameCount = 0;
				nr.initContent(null, this, new MatricesStack(), null);
				nr.renderContent(content, null, this, new MatricesStack(), null);
				// With both flags cleared, a later pass sees a selection or visibility change only
				// if the test sets the flag again.
				selectionChanged = getVisibleObjects().changed = false;
				return null;
			});
		}
	}

	/**
	 * Six floats each: an origin at y 10, then the direction straight down -y. x 5 falls inside a,
	 * x 25 inside b, and x 50 beyond both.
	 */
	static final float[] THROUGH_A = { 5, 10, 5, 0, -1, 0 }, THROUGH_B = { 25, 10, 5, 0, -1, 0 }, MISS = { 50, 10, 5, 0, -1, 0 };

	final C3DRenderCore core = new C3DRenderCore();
	final View view = new View(core);
	NativeRender nr;
	/** a: one face at x 0..10; b: two faces at x 20..30. */
	final Shape a = Shape.rectangle("A", 0, 0, 10, 10), b = new Shape("B",
			new float[] { 20, 0, 0, 30, 0, 0, 30, 0, 10, 20, 0, 10, 30, 0, 20, 20, 0, 20 }, new int[] { 0, 1, 2, 3, 3, 2, 4, 5 },
			new int[] { 4, 4 });
	/**
	 * The contexts that generation attaches to a and b; their handles serve rendering, picking and
	 * intersection.
	 */
	RenderableContext da, db;

	/** Generates a and b for the viewport as the host does (its delegate hands each model to the shape's context) and shows them. */
	@BeforeEach
	void generate() throws Exception {
		nr = Started.onUiThread(() -> new NativeRender(core));
		final IFile rule = Started.file(Started.project("viewport"), "rules/viewport.cga", "Lot --> X.\n");
		a.setRuleFile(rule, "Lot");
		b.setRuleFile(rule, "Lot");
		final Scene scene = new Scene(a, b);
		// addModel hands model i to the scene's i-th derivable, so each shape's context gets its
		// own model handle and bounding box.
		final FileCallbacks host = new FileCallbacks(nr, true, null, null) {
			@Override
			public void addModel(final GenerateJob job, final int i, final long h, final long occluder, final C3DBoundingBox box) {
				((RenderableContext) scene.getDerivables()[i].getDerivationContext()).setModel(h, box);
			}
		};
		final EncoderOptionsList ops = new EncoderOptionsList(EnumSet.copyOf(Generate.STD_DERIVE_SHAPETREE));
		Started.onUiThread(() -> {
			// The scene gets a fresh shape-tree cache key before the job is made; the job is built
			// on the UI thread, but generate runs on the test thread.
			scene.setCacheKey(ShapeTreesTracker.getNextSTId());
			return new GenerateJob(host, nr, scene, ops, null, null);
		}).generate(new NullProgressMonitor());
		da = (RenderableContext) a.getDerivationContext();
		db = (RenderableContext) b.getDerivationContext();
		// The contexts carry models only after generation, so they are given to the renderer last.
		nr.addAllDCs(Arrays.asList(da, db));
	}

	@AfterEach
	void dispose() {
		Started.onUiThread(() -> {
			// The last test also calls dispose directly to check what it releases.
			nr.dispose();
			return null;
		});
		b.dispose();
	}

	private void assertFaces(final int faces, final int selected) {
		assertEquals(faces, nr.getFaceCount());
		assertEquals(selected, nr.getSelectedFaceCount());
	}

	/** The shapes the ray picks, by the picker and by the intersector (which must agree). */
	private List<Shape> picked(final float[] ray) throws Exception {
		final List<Shape> byPicker = new ArrayList<>(), byIntersector = new ArrayList<>();
		for (final RenderableContext dc : List.of(da, db)) {
			// The picker runs on the UI thread, since off it it throws IllegalAccessError, as the
			// last test shows; the intersector is called from the test thread.
			if (Started.onUiThread(() -> RenderDomain.getIntersectingShapesInShapePicker(dc.getShapePickerHandle(), ray, null, true)).length > 0)
				byPicker.add((Shape) dc.getDerivable());
			if (RenderDomain.intersectsPRT(dc.getRHandle(), ray, false))
				byIntersector.add((Shape) dc.getDerivable());
		}
		assertEquals(byPicker, byIntersector);
		return byPicker;
	}

	@Test
	void generatedShapesRenderSelectAndPick() throws Exception {
		view.pass(nr, RenderContent.AUX);
		// 3 faces: one from a and two from b.
		assertFaces(3, 0);
		view.selected.add(db);
		// Without this flag the pass would not take up the new selection; the 2 selected faces are
		// b's.
		view.selectionChanged = true;
		view.pass(nr, RenderContent.AUX);
		assertFaces(3, 2);

		assertEquals(List.of(a), picked(THROUGH_A));
		assertEquals(List.of(b), picked(THROUGH_B));
		assertEquals(List.of(), picked(MISS));
	}

	@Test
	void passesFollowVisibilityViewshedsAndRemoval() throws Exception {
		view.hidden.add(db);
		view.getVisibleObjects().changed = true;
		view.pass(nr, RenderContent.AUX);
		// Only a's one face is left.
		assertFaces(1, 0);

		// with viewsheds the attribute pass draws once per layer/variant and adds up the counts
		b.setVariant(1);
		view.hidden.clear();
		view.selected.addAll(List.of(a, da, db));
		view.hasViewsheds = view.selectionChanged = true;
		view.pass(nr, RenderContent.ATTRIBUTES);
		// All 3 faces are drawn and selected, and the native call count of 2 shows two draws in
		// the pass.
		assertFaces(3, 3);
		assertEquals(2, view.nativeCallsPerFrameCount);

		awaitRedraws(1); // the one the adding asked for
		// Removing b's context leaves a's single face and asks for one more redraw, bringing the
		// count to 2.
		nr.removeDC(db);
		view.pass(nr, RenderContent.ATTRIBUTES);
		assertFaces(1, 1);
		awaitRedraws(2);
	}

	/** Waits (up to 2 s) for the redraw loop to have redrawn the views n times. */
	private void awaitRedraws(final int n) throws InterruptedException {
		for (int i = 0; i < 40 && core.getRedrawCount() < n; i++)
			Thread.sleep(50);
		// The count must equal n exactly, so an extra redraw fails the test just as a missing one
		// does.
		assertEquals(n, core.getRedrawCount());
	}

	@Test
	void decorationsFollowViewFlagsAndEditMode() {
		// Turns on the pivot decoration. With db as the edit object and its shape-tree root
		// selected, the pass sends db one decoration request.
		C3DViewFlag.getViewFlagAction(view, NativeRender.Decorations.S_PIVOT.name()).setChecked(true);
		view.edit = db;
		view.selected.add(db.getShapeTreeRoot());
		view.selectionChanged = true;
		view.pass(nr, RenderContent.AUX);
		final String ids = " [" + db.getShapeTree().getNativeId(db.getShapeTreeRoot().getTreeKey()) + "] ";
		assertEquals(1, db.decorationRequests.size());
		// The request ends with the root's native id in brackets, then a mask with one bit per
		// decoration: 1 << S_PIVOT's ordinal.
		assertTrue(db.decorationRequests.get(0).endsWith(ids + (1 << NativeRender.Decorations.S_PIVOT.ordinal())));

		db.decorationRequests.clear();
		view.mode = EditObjectMode.LOCALEDITS;
		view.selectionChanged = true;
		view.pass(nr, RenderContent.AUX);
		// In local-edit mode the last request carries the LE_SELECTION bit alone, although the
		// pivot flag is still checked.
		assertTrue(db.decorationRequests.get(db.decorationRequests.size() - 1)
				.endsWith(ids + (1 << NativeRender.Decorations.LE_SELECTION.ordinal())));
	}

	@Test
	void snapRelocateThreadCheckAndDisposeReleaseTheModels() throws Exception {
		final Vector3Df hit = new Vector3Df(0, 0, 0), out = new Vector3Df(0, 0, 0);
		// The segment from (5,10,5) to (5,-10,5) crosses a's plane at y 0, so the snap returns 1
		// with the hit at (5,0,5); out takes the other three outputs.
		assertEquals(1, RenderDomain.snapPRT(da.getRHandle(), new float[0], new Vector3Df(5, 10, 5), new Vector3Df(5, -10, 5), hit, out,
				out, out));
		assertArrayEquals(new float[] { 5, 0, 5 }, hit.c);
		assertThrows(IllegalAccessError.class,
				() -> RenderDomain.getIntersectingShapesInShapePicker(da.getShapePickerHandle(), THROUGH_A, null, true));

		// moved away by 40 in x, a is picked where nothing was
		ThreadSafeDomain.relocateIntersectorHandle(da.getRHandle(), 40, 0, 0);
		// The intersector and the picker entry are moved separately, and picked asserts that they
		// agree, so both must move.
		ThreadSafeDomain.relocateShapePickerEntry(da.getShapePickerHandle(), 40, 0, 0);
		assertEquals(List.of(a), picked(MISS));
		assertEquals(List.of(), picked(THROUGH_A));

		// The handle is read before dispose, because afterwards a has no derivation context.
		final long model = da.getRHandle();
		dispose();
		assertTrue(nr.isDisposed());
		assertNull(a.getDerivationContext());
		// The released model no longer intersects anything.
		assertFalse(RenderDomain.intersectsPRT(model, THROUGH_A, false));
	}
}
