/*
 * Checks the shape tree that a generate with JAVA_SHAPETREE gives one 4 by 6 rectangle: node
 * labels, parent and child links, pre-order and sort order, tree keys and native ids, bounding
 * box, signature matching, graph looks, and attribute values by type. generate writes the rule
 * file, sets the array attributes, runs the job and returns the root from the shape's derivation
 * context; each test calls it anew.
 */
package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.graph.GVNode;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.esri.prt.clients.ce.IDerivable.Generate;
import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;

import standin.host.Scene;
import standin.host.Shape;

/** The shape tree of a generate as graph nodes: labels, attributes, parents and children, order, matching. */
@ExtendWith(Started.class)
class ShapeTreeTest {

	/**
	 * The start rule x$Lot.Mass makes s$LongBuilding and B(2), and s$LongBuilding makes B(1).
	 */
	private static final String RULES = "attr h = 3\nattr name = \"n\"\nattr ok = true\nattr px = 1\nattr py = 2\nattr pz = 3\n"
			+ "attr fs = 0\nattr ss = 0\nattr bs = 0\nx$Lot.Mass --> s$LongBuilding B(2)\ns$LongBuilding --> B(1)\nB(n) --> X\n";

	/**
	 * The rectangle is 4 wide and 6 deep, which gives the bounding box maximum of (4, 0, 6)
	 * checked below.
	 */
	private final Shape shape = Shape.rectangle("S", 0, 0, 4, 6);

	/** The root of the tree a generate gives the shape: x$Lot.Mass( s$LongBuilding( B(1) ) B(2) ). */
	private IShapeTreeNode generate() throws Exception {
		shape.setRuleFile(Started.file(Started.project("shape-tree"), "rules/tree.cga", RULES), "x$Lot.Mass");
		// These arrays override the fs, ss and bs attributes, which the rules set to 0.
		shape.attributes.putAll(Map.of("fs", new double[] { 1, 2 }, "ss", new String[] { "a", "bc" }, "bs", new boolean[] { true, false }));
		shape.ensureDerivationContext();
		final Scene scene = new Scene(shape);
		final GenerateJob job = Started.onUiThread(
				() -> new GenerateJob(scene, new EncoderOptionsList(EnumSet.of(Generate.JAVA_SHAPETREE)), null, null));
		// With one shape, index 1 lies past it.
		assertNull(job.generate(new NullProgressMonitor()).getException(1));
		return shape.getDerivationContext().getShapeTreeRoot();
	}

	@Test
	void generateGivesTheShapeTreeAsOrderedMatchingGraphNodes() throws Exception {
		final IShapeTreeNode root = generate(), a = root.getChildren().get(0), b2 = root.getChildren().get(1), b1 = a.getChildren().get(0);
		final IShapeTree tree = root.getShapeTree();
		assertSame(shape.getDerivationContext(), tree.getDerivationContext());
		assertEquals("x$Lot.Mass", root.toString());
		// Labels drop the style and "Lot." prefixes, and "LongBuilding" is cut to eight characters
		// followed by "...".
		assertEquals(List.of("Mass", "LongBuil...", "B", "B"), List.of(root.getGraphLabel(), a.getGraphLabel(), b1.getGraphLabel(), b2.getGraphLabel()));
		// getAllChildren fills preOrder and returns the nodes it collected.
		final List<IShapeTreeNode> preOrder = new ArrayList<>(), sorted = new ArrayList<>(root.getAllChildren(preOrder));
		assertEquals(List.of(root, a, b1, b2), preOrder);
		Collections.reverse(sorted);
		Collections.sort(sorted);
		// Sorting a reversed copy restores pre-order, so the natural order of nodes is pre-order.
		assertEquals(preOrder, sorted);
		assertEquals(Arrays.asList(null, a), Arrays.asList(root.getParent(), b1.getParent()));
		assertEquals(List.of(-1, 0, 0, 1), List.of(root.getIndexInParent(), a.getIndexInParent(), b1.getIndexInParent(), b2.getIndexInParent()));
		// The tree key is the child index at each step from the root, each followed by ";",
		// starting with 0 for the root.
		assertEquals("0;0;0;", b1.getTreeKey());
		assertSame(b2, tree.getFromTreekey("0;1;"));
		assertNull(tree.getFromTreekey("0;x;"));
		// Native ids follow pre-order: root 0, a 1, b1 2, b2 3; the key "0;2;" has no node, so it
		// gives -1.
		assertEquals(List.of(3, -1), List.of(tree.getNativeId("0;1;"), tree.getNativeId("0;2;")));
		assertSame(b1, tree.findNativeId(2));
		assertArrayEquals(new double[] { 4, 0, 6 }, b1.getBoundingBox().getMax());
		assertEquals("2", b2.getSignatureParameters());
		// b2's parameter is "2": matching "1", "2" succeeds, "2," fails, and the root matches an
		// empty string.
		assertEquals(List.of(true, false, true), List.of(b2.matches("1", "2"), b2.matches("2,"), root.matches("")));
		// a, which has children, is drawn as an east arrow, and the leaf b1 as a box.
		assertEquals(List.of(GVNode.GVNShape.EAST_ARROW, GVNode.GVNShape.BOX),
				List.of(new ModelHierarchyGVNLook().getShape(a), new ModelHierarchyGVNLook().getShape(b1)));
	}

	@Test
	void attributeValuesByNameAndType() throws Exception {
		// This is b2.
		final IShapeTreeNode n = generate().getChildren().get(1);
		// px, py and pz count as float attributes along with h.
		assertEquals(List.of(Set.of("h", "px", "py", "pz"), Set.of("name"), Set.of("ok"), Set.of("fs"), Set.of("ss"), Set.of("bs")),
				List.of(n.getAttrsFloat(), n.getAttrsString(), n.getAttrsBoolean(), n.getAttrsFloatArrays(), n.getAttrsStringArrays(),
						n.getAttrsBoolArrays()));
		final Map<String, Object> v = n.getAttributeValues(Set.of("h", "name", "ok", "fs", "ss", "bs", "missing"));
		// The seven entries include "missing", which maps to null.
		assertEquals(Arrays.asList(7, 3.0, "n", true, null), Arrays.asList(v.size(), v.get("h"), v.get("name"), v.get("ok"), v.get("missing")));
		assertArrayEquals(new double[] { 1, 2 }, (double[]) v.get("fs"));
		assertArrayEquals(new String[] { "a", "bc" }, (String[]) v.get("ss"));
		assertArrayEquals(new boolean[] { true, false }, (boolean[]) v.get("bs"));
		// A string attribute read as a double gives null.
		assertNull(n.getAttrValueDouble("name"));
		// The vector "p" gathers px, py and pz.
		assertArrayEquals(new float[] { 1, 2, 3 }, n.getAttrValueVector("p").c);
	}
}
