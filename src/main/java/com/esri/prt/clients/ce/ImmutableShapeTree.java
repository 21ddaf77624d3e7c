/*
 * Stores a whole shape tree in flat primitive arrays and exposes it through lightweight node
 * wrappers that read those arrays on demand. Each shape owns a block in shapeData, found through
 * offsets, that holds its parent, native id, child count, one base slot per value type and then
 * the indices of its child shapes. The attribute definitions in attrDef are shared by every shape;
 * a definition is resolved through a shape's base slot to a (length, position) pair in indices,
 * and that pair points into the typed value stores. Name-to-definition maps are built once, from
 * the root, on the first attribute access, while node wrappers and tree-key lookups are created
 * lazily and cached. Nodes are addressed by tree keys such as "0;2;1;", a semicolon-separated path
 * of child indices starting at the root.
 */
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.IntList;
import org.corebounce.graph.IGMNode;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.IShapeTreeNodeMarker;
import org.eclipse.swt.graphics.Image;

public class ImmutableShapeTree implements IShapeTree {
	/**
	 * Value type codes stored in the third slot of each attribute definition; initAttrsIndices
	 * sorts names into the lookup maps by these codes, and any other code is ignored.
	 */
	private final int ENC_TYPES_STRING = 0;
	private final int ENC_TYPES_FLOAT = 1;
	private final int ENC_TYPES_BOOL = 2;
	
	private final int ENC_TYPES_STRINGARRAY = 3;
	private final int ENC_TYPES_FLOATARRAY = 4;
	private final int ENC_TYPES_BOOLARRAY = 5;
	
	// -------------------------------------------------------------------------------------------------------
	//
	// private members / structures
	//
	// -------------------------------------------------------------------------------------------------------
	private static final int offsetParent = 0;
	private static final int offsetNativeId = 1;
	private static final int offsetNumChild = 2;
	/**
	 * A shape block starts with these three header ints, followed by indexSetTypesCount base slots
	 * (one int per value type) and then one int per child holding the child's shape index, so
	 * child k sits at headerSize + indexSetTypesCount + k.
	 */
	private static final int headerSize = 3;
	// number of index sets per shape, one per value type
	private final static int indexSetTypesCount = 6;
	/**
	 * Each attribute definition occupies five consecutive ints after attrDef[0], which holds the
	 * definition count: name length, name start in stringAttributes, value type, index set type,
	 * and offset within that set.
	 */
	private static final int attrDefStride = 5;
	
	/**
	 * Positions inside a two-int (length or count, value or start) pair, used for attrDef names,
	 * indices entries and stringArrays entries alike.
	 */
	private static final int offsetElementLength = 0;
	private static final int offsetElementValue = 1;
	/**
	 * Definition index of the bounding box attribute; getBoundingBox reads it as a float array, so
	 * the definition at this index must be of float type.
	 */
	private static final int ATTR_BBOX_IDX = 1;
	/**
	 * Caches tree-key lookups; only keys that resolved to a node are stored, so an unknown key
	 * repeats the tree walk on each call.
	 */
	protected HashMap<String, IShapeTreeNode> treekey2stn = null;
	

	/**
	 * One wrapper per shape index, created on first use by getStn; because each index keeps a
	 * single wrapper, identity comparisons between nodes are valid.
	 */
	private IShapeTreeNode[] stns;

	// offsets to shapeData array
	private int[] offsets;

	// defines all attrs in the following format:
	// per attr:
	// String length
	// position in stringAttributes
	// value type (ENC_TYPES_)
	// index set ENC_SETTYPES
	// index set offset (add to IndexSetOffset above)
	private int[] attrDef;

	// first #headerSize indicies per shape
	// foreach type #indexSetTypesCount total sets:
	// index_set #entries (current implementation: same as entries in attrDef)
	// index_set shapeData offset
	private int[] shapeData;

	// # elements
	// position in value storage
	private int[] indices;

	// string length
	// position in stringAttributes
	private int[] stringArrays;

	// contains double values
	private double[] doubleAttributes;

	// contains chars
	private char[] stringAttributes;

	// contains booleans
	private boolean[] boolAttributes;

	/**
	 * Names hidden from the getAttrs* name sets; they stay readable by key through the full maps,
	 * which is how getFullSignature reads the shape symbol.
	 */
	private static final HashSet<String> internalAttributes = new HashSet<String>(
			Arrays.asList(".attributesUsageTree",
					".perChildAttributeUsagePath",
					".attributesCoverage", "_internal_mBBox",
					"_internal_mShapeSymbol"));
	
	// jDerivation specific:
	DerivationContext jDC = null; 

	// for quick access to attribute positions, if #string and position is needed:
	HashMap<String, Integer> attrFloatIndices, attrStringIndices, attrBooleanIndices;
	/**
	 * Maps from attribute name to definition index, filled by initAttrsIndices; the full maps
	 * drive value lookups, and the NoInternals copies drive the name listings. If a name is
	 * defined twice with the same type, the later definition wins.
	 */
	HashMap<String, Integer> attrFloatArrayIndices, attrStringArrayIndices, attrBoolArrayIndices;
	HashMap<String, Integer> attrFloatIndicesNoInternals, attrStringIndicesNoInternals, attrBooleanIndicesNoInternals;
	HashMap<String, Integer> attrFloatArrayIndicesNoInternals, attrStringArrayIndicesNoInternals,
			attrBoolArrayIndicesNoInternals;

	// -------------------------------------------------------------------------------------------------------
	//
	// private
	//
	// -------------------------------------------------------------------------------------------------------

	
	ImmutableShapeTree(int attrDefCount, int shapeCount, int totalLeaves, int totalElements,
			int totalSortEntries, int extraStorageFloats, int stringChars, int extraStorageBools) {
		// alloc arrays
		// shapeCount
		this.attrDef = new int[attrDefCount];
		// offsets and stns are both indexed by shape index, so shapeCount fixes the valid node
		// range; every store is zero-filled and must be populated before any node is read.
		this.offsets = new int[shapeCount];
		this.stns = new IShapeTreeNode[shapeCount];
		this.shapeData = new int[totalLeaves];
		this.indices = new int[totalElements];
		this.stringArrays = new int[totalSortEntries];
		this.doubleAttributes = new double[extraStorageFloats];
		this.stringAttributes = new char[stringChars];
		this.boolAttributes = new boolean[extraStorageBools];
		this.treekey2stn = new HashMap<String, IShapeTreeNode>();
	}

	/**
	 * Lazily creates the wrapper for a shape index; an index outside 0..shapeCount-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	IShapeTreeNode getStn(int index) {
		if (stns[index] == null)
			stns[index] = new ImmutableShapeTreeNode(index);
		return stns[index];
	}

	/**
	 * Runs its body only once, with attrFloatIndices serving as the built flag, and every
	 * attribute accessor calls it first. Definitions are read from the root, but attrDef is not
	 * per shape, so the resulting maps apply to every node.
	 */
	private void initAttrsIndices() {
		if (attrFloatIndices != null)
			return;
		attrFloatIndices = new HashMap<String, Integer>();
		attrStringIndices = new HashMap<String, Integer>();
		attrBooleanIndices = new HashMap<String, Integer>();
		attrFloatArrayIndices = new HashMap<String, Integer>();
		attrStringArrayIndices = new HashMap<String, Integer>();
		attrBoolArrayIndices = new HashMap<String, Integer>();
		// only non-internal
		attrFloatIndicesNoInternals = new HashMap<String, Integer>();
		attrStringIndicesNoInternals = new HashMap<String, Integer>();
		attrBooleanIndicesNoInternals = new HashMap<String, Integer>();
		attrFloatArrayIndicesNoInternals = new HashMap<String, Integer>();
		attrStringArrayIndicesNoInternals = new HashMap<String, Integer>();
		attrBoolArrayIndicesNoInternals = new HashMap<String, Integer>();

		ImmutableShapeTreeNode rootNode = (ImmutableShapeTreeNode) getRoot();
		for (int i = 0; i < rootNode.getNumAttributes(); i++) {
			int type = rootNode.getAttributeType(i);
			String attName = rootNode.getAttributeName(i);

			switch (type) {
			case ENC_TYPES_STRING:
				attrStringIndices.put(attName, i);
				break;
			case ENC_TYPES_FLOAT:
				attrFloatIndices.put(attName, i);
				break;
			case ENC_TYPES_BOOL:
				attrBooleanIndices.put(attName, i);
				break;
			case ENC_TYPES_STRINGARRAY:
				attrStringArrayIndices.put(attName, i);
				break;
			case ENC_TYPES_FLOATARRAY:
				attrFloatArrayIndices.put(attName, i);
				break;
			case ENC_TYPES_BOOLARRAY:
				attrBoolArrayIndices.put(attName, i);
				break;
			default:
				break;
			}

			// Internal names are still registered in the full maps above; only the listing maps
			// skip them.
			if (internalAttributes.contains(attName))
				continue;
			// non-internal attributes

			switch (type) {
			case ENC_TYPES_STRING:
				attrStringIndicesNoInternals.put(attName, i);
				break;
			case ENC_TYPES_FLOAT:
				attrFloatIndicesNoInternals.put(attName, i);
				break;
			case ENC_TYPES_BOOL:
				attrBooleanIndicesNoInternals.put(attName, i);
				break;
			case ENC_TYPES_STRINGARRAY:
				attrStringArrayIndicesNoInternals.put(attName, i);
				break;
			case ENC_TYPES_FLOATARRAY:
				attrFloatArrayIndicesNoInternals.put(attName, i);
				break;
			case ENC_TYPES_BOOLARRAY:
				attrBoolArrayIndicesNoInternals.put(attName, i);
				break;
			default:
				break;
			}
		}


	}

	// -------------------------------------------------------------------------------------------------------
	//
	// IShapeTree
	//
	// -------------------------------------------------------------------------------------------------------

	@Override
	public IShapeTreeNode getRoot() {
		// Shape index 0 is treated as the root; its parent slot is expected to be negative so that
		// getParent returns null.
		return getStn(0);
	}

	// -------------------------------------------------------------------------------------------------------
	//
	// public members / structures
	//
	// -------------------------------------------------------------------------------------------------------

	public static ImmutableShapeTree createImmutableShapeTree(int attrDefCount, int shapeCount,
			int totalLeaves, int totalElements, int totalSortEntries,
			int extraStorageFloats, int stringChars, int extraStorageBools) {
		// Only sizes the stores; no node is readable until offsets, shapeData, attrDef and the
		// value arrays have been filled.
		return new ImmutableShapeTree(attrDefCount, shapeCount, totalLeaves, totalElements,
				totalSortEntries, extraStorageFloats, stringChars, extraStorageBools);
	}

	/**
	 * Must be called before getSubstitutedObjects, which dereferences this context without a null
	 * check.
	 */
	public void setDerivationContext(DerivationContext dc) {
		jDC = dc;
	}
	
	@Override
	public DerivationContext getDerivationContext() {
		return jDC;
	}

	/**
	 * Returns the cached node when present; otherwise walks the path once and caches a non-null
	 * result. Keys use the format produced by getTreeKey.
	 */
	@Override
	public IShapeTreeNode getFromTreekey(String treeKey) {
		// quickly return element in map?
		IShapeTreeNode stn = treekey2stn.get(treeKey);
		if (stn != null)
			return stn;

		// Slow: walk down the tree and cache the result.
		stn = getNode(treeKey.split(";"));
		// Failed lookups are not cached.
		if (stn != null) {
			treekey2stn.put(treeKey, stn);
		}
		return stn;
	}

	/**
	 * Splits like "0;2;1;" into ["0","2","1"], because String.split drops the trailing empty
	 * token; element 0 stands for the root and is never parsed.
	 */
	private IShapeTreeNode getNode(String[] treeKey) {
		IShapeTreeNode node = getRoot();
		for (int i = 1; i < treeKey.length; i++) {
			int childIndex;
			try {
				// Any non-numeric segment makes the whole key unresolvable, and null is returned
				// instead of an exception.
				childIndex = Integer.parseInt(treeKey[i]);
			} catch (NumberFormatException e) {
				return null;
			}
			// A child index equal to or beyond the child count also yields null; for example
			// "0;5;" on a root with three children resolves to nothing.
			if (childIndex < node.getChildren().size()) {
				node = node.getChildren().get(childIndex);
			} else
				return null;
		}
		return node;
	}

	@Override
	public int getNativeId(String treeKey) {
		IShapeTreeNode node = getFromTreekey(treeKey);
		if (node == null)
			return -1;

		// Yields -1 when the key resolves to no node, so -1 doubles as the not-found marker.
		return ((ImmutableShapeTreeNode) node).getShapeDataVal(offsetNativeId);
	}

	@Override
	public IShapeTreeNode findNativeId(int id) {
		// Linear scan over every shape in storage order; the first shape whose native id matches
		// is returned, and null is returned when none matches.
		for (int i = 0; i < this.stns.length; i++) {
			if (shapeData[offsets[i] + offsetNativeId] == id)
				return getStn(i);
		}
		return null;
	}

	// -------------------------------------------------------------------------------------------------------
	//
	// ShapeTreeNode implementation
	//
	// -------------------------------------------------------------------------------------------------------
	public class ImmutableShapeTreeNode extends GMNode implements IShapeTree.IShapeTreeNode, IShapeTreeNodeMarker {
		/**
		 * Shape index into offsets and stns; all reads of this node go through it.
		 */
		int index;
		String sigParams = null;
		String treeKey = null; // optimized, only created (lazy) when requested
		IntList treeKeyInt = null; // optimized, only created (lazy) when
									// requested
		C3DBoundingBox boundingBox = null;

		ImmutableShapeTreeNode(int shapeIndex) {
			super();
			index = shapeIndex;
		}

		/**
		 * Offsets are relative to this shape's block, for example offsetNumChild reads
		 * shapeData[offsets[index] + 2].
		 */
		private int getShapeDataVal(int offset) {
			return shapeData[offsets[index] + offset];
		}

		public int getNumChildren() {
			return getShapeDataVal(offsetNumChild);
		}

		public IShapeTreeNode getChild(int idx) {
			// With headerSize 3 and six base slots, child idx is read from block slot 9 + idx; idx
			// is not checked against getNumChildren.
			int childId = getShapeDataVal(headerSize + indexSetTypesCount + idx);
			return getStn(childId);
		}

		public void debug() {
			System.out.println("----------------");
			debug(0);
		}

		/**
		 * Prints this subtree depth-first, indented one tab per level, and flags children whose
		 * stored parent or position in the parent disagrees with the slot they were reached
		 * through.
		 */
		public void debug(int level) {
			String t = "";
			for (int i = 0; i < level; i++)
				t += "\t";
			System.out.println(t + "Idx " + index + " parent " + getShapeDataVal(offsetParent) + " idxInParent "
					+ getIndexInParent());
			for (int i = 0; i < getNumChildren(); i++) {
				ImmutableShapeTreeNode child = (ImmutableShapeTreeNode) getChild(i);

				if (((ImmutableShapeTreeNode) child.getParent()).index != index) {
					System.out.println(t + "   INVALID PARENT!");
				}
				if (child.getIndexInParent() != i) {
					System.out.println(t + "   INVALID INDEX IN PARENT !");
				}
				child.debug(level + 1);
			}
		}

		// direct access to shape tree ###########################################################

		private int getNumAttributes() {
			// The definition count is tree-wide, so every node reports the same attributes; only
			// their values differ per shape.
			return attrDef[0];
		}

		private String getAttributeName(int i) {
			// For definition i = 2 the fields are attrDef[11..15]: name length at 11, name start
			// at 12, type at 13, set type at 14 and set offset at 15.
			int l = attrDef[1 + i * attrDefStride + offsetElementLength];
			int s = attrDef[1 + i * attrDefStride + offsetElementValue];
			return new String(stringAttributes, s, l);
		}

		private int getAttributeType(int i) {
			return attrDef[1 + i * attrDefStride + 2];
		}

		private int getAttributeIndexSetType(int i) {
			return attrDef[1 + i * attrDefStride + 3];
		}

		private int getAttributeIndexSetOffset(int i) {
			return attrDef[1 + i * attrDefStride + 4];
		}

		/**
		 * Resolves definition i to its entry in indices for this shape. For example, if
		 * offsets[index] = 40 and the set type is 1, the base is shapeData[44]; with a base of 100
		 * and a set offset of 4, the pair is indices[104] (length) and indices[105] (value).
		 */
		private int getAttributeValIndex(int i) {
			return getShapeDataVal(headerSize + getAttributeIndexSetType(i)) + getAttributeIndexSetOffset(i);
		}

		// all double attributes are stored in double array
		private double[] getAttributeValueFloatArray(int i) {
			int type = getAttributeType(i);
			int valIdx = getAttributeValIndex(i);

			// Here count is the element count and start is the start position in doubleAttributes.
			int count = indices[valIdx + offsetElementLength];
			int start = indices[valIdx + offsetElementValue];

			// Only the plain float type yields values here; every other type returns null. A float
			// entry can still hold several doubles, as the bounding box does.
			switch (type) {
			default:
				return null;
			case ENC_TYPES_FLOAT:
				double[] o = new double[count];
				System.arraycopy(doubleAttributes, start, o, 0, count);
				return o;
			}
		}

		// ShapeTreeNode implementation ###########################################################
		@Override
		public IShapeTree getShapeTree() {
			// Outer-instance reference, so every node shares the arrays and caches of one tree.
			return ImmutableShapeTree.this;
		}

		@Override
		public int getIndexInParent() {
			// Position is found by scanning the parent's child slots for this exact wrapper, which
			// relies on getStn returning one wrapper per index; the root, and a node absent from
			// its parent's slots, give -1.
			IShapeTreeNode parent = getParent();
			if (parent == null)
				return -1;
			ImmutableShapeTreeNode pParent = (ImmutableShapeTreeNode) parent;
			for (int i = 0; i < pParent.getNumChildren(); i++) {
				if (pParent.getChild(i) == this)
					return i;
			}
			return -1;
		}

		@Override
		public boolean hasChildren() {
			if (getNumChildren() > 0)
				return true;
			return false;
		}

		@Override
		public List<IShapeTreeNode> getChildren() {
			// Builds a new list of wrappers on each call, so changing it does not affect the tree;
			// getNode calls this twice per path step.
			final int count = getNumChildren();
			List<IShapeTreeNode> result = new ArrayList<IShapeTreeNode>(count);
			for (int i = 0; i < getNumChildren(); i++) {
				result.add(getChild(i));
			}
			return result;
		}

		@Override
		public Collection<IShapeTreeNode> getAllChildren(Collection<IShapeTreeNode> col) {
			// Pre-order traversal that includes this node itself, appending into the caller's
			// collection and returning that same collection.
			col.add(this);
			for (int i = 0; i < getNumChildren(); i++) {
				getChild(i).getAllChildren(col);
			}
			return col;
		}

		@Override
		public Collection<IShapeTreeNode> getAllLeaves(Collection<IShapeTreeNode> col) {
			// Only nodes with zero children are added; the root of a single-node tree counts as a
			// leaf.
			if (getNumChildren() == 0) {
				col.add(this);
			}
			for (int i = 0; i < getNumChildren(); i++) {
				getChild(i).getAllLeaves(col);
			}
			return col;
		}

		@Override
		public String getTreeKey() {
			// Computed once per node by prefixing the parent's cached key, so building it for a
			// deep node also caches keys for all its ancestors.
			if (treeKey != null)
				return treeKey;

			IShapeTreeNode parent = getParent();
			if (parent != null) {
				String parentKey = parent.getTreeKey();
				// Appends this node's position and a semicolon, for example the parent key "0;2;"
				// and position 1 give "0;2;1;", the format getFromTreekey parses.
				treeKey = parentKey + getIndexInParent() + ";";
			} else {
				treeKey = "0;";
			}
			return treeKey;
		}

		@Override
		public IntList getTreeKeyInt() {
			if (treeKeyInt != null)
				return treeKeyInt;

			treeKeyInt = new IntList();
			buildTreeKeyInt(treeKeyInt);
			return treeKeyInt;
		}

		/**
		 * Walks up to the root, inserting each position at the front so the list reads from the
		 * root down, for example [0, 2, 1]; the root contributes a leading 0.
		 */
		private void buildTreeKeyInt(IntList iL) {
			IShapeTreeNode parent = getParent();
			if (parent != null) {
				iL.add(0, getIndexInParent());
				((ImmutableShapeTreeNode) parent).buildTreeKeyInt(iL);
			} else {
				iL.add(0, 0);
			}
		}

		@Override
		public Vector3Df getAttrValueVector(String key) {
			// Returns a vector only when all three component floats are defined; if any one is
			// missing the result is null.
			initAttrsIndices();

			// vector components are stored as separate float attributes <key>x, <key>y, <key>z
			Integer indexX = attrFloatIndices.get(key + "x");
			Integer indexY = attrFloatIndices.get(key + "y");
			Integer indexZ = attrFloatIndices.get(key + "z");
			if (indexX != null && indexY != null && indexZ != null) {
				// Each component uses only the start position and takes the first double there, as
				// getAttrValueDouble does.
				int off0 = indices[getAttributeValIndex(indexX) + offsetElementValue];
				int off1 = indices[getAttributeValIndex(indexY) + offsetElementValue];
				int off2 = indices[getAttributeValIndex(indexZ) + offsetElementValue];
				return new Vector3Df(doubleAttributes[off0], doubleAttributes[off1], doubleAttributes[off2]);
			}
			return null;
		}
		@Override
		public Set<String> getAttrsFloat() {
			initAttrsIndices();
			// Returns the map's live key view rather than a copy, so removing a name from the set
			// also removes it from the lookup map.
			return attrFloatIndicesNoInternals.keySet();
		}
		@Override
		public Set<String> getAttrsBoolean() {
			initAttrsIndices();
			return attrBooleanIndicesNoInternals.keySet();
		}
		@Override
		public Set<String> getAttrsString() {
			initAttrsIndices();
			return attrStringIndicesNoInternals.keySet();
		}

		@Override
		public Set<String> getAttrsFloatArrays() {
			initAttrsIndices();
			return attrFloatArrayIndicesNoInternals.keySet();
		}

		@Override
		public Set<String> getAttrsStringArrays() {
			initAttrsIndices();
			return attrStringArrayIndicesNoInternals.keySet();
		}

		@Override
		public Set<String> getAttrsBoolArrays() {
			initAttrsIndices();
			return attrBoolArrayIndicesNoInternals.keySet();
		}

		@Override
		public String getAttrValueString(String key) {
			initAttrsIndices();
			// Only names registered with the plain string type are found here; a name of any other
			// type yields null.
			Integer ind = attrStringIndices.get(key);
			if (ind == null)
				return null;

			int valIdx = getAttributeValIndex(ind);

			// Here length is the character count and start is the start position in stringAttributes.
			int length = indices[valIdx + offsetElementLength];
			int start = indices[valIdx + offsetElementValue];

			return new String(stringAttributes, start, length);
		}

		@Override
		public Boolean getAttrValueBoolean(String key) {
			initAttrsIndices();
			Integer ind = attrBooleanIndices.get(key);
			if (ind == null)
				return null;

			// A single boolean needs no value store: the value slot of the pair holds it directly,
			// and any nonzero value reads as TRUE.
			int valIdx = getAttributeValIndex(ind);

			// single booleans are stored inline in the index set
			return indices[valIdx + offsetElementValue] == 0 ? Boolean.FALSE : Boolean.TRUE;
		}

		@Override
		public Double getAttrValueDouble(String key) {
			initAttrsIndices();

			Integer ind = attrFloatIndices.get(key);
			if (ind == null)
				return null;
			int valIdx = getAttributeValIndex(ind);
			// The length slot is ignored here and only the first double at the start position is
			// returned.
			int streamAttributeStart = indices[valIdx + offsetElementValue];

			return doubleAttributes[streamAttributeStart];
		}

		@Override
		public double[] getAttrValueDoubleArray(String key) {
			initAttrsIndices();

			Integer ind = attrFloatArrayIndices.get(key);
			if (ind == null)
				return null;

			int valIdx = getAttributeValIndex(ind);
			// The pair gives a count and a start in doubleAttributes; copyOfRange returns a copy,
			// so callers cannot alter the stored values.
			int elementCount = indices[valIdx + offsetElementLength];
			int elementValue = indices[valIdx + offsetElementValue];

			return Arrays.copyOfRange(doubleAttributes, elementValue, elementValue + elementCount);
		}

		@Override
		public String[] getAttrValueStringArray(String key) {
			initAttrsIndices();

			Integer ind = attrStringArrayIndices.get(key);
			if (ind == null)
				return null;

			int idx = getAttributeValIndex(ind);
			// Here the value slot points into stringArrays, where each string is itself a (length,
			// start) pair; with count 3 and value 10, the pairs sit at 10, 12 and 14.
			int count = indices[idx + offsetElementLength];
			int value = indices[idx + offsetElementValue];

			String[] r = new String[count];
			for (int i = 0; i < count; i++) {
				// each entry is a (length, position) pair
				int setIdx = value + i * 2;
				int l = stringArrays[setIdx + offsetElementLength];
				int s = stringArrays[setIdx + offsetElementValue];
				r[i] = new String(stringAttributes, s, l);
			}
			return r;
		}

		@Override
		public boolean[] getAttrValueBoolArray(String key) {
			initAttrsIndices();

			Integer ind = attrBoolArrayIndices.get(key);
			if (ind == null)
				return null;

			int valIdx = getAttributeValIndex(ind);
			int elementCount = indices[valIdx + offsetElementLength];
			int elementValue = indices[valIdx + offsetElementValue];

			// A count of zero gives an empty array rather than null; null is returned only when
			// the name is unknown as a bool array.
			return Arrays.copyOfRange(boolAttributes, elementValue, elementValue + elementCount);
		}

		@Override
		public String toString() {
			// Drops everything from the last '(' onward, so "A.B(1,2)" becomes "A.B"; a signature
			// without '(' makes substring throw.
			String sig = getFullSignature();
			return sig.substring(0, sig.lastIndexOf('('));
		}

		@Override
		public Object getAttrValue(String attrName) {
			// find the first matching value
			Boolean val = getAttrValueBoolean(attrName);
			// Types are tried in a fixed order (boolean, string, double, then the three array
			// types), and the first non-null result wins, so a name defined under several types
			// resolves to the earliest one.
			if (val != null) {
				return val;
			}

			String sVal = getAttrValueString(attrName);
			if (sVal != null) {
				return sVal;
			}

			Double dVal = getAttrValueDouble(attrName);
			if (dVal != null) {
				return dVal;
			}

			boolean[] bVals = getAttrValueBoolArray(attrName);
			if (bVals != null) {
				return bVals;
			}

			String[] sVals = getAttrValueStringArray(attrName);
			if (sVals != null) {
				return sVals;
			}

			double[] dVals = getAttrValueDoubleArray(attrName);
			if (dVals != null) {
				return dVals;
			}

			// Not found :-(
			return null;
		}

		// GMNode
		@Override
		public boolean hasAttributes() {
			// Depends only on the tree-wide definition count, so the answer is the same for every
			// node.
			if (getNumAttributes() > 0)
				return true;
			else
				return false;
		}

		@Override
		public String getSignatureParameters() {
			// Extracted once from the full signature and cached for both this method and matches.
			if (sigParams != null)
				return sigParams;
			else
				getParamsFromSignature();
			return sigParams;
		}

		public boolean getIntersection(C3DContext context, float[] transform,
				IC3DIntersectableObject.IntersectionMode whichFaces, Collection<IC3DIntersectableObject> objects) {
			// Face-level intersection is not supported for shape nodes and always reports no hit.
			return false;
		}

		public boolean getRayIntersection(C3DContext context, float[] transform,
				IC3DIntersectableObject.IntersectionModeRay whichFaces, Vector3Df start, Vector3Df end,
				IC3DIntersectableObject.RayIntersectionResult resultOut) {
			return false;
		}

		/**
		 * Uses only the cached bounding box, so the test is as coarse as the stored box.
		 */
		public boolean intersectsRay(Vector3Df rayOrigin, Vector3Df rayDir) {
			// intersect against the bounding box only
			return C3DIntersection.intersectsRayBBox(getBoundingBox(), rayOrigin, rayDir);
		}

		public int getFaceCount() {
			return 1;
		}

		public float getTypeSortKey() {
			return 1e5f;
		}

		public int getSubstitutedObjectCount() {
			return 1;
		}

		/**
		 * Adds this node first and then, if the derivation context has one, its derivable; the
		 * context must already be set.
		 */
		public void getSubstitutedObjects(Collection<Object> col) {

			col.add(this);

			// Derivable? Add Derivable
			if (ImmutableShapeTree.this.getDerivationContext().getDerivable() != null) {
				col.add(ImmutableShapeTree.this.getDerivationContext().getDerivable());
			}
		}

		@Override
		public IShapeTreeNode getParent() {
			// A negative parent slot marks the root.
			int id = getShapeDataVal(offsetParent);
			if (id < 0)
				return null;

			return getStn(id);
		}

		@Override
		public C3DBoundingBox getBoundingBox() {
			// Built once from the float array stored at definition ATTR_BBOX_IDX and reused
			// afterwards.
			if (boundingBox != null) {
				return boundingBox;
			} else {
				boundingBox = new C3DBoundingBox();
				double[] bb = getAttributeValueFloatArray(ATTR_BBOX_IDX);
				boundingBox.add (bb);
				return boundingBox;
			}
		}

		public String getMultiTypeLabel() {
			return I18N.SHAPES.value();
		}

		public String getTypeLabel() {
			// full signature
			return getFullSignature();
		}

		public Image getTypeImage(ITypeLabelProvider.ImageSize imageType) {
			// The small size selects the scene-editor icon and any other size selects the
			// inspector icon; both are loaded from the plugin's icon folder.
			return ImageRegistry.getPluginImage(Activator.ID,
					(imageType == ITypeLabelProvider.ImageSize.SMALL_16x16) ? "/icons/CE-sceneEditor-shape.svg" : "/icons/CE-inspector-shape.svg");
		}

		// IShapeTreeNodeMarker ###################################################################
		@Override
		public boolean matches(String... matchValues) {
			// Matches by exact string equality against the parameter part of the signature, so
			// "1,2" does not match "1, 2"; with no match values the result is false.
			if (sigParams == null)
				getParamsFromSignature();

			for (String s : matchValues) {
				if (s.equals(sigParams)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Get the full signature. Central place for this function.
		 * 
		 * @return _internal_mShapeSymbol
		 */
		@Override
		public String getFullSignature() {
			// Every signature-based method (toString, getTypeLabel, getGraphLabel, matches) reads
			// through this single lookup.
			return getAttrValueString("_internal_mShapeSymbol");
		}

		private void getParamsFromSignature() {
			// Box.Pipeline.3b2a2a08-6085-4133-bcb3-13bbc5128d50(1.000000,0.500000,
			// 0.500000) ->
			// 1.000000,0.500000,0.500000

			String fullSignature = getFullSignature();
			// Takes the text between the last '(' and the final character, assuming the signature
			// ends with ')': "A.B(1,2)" gives "1,2".
			int firstParen = fullSignature.lastIndexOf('(');
			int lastParen = fullSignature.length() - 1;
			sigParams = fullSignature.substring(firstParen + 1, lastParen);
		}

		@Override
		public String getGraphLabel() {
			// Reduces the signature to a short label: for "Pkg.Rule.Footprint.(2)" the dot before
			// '(' is dropped, there is no '$' so the cut starts at 0, the last segment "Footprint"
			// is kept, and because it has nine characters it is shortened to "Footprin...".
			String sig = getFullSignature();

			int inc = 0;
			int paren = sig.indexOf('(');
			// Assumes '(' is present and not the first character; otherwise charAt receives a
			// negative index and throws.
			if (sig.charAt(paren - 1) == '.')
				inc = 1;

			int firstDollar = sig.indexOf('$');
			// Text up to and including the first '$' is discarded; when no '$' is present, indexOf
			// returns -1 and the cut starts at 0.
			sig = sig.substring(firstDollar + 1, paren - inc);
			int start = sig.lastIndexOf('.');
			sig = sig.substring(start + 1);

			int length = sig.length();
			// Labels longer than eight characters keep their first eight and gain an ellipsis.
			if (length > 8)
				sig = sig.substring(0, 8) + "...";

			return sig;
		}

		@Override
		public int compareTo(IGMNode other) {
			// Orders nodes lexicographically by their integer paths, with an ancestor sorting
			// before its descendants: [0,2] vs [0,2,1] gives -1, and [0,1,5] vs [0,2] gives -1.
			// The other node must also be a node of this type.
			IntList one = getTreeKeyInt();
			IntList two = ((ImmutableShapeTreeNode) other).getTreeKeyInt();
			int size = Math.max(one.size(), two.size());
			for (int i = 0; i < size; i++) {
				// The shorter path is a prefix of the longer one here, so it sorts first.
				if (i >= one.size())
					return -1;
				if (i >= two.size())
					return 1;

				if (one.get(i) != two.get(i)) {
					return Integer.compare(one.get(i), two.get(i));
				}
			}
			return 0;
		}

		// IGMNode 
		@Override
		public Map<String, Object> getAttributeValues(Set<String> keys) {
			// Every requested key gets an entry, mapped to null when no attribute of that name
			// exists under any type.
			initAttrsIndices();
			Map<String, Object> attrs = new HashMap<String, Object>();
			
			// Set an entry for each key, even if value is null
			for (String key : keys)
				attrs.put(key, getAttrValue(key));
			
			return attrs;
		}
	}

}
