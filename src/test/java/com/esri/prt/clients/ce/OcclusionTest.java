/*
 * Checks that generating shapes whose rule files query occlusion first hands out occlusion handles
 * to neighbouring shapes and groups them into occluder sets, reading the engine's last occlusion
 * query after each generate. The helpers build rectangles that carry a rule file and a variant,
 * run a full-report generate, and then dispose shapes to check that their set handle is gone. Each
 * test ends with release, so the handles it created are freed before the next test runs.
 */
package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.esri.prt.clients.ce.IDerivable.Generate;

import standin.engine.Generator;
import standin.engine.Generator.OcclusionQuery;
import standin.engine.Handles;
import standin.host.Scene;
import standin.host.Shape;

/** Shapes whose rule files query occlusion get their neighbours generated first as occluders. */
@ExtendWith(Started.class)
class OcclusionTest {

	/**
	 * Builds a 4 by 4 rectangle at (x, 0) with start rule "Lot". In the first test, A at 0 and B
	 * at 8 get occlusion handles while C at 100 does not.
	 */
	private static Shape shape(final String name, final float x, final IFile rules, final long variant) {
		final Shape s = Shape.rectangle(name, x, 0, 4, 4);
		s.setRuleFile(rules, "Lot");
		s.setVariant(variant);
		return s;
	}

	private static OcclusionQuery generate(final Scene scene) {
		// The job is built through Started.onUiThread rather than on the test thread.
		final GenerateJob job = Started.onUiThread(
				() -> new GenerateJob(scene, new EncoderOptionsList(EnumSet.of(Generate.FULL_REPORTS)), null, null));
		final int n = scene.getNumDerivables();
		// Indices n and n+1 lie past those of the derivables, so with three shapes this checks
		// indices 3 and 4, and both exceptions must be null.
		assertEquals(Arrays.asList(null, null), Arrays.asList(job.generate(new NullProgressMonitor()).getException(n), job.getException(n + 1)));
		// This is the query of the generate just run, so it must be read before any other
		// generate.
		return Generator.lastOcclusionQuery();
	}

	/** Releases the shapes' occluders; the next generate destroys the sets nobody uses. */
	private static void release(final long set, final Shape... shapes) {
		for (final Shape s : shapes)
			s.dispose();
		// Processes the disposals now instead of waiting for the next generate, so the lookup
		// below already sees the set freed.
		CEClientOcclusion.processDisposedOcclusionHandles();
		assertNull(Handles.get(set));
	}

	private static IFile rules(final String name, final String text) throws Exception {
		// Writes the rule text under rules/ in the shared "occlusion" project, replacing any
		// earlier file of the same name.
		return Started.file(Started.project("occlusion"), "rules/" + name, text);
	}

	@Test
	void neighboursAreGeneratedAsOccludersOnce() throws Exception {
		// The inside() call makes this file an occlusion query.
		final IFile occ = rules("occ.cga", "Lot --> case inside(): X else: Y\n");
		final Shape a = shape("A", 0, occ, 0), b = shape("B", 8, occ, 0), c = shape("C", 100, occ, 0);
		final Scene scene = new Scene(a, b, c);
		OcclusionQuery q = generate(scene);
		// set is the first, and here only, occluder set of shape A.
		final long ha = a.getOcclusionHandle(), hb = b.getOcclusionHandle(), set = q.sets[0][0];
		assertTrue(ha > 0 && hb > 0 && ha != hb);
		// occluders holds one entry per shape in scene order, and C's 0 means it holds no handle.
		assertArrayEquals(new long[] { ha, hb, 0 }, q.occluders);
		q = generate(scene); // holders are not generated again
		// All three shapes query the same single set.
		assertArrayEquals(new long[][] { { set }, { set }, { set } }, q.sets);
		assertArrayEquals(new long[] { ha, hb, 0 }, q.occluders);
		a.disposeOcclusionHandle();
		q = generate(scene); // the disposed handle is freed, a gets a new one
		assertNull(Handles.get(ha));
		// The replacement handle is numbered above the freed one, while B keeps hb.
		assertTrue(a.getOcclusionHandle() > ha);
		assertArrayEquals(new long[] { a.getOcclusionHandle(), hb, 0 }, q.occluders);
		release(set, a, b, c);
	}

	@Test
	void occludersAreGroupedBySetKey() throws Exception {
		final IFile occ = rules("occ.cga", "Lot --> case inside(): X else: Y\n");
		// Plain shapes make no query of their own, so they can only serve as occluders.
		final IFile plain = rules("plain.cga", "Lot --> X\n");
		// variant 2 excludes bit 1: it sees the sets of keys 4 (variant 5) and 8 (variant 9), not 2 (variant 3)
		final Shape q = shape("Q", 0, occ, 2), n4 = shape("N4", 5, plain, 5), n8 = shape("N8", -5, plain, 9),
				n2 = shape("N2", 10, plain, 3);
		final OcclusionQuery r = generate(new Scene(q, n4, n8, n2));
		assertTrue(n4.getOcclusionHandle() > 0 && n8.getOcclusionHandle() > 0);
		// Neither N2, which is excluded by the variant, nor the querying shape Q holds a handle.
		assertEquals(0, n2.getOcclusionHandle() + q.getOcclusionHandle());
		// Compared as sets because the order of Q's two sets is not fixed, and these must equal
		// the sets seen by N4 and N8.
		assertEquals(Set.of(r.sets[1][0], r.sets[2][0]), Set.of(r.sets[0][0], r.sets[0][1])); // two distinct sets
		// N2 sees no set at all.
		assertEquals(0, r.sets[3].length);
		release(r.sets[1][0], q, n4, n8, n2);
		// Releasing all four shapes frees the second set as well.
		assertNull(Handles.get(r.sets[2][0]));
	}

	@Test
	void unboundedLabeledQueryTakesOnlyLabeledShapesAtAnyDistance() throws Exception {
		// L carries the labeled-query annotation, M calls label, and U does neither.
		final Shape l = shape("L", 0, rules("labeled.cga", "Lot --> X\n@_HAS_LABELED_OCCLUSION_QUERY\n"), 0),
				m = shape("M", 1000, rules("label.cga", "Lot --> label(\"m\")\n"), 0),
				u = shape("U", -1000, rules("plain.cga", "Lot --> X\n"), 0);
		final Scene scene = new Scene(l, m, u);
		// At the largest float distance, shapes 1000 units away still count as neighbours.
		scene.neighborhoodDistance = Float.MAX_VALUE;
		final OcclusionQuery r = generate(scene);
		assertTrue(m.getOcclusionHandle() > 0);
		// U is left out although it is in reach, because it has no label.
		assertEquals(0, l.getOcclusionHandle() + u.getOcclusionHandle());
		release(r.sets[0][0], l, m, u);
	}
}
