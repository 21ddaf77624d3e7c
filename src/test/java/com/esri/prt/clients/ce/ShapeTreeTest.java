package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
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

	private static final String RULES = "attr h = 3\nattr name = \"n\"\nattr ok = true\nattr px = 1\nattr py = 2\nattr pz = 3\n"
			+ "attr fs = 0\nattr ss = 0\nattr bs = 0\nx$Lot.Mass --> s$LongBuilding B(2)\ns$LongBuilding --> B(1)\nB(n) --> X\n";

	private final Shape shape = Shape.rectangle("S", 0, 0, 4, 6);

	/** The root of the tree a generate gives the shape: x$Lot.Mass( s$LongBuilding( B(1) ) B(2) ). */
	private IShapeTreeNode generate() throws Exception {
		shape.setRuleFile(Started.file(Started.project("t6tree"), "rules/tree.cga", RULES), "x$Lot.Mass");
		shape.attributes.putAll(Map.of("fs", new double[] { 1, 2 }, "ss", new String[] { "a", "bc" }, "bs", new boolean[] { true, false }));
		shape.ensureDerivationContext();
		final Scene scene = new Scene(shape);
		final GenerateJob job = Started.onUiThread(
				() -> new GenerateJob(scene, new EncoderOptionsList(EnumSet.of(Generate.JAVA_SHAPETREE)), null, null));
		assertNull(job.generate(new NullProgressMonitor()).getException(1));
		return shape.getDerivationContext().getShapeTreeRoot();
	}

	@Test
	void generateGivesTheShapeTreeAsGraphNodes() throws Exception {
		final IShapeTreeNode root = generate(), a = root.getChildren().get(0), b2 = root.getChildren().get(1);
		final IShapeTreeNode b1 = a.getChildren().get(0);
		final IShapeTree tree = root.getShapeTree();
		assertSame(shape.getDerivationContext(), tree.getDerivationContext());
		assertEquals("x$Lot.Mass", root.toString());
		assertEquals(List.of("Mass", "LongBuil...", "B", "B"), List.of(root.getGraphLabel(), a.getGraphLabel(), b1.getGraphLabel(), b2.getGraphLabel()));
		assertEquals(List.of(root, a, b1, b2), root.getAllChildren(new ArrayList<>()));
		assertEquals(List.of(b1, b2), root.getAllLeaves(new ArrayList<>()));
		assertNull(root.getParent());
		assertSame(a, b1.getParent());
		assertEquals(List.of(-1, 0, 0, 1), List.of(root.getIndexInParent(), a.getIndexInParent(), b1.getIndexInParent(), b2.getIndexInParent()));
		assertEquals("0;0;0;", b1.getTreeKey());
		assertSame(b2, tree.getFromTreekey("0;1;"));
		assertNull(tree.getFromTreekey("0;2;"));
		assertNull(tree.getFromTreekey("0;x;"));
		assertEquals(3, tree.getNativeId("0;1;"));
		assertEquals(-1, tree.getNativeId("0;3;"));
		assertSame(b1, tree.findNativeId(2));
		assertArrayEquals(new double[] { 0, 0, 0 }, b1.getBoundingBox().getMin());
		assertArrayEquals(new double[] { 4, 0, 6 }, b1.getBoundingBox().getMax());
		final List<Object> substituted = new ArrayList<>();
		b1.getSubstitutedObjects(substituted);
		assertEquals(List.of(b1, shape), substituted);
		final ModelHierarchyGVNLook look = new ModelHierarchyGVNLook();
		assertEquals(GVNode.GVNShape.EAST_ARROW, look.getShape(a));
		assertEquals(GVNode.GVNShape.BOX, look.getShape(b1));
	}

	@Test
	void attributeValuesByNameAndType() throws Exception {
		final IShapeTreeNode n = generate().getChildren().get(1);
		assertEquals(Set.of("h", "px", "py", "pz"), n.getAttrsFloat());
		assertEquals(Set.of("name"), n.getAttrsString());
		assertEquals(Set.of("ok"), n.getAttrsBoolean());
		assertEquals(List.of(Set.of("fs"), Set.of("ss"), Set.of("bs")), List.of(n.getAttrsFloatArrays(), n.getAttrsStringArrays(), n.getAttrsBoolArrays()));
		assertEquals(3.0, n.getAttrValueDouble("h"));
		assertEquals("n", n.getAttrValueString("name"));
		assertEquals(Boolean.TRUE, n.getAttrValueBoolean("ok"));
		assertArrayEquals(new double[] { 1, 2 }, n.getAttrValueDoubleArray("fs"));
		assertArrayEquals(new String[] { "a", "bc" }, n.getAttrValueStringArray("ss"));
		assertArrayEquals(new boolean[] { true, false }, n.getAttrValueBoolArray("bs"));
		assertNull(n.getAttrValueDouble("name"));
		assertArrayEquals(new float[] { 1, 2, 3 }, n.getAttrValueVector("p").c);
		assertNull(n.getAttrValueVector("h"));
		final Map<String, Object> values = n.getAttributeValues(Set.of("h", "name", "ok", "fs", "missing"));
		assertEquals(5, values.size());
		assertEquals(List.of(3.0, "n", true), List.of(values.get("h"), values.get("name"), values.get("ok")));
		assertArrayEquals(new double[] { 1, 2 }, (double[]) values.get("fs"));
		assertNull(values.get("missing"));
	}

	@Test
	void nodesSortByTreeKeyAndMatchTheirParameters() throws Exception {
		final IShapeTreeNode root = generate();
		final List<IShapeTreeNode> preOrder = new ArrayList<>(), sorted = new ArrayList<>(root.getAllChildren(preOrder));
		Collections.reverse(sorted);
		Collections.sort(sorted);
		assertEquals(preOrder, sorted);
		final IShapeTreeNode b2 = root.getChildren().get(1);
		assertEquals("2", b2.getSignatureParameters());
		assertTrue(b2.matches("1", "2"));
		assertFalse(b2.matches("1", "2,"));
		assertTrue(root.matches(""));
	}
}
