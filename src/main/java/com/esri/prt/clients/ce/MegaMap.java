/*
 * Records a sequence of string-keyed maps in flat per-type lists instead of map objects. Entries
 * are appended with add while size indexes the current map, and close or add(Map, numMaps) moves
 * size on, so the count arrays hold each map's entry count per type. Keys and string values become
 * indices from the shared MegaString. toMaps walks the counts with running offsets and rebuilds
 * HashMaps through CEClient.unpack. The count arrays have a fixed length, so callers check
 * hasSpace before filling more maps.
 */
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.BooleanList;
import org.corebounce.collections.DoubleList;
import org.corebounce.collections.IntList;
import org.corebounce.util.TextUtilities;

/**
 * Stores a sequence of maps in flat lists, one set of lists per value type
 * (boolean, int, double, string). Keys and string values are stored as indices
 * into a shared MegaString. The maps are only unpacked into Java objects on demand.
 */
public final class MegaMap {

	private final MegaString strings;
	
	private int size;
	
	/**
	 * When true, each string value gets a fresh index from create even if equal text exists;
	 * otherwise equal strings share one index through getOrCreate.
	 */
	private final boolean copyStringValues;

	// number of entries per map
	int[] bcount, icount, dcount, scount;
	
	// keys
	IntList bkeys, ikeys, dkeys, skeys;
	
	// values
	BooleanList bvals;
	IntList ivals;
	DoubleList dvals;
	IntList svals;

	// cumulative value offsets per entry; positive for array values, negative for single values
	IntList bStarts, iStarts, dStarts, sStarts;

	public MegaMap(MegaString strings, int maxSizeHint, boolean copyStringValues) {
		bkeys = new IntList();
		ikeys = new IntList();
		dkeys = new IntList();
		skeys = new IntList();
		
		bvals = new BooleanList();
		ivals = new IntList();
		dvals = new DoubleList();
		svals = new IntList();
		
		this.strings = strings;
		this.copyStringValues = copyStringValues;
	
		// The count arrays never grow, so an add made while size equals maxSizeHint throws
		// ArrayIndexOutOfBoundsException.
		bcount = new int[maxSizeHint];
		icount = new int[maxSizeHint];
		dcount = new int[maxSizeHint];
		scount = new int[maxSizeHint];
		
		bStarts = new IntList();
		iStarts = new IntList();
		dStarts = new IntList();
		sStarts = new IntList();
		
		// Each starts list begins with 0, so the values of entry k lie between the absolute values
		// of starts[k] and starts[k+1].
		bStarts.add(0);
		iStarts.add(0);
		dStarts.add(0);
		sStarts.add(0);
	}

	/**
	 * The sign of the previous offset is stripped before adding: from [0], a single boolean gives
	 * [0,-1], then a 3-element array gives [0,-1,4], so entry 1 covers values 1 to 4 and is marked
	 * as an array by its positive sign.
	 */
	private void addStart(IntList starts, int numElms, boolean isArray) {
		int start = starts.get(starts.size() - 1);
		if(start < 0)
			start = -start;
		start += numElms;
		starts.add(isArray ? start: -start);
	}

	public void add(String key, boolean v) {
		// Every entry counts toward the current map index, so all entries of map i precede those
		// of map i+1 in the key and value lists.
		bcount[size]++;
		bkeys.add(strings.getOrCreate(key));
		bvals.add(v);
		addStart(bStarts, 1, false);
	}

	public void add(String key, int v) {
		icount[size]++;
		ikeys.add(strings.getOrCreate(key));
		ivals.add(v);
		addStart(iStarts, 1, false);
	}

	public void add(String key, double v) {
		dcount[size]++;
		dkeys.add(strings.getOrCreate(key));
		dvals.add(v);
		addStart(dStarts, 1, false);
	}

	public void add(String key, String v) {
		scount[size]++;
		skeys.add(strings.getOrCreate(key));
		if(copyStringValues)
			svals.add(strings.create(v).intValue());
		else
			svals.add(strings.getOrCreate(v));
		addStart(sStarts, 1, false);
	}

	public void add(String key, boolean[] v) {
		bcount[size]++;
		bkeys.add(strings.getOrCreate(key));
		for(boolean item : v)
			bvals.add(item);
		addStart(bStarts, v.length, true);
	}

	public void add(String key, int[] v) {
		icount[size]++;
		ikeys.add(strings.getOrCreate(key));
		for(int item : v)
			ivals.add(item);
		addStart(iStarts, v.length, true);
	}

	public void add(String key, double[] v) {
		dcount[size]++;
		dkeys.add(strings.getOrCreate(key));
		for(double item : v)
			dvals.add(item);
		addStart(dStarts, v.length, true);
	}

	public void add(String key, String[] v) {
		scount[size]++;
		skeys.add(strings.getOrCreate(key));
		for(String item : v) {
			if(copyStringValues)
				svals.add(strings.create(item).intValue());
			else
				svals.add(strings.getOrCreate(item));
		}
		addStart(sStarts, v.length, true);
	}

	/**
	 * Null values are skipped silently; other boxed types, such as Float or Long, throw.
	 */
	public void add(String key, Object value) {
		if(value instanceof Boolean)
			add(key, ((Boolean)value).booleanValue());
		else if(value instanceof Integer)
			add(key, ((Integer)value).intValue());
		else if(value instanceof Double)
			add(key, ((Double)value).doubleValue());
		else if(value instanceof String)
			add(key, (String)value);
		else if(value instanceof boolean[])
			add(key, (boolean[])value);
		else if(value instanceof int[])
			add(key, (int[])value);
		else if(value instanceof double[])
			add(key, (double[])value);
		else if(value instanceof String[])
			add(key, (String[])value);
		else if(value != null)
			throw new IllegalArgumentException("Unsupported value type " + value);
	}

	void add(Map<String, Object> map, int numMaps) {
		for(Map.Entry<String, Object> e : map.entrySet())
			add(e.getKey(), e.getValue());
		// Size advances by numMaps: with 0 the next entries still go into the same map, and with
		// more than 1 the skipped maps keep zero counts and unpack empty.
		size += numMaps;
	}
	
	public int size() {
		return size;
	}
	
	public void close() {
		size++;
	}

	public List<Map<String, Object>> toMaps() {
		// unpack
		List<Map<String, Object>> container = new ArrayList<>(size);
		
		// Every key and string value index stored above refers into this decoded table.
		final String[] keys = CEClient.unpack(strings.getChars(), strings.getStarts());

		// Running offsets into each type's key list; with bcount {2,1}, map 0 reads boolean keys 0
		// and 1 and map 1 reads key 2.
		int boff = 0, ioff = 0, doff = 0, soff = 0;
		for(int i = 0; i < size; i++) {
			Map<String, Object> maptarget = new HashMap<>();
			// The lists are converted to arrays again on every iteration; only the string lists
			// pass true as the last argument.
			CEClient.unpack(maptarget, keys, (int[])bkeys.toSimpleArray(), 	boff, bcount[i], bvals.toPackedByteArray(), 	(int[])bStarts.toSimpleArray(), false);
			boff += bcount[i];
			CEClient.unpack(maptarget, keys, (int[])ikeys.toSimpleArray(), 	ioff, icount[i], ivals.toSimpleArray(), 		(int[])iStarts.toSimpleArray(), false);
			ioff += icount[i];
			CEClient.unpack(maptarget, keys, (int[])dkeys.toSimpleArray(), 	doff, dcount[i], dvals.toSimpleArray(), 		(int[])dStarts.toSimpleArray(), false);
			doff += dcount[i];
			CEClient.unpack(maptarget, keys, (int[])skeys.toSimpleArray(), 	soff, scount[i], svals.toSimpleArray(), 		(int[])sStarts.toSimpleArray(), true);
			soff += scount[i];
			container.add(maptarget); // add this map to the list
		}
		return container;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int imap = 0;
		// Each call unpacks every map anew through toMaps.
		for(Map<String, Object> m : toMaps()) {
			sb.append("-----").append(imap++).append('\n');
			for(Map.Entry<String, Object> e : m.entrySet()) {
				sb.append(TextUtilities.getShortClassName(e.getValue())).append('\t').append(e.getKey()).append(" = ").append(TextUtilities.toString(e.getValue())).append('\n');
			}
		}
		return sb.toString();
	}

	public char[] getChars() {
		return strings.getChars();
	}

	public int[] getStarts() {
		return strings.getStarts();
	}
	
	public int getOrCreate(String s) {
		return strings.getOrCreate(s);
	}

	public boolean hasSpace(int reqMapCount) {
		// For a hint of 10 and size 8, requests for up to 2 more maps succeed.
		return (size + reqMapCount <= scount.length) ? true : false;
	}

}
