/*
 * Stores strings back to back in one growing char list and gives each a sequential index, with
 * starts holding cumulative end offsets so string i spans starts[i] to starts[i+1]. getOrCreate
 * interns its argument and reuses the index of an equal string, while create always appends a new
 * copy. The constructor registers an empty string first, at index 0.
 */
package com.esri.prt.clients.ce;

import java.util.Map;
import java.util.NoSuchElementException;

import org.corebounce.collections.CharList;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IntList;
import org.corebounce.util.MemoryTrackerObject;
import org.corebounce.util.TextUtilities;

public final class MegaString extends MemoryTrackerObject {

	/**
	 * The identity map matches only the same instance, so lookups work only with interned strings;
	 * contains and get do not intern their argument.
	 */
	private final Map<String, Integer> strings = new IdentityHashMap<String, Integer>();
	private final IntList starts = new IntList();
	private final CharList chars = new CharList();
	private int[] startsa;
	private int stringCount;
	private final String label;

	public MegaString(String label) {
		this.label = label;
		starts.add(0);
		getOrCreate("");
	}

	Integer create(String v) {
		Integer ret = stringCount++;
		chars.add(v);
		starts.add(starts.get(starts.size() - 1) + v.length());
		// The cached array is rebuilt lazily by getStarts after any append.
		startsa = null; // invalidate startsa
		return ret;
	}

	int getOrCreate(String s) {
		s = TextUtilities.intern(s);
		Integer ret = strings.get(s);
		if (ret == null) {
			ret = create(s);
			strings.put(s, ret);
		}
		return ret;
	}
	
	boolean contains(String s) {
		return strings.containsKey(s);
	}

	int get(String s) {
		Integer ret = strings.get(s);
		if (ret == null)
			throw new NoSuchElementException(s);
		return ret;
	}

	public int[] getStarts() {
		if(startsa == null)
			startsa = (int[]) starts.toSimpleArray();
		return startsa;
	}
	
	char[] getChars() {
		return (char[]) chars._getArray();
	}

	@Override
	public long getMemoryTrackerSize() {
		// An estimate: 4 bytes per int and per char, plus 38 bytes per map entry.
		return starts.size()*4 + chars.size()*4 + ((startsa == null) ? 0 : startsa.length*4) + strings.size()*38;
	}

	@Override
	public String getMemoryTrackerInfo() {
		return strings.size() + " strings";
	}

	public String toString() {
		return label;
	}

	public int size() {
		return strings.size();
	}

	public String getString(int i) {
		// With starts [0,0,3,5], string 2 spans chars 3 and 4.
		int start = starts.get(i);
		return TextUtilities.intern(new String((char[])chars._getArray(), start, starts.get(i + 1) - start));
	}

}
