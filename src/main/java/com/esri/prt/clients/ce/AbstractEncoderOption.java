/*
 * Represents one option with a sort key, a display order, a label and an optional enum range, and
 * converts between enum values and their keys. An enum range holds two parallel arrays, values and
 * items, that are matched by index. Options compare by sort key alone, so a sorted collection of
 * options follows the lexicographic order of their keys.
 */
package com.esri.prt.clients.ce;

import com.esri.lang.cga.ast.Annotation;

import java.text.DecimalFormat;

import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;

public abstract class AbstractEncoderOption implements Comparable<AbstractEncoderOption> {

	static final DecimalFormat FIELD_ORDER_FORMATTER = TextUtilities.decimalFormat("00000.0000");

	public static final Log LOG= org.corebounce.ui.Activator.getDefault().log;

	private final String					sortKey;

	protected double				order;
	protected Annotation.EnumRange	enumRange;
	protected String label;

	protected AbstractEncoderOption(String sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public int compareTo(AbstractEncoderOption o) {
		// Plain String comparison, so "b10" sorts before "b9"; order and label play no part.
		return this.sortKey.compareTo(o.getSortKey());
	}

	public final String getSortKey() {
		return this.sortKey;
	}

	public final double getOrder() {
		return order;
	}

	public boolean hasEnumRange() {
		if(enumRange != null)
			return true;
		else
			return false;
	}

	public Object[] getEnumRangeValues() {
		if(enumRange == null)
			return null;
		
		return enumRange.values;
	}

	/**
	 * Compares value against each entry's toString() and returns the item at the same index; with
	 * values whose toString is "1.0" and "2.0" and items "low" and "high", "2.0" gives "high".
	 * Returns null when nothing matches or no range is set.
	 */
	public String getEnumKey(String value) {
		if(enumRange != null) {
			for(int i=0; i<enumRange.values.length; i++) {
				if(value.equals(enumRange.values[i].toString())) {
					return enumRange.items[i];
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Falls back to the input itself, so an unmatched "3.0" comes back as "3.0".
	 */
	public String tryGetEnumKey(String value) {
		String key = getEnumKey(value);
		return (key != null) ? key : value;
	}

	/**
	 * Inverse lookup: "high" gives "2.0" for the range above, and an unknown key is returned
	 * unchanged.
	 */
	public String tryGetEnumValue(String key) {
		if(enumRange != null) {
			for(int i=0; i<enumRange.items.length; i++) {
				if(key.equals(enumRange.items[i])) {
					return enumRange.values[i].toString();
				}
			}
			return key;
		}
		return key;
	}

}
