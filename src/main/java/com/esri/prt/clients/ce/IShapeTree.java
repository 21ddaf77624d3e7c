/*
 * Models a derived shape tree: a root node, lookups from string tree keys to nodes and native int
 * ids and back, and the DerivationContext it belongs to. Each node knows its tree, its parent, its
 * index in that parent and its children, and has both a string and an integer-list tree key. Nodes
 * expose typed attribute names and values, signatures and pattern matching.
 */
package com.esri.prt.clients.ce;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.caf.IMultiTypeLabelProvider;
import org.corebounce.collections.IntList;
import org.corebounce.graph.IGMNode;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.ISubstitutable;

public interface IShapeTree {

	public IShapeTreeNode getRoot();

	public IShapeTreeNode getFromTreekey(String treekeyStr);

	public DerivationContext getDerivationContext();

	public int getNativeId(String treekeyStr);

	public IShapeTreeNode findNativeId(int nativeId);

	public static interface IShapeTreeNode extends IC3DIntersectableObject, IMultiTypeLabelProvider, ISubstitutable, IGMNode {

		/**
		 * Each of these names begins with a period.
		 */
		public static final String INTERNAL_ATTR_NAME_ATTRIBUTES_USAGE_TREE = ".attributesUsageTree";
		public static final String INTERNAL_ATTR_NAME_PER_CHILD_USAGE_PATH = ".perChildAttributeUsagePath";
		public static final String INTERNAL_ATTR_NAME_ATTRIBUTES_COVERAGE = ".attributesCoverage";

		public IShapeTree getShapeTree();

		/** null for root */
		public IShapeTreeNode getParent();

		public int getIndexInParent();

		public boolean hasChildren();

		public List<IShapeTreeNode> getChildren();

		/**
		 * This method and getAllLeaves both take a collection to fill and also return a
		 * Collection.
		 */
		public Collection<IShapeTreeNode> getAllChildren(Collection<IShapeTreeNode> result);

		public Collection<IShapeTreeNode> getAllLeaves(Collection<IShapeTreeNode> result);

		public String getTreeKey();

		public IntList getTreeKeyInt();

		public Set<String> getAttrsFloat();

		public Set<String> getAttrsBoolean();

		public Set<String> getAttrsString();

		// arrays:
		public Set<String> getAttrsFloatArrays();

		public Set<String> getAttrsStringArrays();

		public Set<String> getAttrsBoolArrays();

		public boolean hasAttributes();

		public String getAttrValueString(String attrName);

		/**
		 * Boxed return types let these getters return null, and unboxing a null value throws
		 * NullPointerException.
		 */
		public Boolean getAttrValueBoolean(String attrName);

		public Double getAttrValueDouble(String attrName);

		public double[] getAttrValueDoubleArray(String attrName);

		public String[] getAttrValueStringArray(String attrName);

		public boolean[] getAttrValueBoolArray(String attrName);

		public Vector3Df getAttrValueVector(String attrName);

		public Object getAttrValue(String attrName);

		public Map<String, Object> getAttributeValues(Set<String> attributeNames);

		public String getFullSignature();

		public String getSignatureParameters();

		/**
		 * Takes varargs, so a call with no patterns passes an empty array.
		 */
		public boolean matches(String... patterns);

	}

}
