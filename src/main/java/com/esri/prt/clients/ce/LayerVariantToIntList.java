package com.esri.prt.clients.ce;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.corebounce.collections.IntList;

/**
 * A map from layer variant (float[]) to an IntList of indices. All indices added
 * with an equal layer variant end up in the same list. The map is filled in BUILD
 * mode and read by position once it has been made immutable.
 */
public final class LayerVariantToIntList {
	
	private int listCapacity = 1024;
	private Mode mode = Mode.BUILD;
	private enum Mode { BUILD, IMMUTABLE }
	/**
	 * The comparator compares contents, so separate float[] instances with equal elements share
	 * one entry. Positions used by the immutable API follow this sorted order.
	 */
	private SortedMap<float[], IntList> layerVariantsToDCMap = new TreeMap<float[], IntList>(new ArrayComparator());
	private float[][] layerVariants = null;
	private IntList[] intLists = null;

	/**
	 * clear the map and set mode to BUILD
	 */
	public void clear(int listCapacity) {
		// The new capacity applies only to lists created after this call.
		this.listCapacity = listCapacity;
		layerVariantsToDCMap.clear();
		layerVariants = null;
		intLists = null;
		mode = Mode.BUILD;
	}

	public void add(float[] layerVariant, int shapeIndex) {
		assert(mode == Mode.BUILD);
		// Lookup goes through ArrayComparator, so a fresh array with the same floats finds the
		// existing list.
		IntList indices = layerVariantsToDCMap.get(layerVariant);
		if(indices == null) {
			indices = new IntList(listCapacity);
			layerVariantsToDCMap.put(layerVariant, indices);
		}
		indices.add(shapeIndex);
	}
	
	public void setImmutable() {
		assert(mode == Mode.BUILD);
		mode = Mode.IMMUTABLE;
	}

	public boolean isEmptyAndBuilding() {
		if(mode != Mode.BUILD)
			return false;
		return layerVariantsToDCMap.isEmpty();
	}
	
	//-- immutable API ----------------------------------------------------- 
	
	public int getIndex(float[] layerVariant) {
		assert(mode == Mode.IMMUTABLE);
		int i = 0;
		// linear search; returns the size if the variant is not found
		for(Map.Entry<float[], IntList> e : layerVariantsToDCMap.entrySet()) {
			if(layerVariantsToDCMap.comparator().compare(e.getKey(), layerVariant) == 0)
				break;
			i++;
		}
		return i;
	}
	
	public int getSize() {
		return layerVariantsToDCMap.size();
	}
	
	public float[] getLayerVariantAt(int i) {
		assert(mode == Mode.IMMUTABLE);
		if(layerVariants == null)
			layerVariants = layerVariantsToDCMap.keySet().toArray(new float[layerVariantsToDCMap.size()][0]);
		return layerVariants[i];
	}

	public IntList getIntListAt(int i) {
		assert(mode == Mode.IMMUTABLE);
		if(intLists == null)
			intLists = layerVariantsToDCMap.values().toArray(new IntList[layerVariantsToDCMap.size()]);
		return intLists[i];
	}

	//---------------------------------------------------------------------------
	// array of primitives comparator
	//---------------------------------------------------------------------------
	
	private class ArrayComparator implements Comparator<float[]> {

		@Override
		public int compare(float[] f1, float[] f2) {
			// compare element-wise, the shorter array is padded with zeros
			int n = Math.max(f1.length, f2.length);
			int c = 0;
			for(int i = 0; i < n; i++) {
				// With zero padding {1, 2} and {1, 2, 0} compare equal and share one list.
				// Float.compare puts -0.0 before 0.0 and treats NaN as equal to itself.
				int d = Float.compare((i < f1.length) ? f1[i] : 0, (i < f2.length) ? f2[i] : 0);
				if(d != 0) {
					c = d;
					break;
				}
			}
			return c;
		}
		
	}
	
}
