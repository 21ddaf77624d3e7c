/*
 * Holds one encoder option whose value is kept per layer variant in a String, double, int or
 * boolean array, set up from an annotation that gives its label, visibility, range and default.
 * The constructor picks the array type from valueType and fills every slot with the layer default.
 * The getValue and setValue overloads read or write one slot by variant index. A BitSet marks
 * overridden variants: toEncoderOptions writes the array under the key and puts an override value
 * into a copy for the marked variants, while fromEncoderOptions replaces the whole array with what
 * the options hold for the key.
 */
package com.esri.prt.clients.ce;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ITypedNode;

import java.util.Arrays;
import java.util.BitSet;

import org.corebounce.caf.Flags;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;

public class LayerEncoderOption extends AbstractEncoderOption {
	
	private String key;
	
	private Object value;
	
	private Class<?> valueType;
	
	/**
	 * Set bits are variant indices marked as overridden; indices are not checked against the
	 * variant count.
	 */
	private BitSet overrides = new BitSet();
	
	private boolean visibleInUI = true;
	
	private final Flags flags;
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public LayerEncoderOption(String key, Class<?> valueType, EncoderOptionAnnotation eo, int variantCount) {
		// The superclass receives the annotation's order, formatted through FIELD_ORDER_FORMATTER.
		super(FIELD_ORDER_FORMATTER.format(Annotation.getOrder(eo)));
		this.key = key;
		this.valueType = valueType;
		flags = new Flags();
		label = PRTAnnotations.getLabel(eo);
		visibleInUI = !Annotation.has(eo, Annotation.Enum.HIDDEN.label);
		// Int options are looked up with the double backend type, so range and default queries
		// treat them as floats.
		CGABackendInfo.Type type = CGABackendInfo.Type.valueOf((valueType == ClassUtilities.CLS_int) ? ClassUtilities.CLS_double : valueType);
		enumRange = Annotation.getEnumRange(eo, type);
		Annotation.FloatRange floatRange = Annotation.getFloatRange(eo, type);
		// Only one constraint reaches the flags, and a float range takes precedence; enumRange
		// stays assigned either way, so toString can still list it.
		if (floatRange != null) {
			flags.set(Flags.Flag.FIXED_MINIMUM, Double.valueOf(floatRange.min));
			flags.set(Flags.Flag.FIXED_MAXIMUM, Double.valueOf(floatRange.max));
		} else if (enumRange != null) {
			flags.set(Flags.Flag.FIXED_LIST, ArrayUtilities.toStringArray(enumRange.values));
		}
		// Each array has one slot per layer variant; if valueType is none of the four handled
		// types, value stays null.
		if (valueType == ClassUtilities.CLS_String) { // enum
			value = new String[variantCount];
			String def = (String) PRTAnnotations.getLayerDefault(eo, ITypedNode.CGAType.STR);
			// Without a default, slots keep Java's array defaults: null, 0.0, 0 or false.
			if (def != null)
				Arrays.fill((String[])value, def);
		} else if (valueType == ClassUtilities.CLS_double) {
			value = new double[variantCount];
			Double def = (Double) PRTAnnotations.getLayerDefault(eo, ITypedNode.CGAType.FLOAT);
			if (def != null)
				Arrays.fill((double[])value, def.doubleValue());
		} else if (valueType == ClassUtilities.CLS_int) {
			value = new int[variantCount];
			// The int default arrives as a Double and is truncated with intValue, so a default of
			// 2.9 fills every slot with 2.
			Double def = (Double) PRTAnnotations.getLayerDefault(eo, ITypedNode.CGAType.FLOAT);
			if (def != null)
				Arrays.fill((int[])value, def.intValue());
		} else if (valueType == ClassUtilities.CLS_boolean) {
			value = new boolean[variantCount];
			Boolean def = (Boolean) PRTAnnotations.getLayerDefault(eo, ITypedNode.CGAType.BOOL);
			if (def != null)
				Arrays.fill((boolean[])value, def.booleanValue());
		}
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public boolean isVisibleInUI() {
		return visibleInUI;
	}
	
	/**
	 * BitSet.get returns false for indices past the highest set bit, so unmarked variants need no
	 * setup.
	 */
	public boolean hasOverride(int layerVariant) {
		return overrides.get(layerVariant);
	}

	public void setOverride(int layerVariant) {
		overrides.set(layerVariant);
	}
	
	public void removeOverride(int layerVariant) {
		overrides.clear(layerVariant);
	}

	public void fromEncoderOptions(EncoderOptions ops) {
		// The stored array is replaced as a whole, with no check against valueType; the casts in
		// getValue(int) assume the stored object has the matching array type.
		value = ops.get(getKey());
	}
	
	/**
	 * Copy the values of this option to eOps. If overrideValue is non-null, it replaces
	 * the value of every overridden layer variant in a copy of the values;
	 * the values of this option are not modified.
	 * @param eOps
	 * @param overrideValue
	 */
	public void toEncoderOptions(EncoderOptions eOps, Object overrideValue) {
		Object values = value;
		// The values are copied only when an override actually applies, so the option's own array
		// is never changed here; otherwise the option's array itself is passed to put.
		if (overrideValue != null && !overrides.isEmpty()) {
			values = ArrayUtilities.copyOf(value);
			// overrides.length() is the highest set bit plus one; with bits {1,3} the loop runs to
			// 3 and replaces variants 1 and 3.
			for (int variant = 0; variant < overrides.length(); ++variant) {
				if (overrides.get(variant))
					setValue(values, variant, overrideValue);
			}
		}
		eOps.put(getKey(), values);
	}

	/**
	 * String slots hold what tryGetEnumKey produced when they were written, and reading passes
	 * them through tryGetEnumValue.
	 */
	public Object getValue(int layerVariant) {
		if (valueType == ClassUtilities.CLS_String)
			return tryGetEnumValue(((String[])value)[layerVariant]);
		else if (valueType == ClassUtilities.CLS_double)
			return ((double[])value)[layerVariant];
		else if (valueType == ClassUtilities.CLS_boolean)
			return ((boolean[])value)[layerVariant];
		else if (valueType == ClassUtilities.CLS_int)
			return ((int[])value)[layerVariant];
		// Reached only when valueType is none of the four handled types.
		return null;
	}
	
	/**
	 * The primitive overloads box the value and go through the Object path, which unboxes by the
	 * array's runtime class; a value of the wrong box type there throws ClassCastException.
	 */
	public void setValue(int layerVariant, boolean v) {
		setValue(layerVariant, Boolean.valueOf(v));
	}
	
	public void setValue(int layerVariant, int v) {
		setValue(layerVariant, Integer.valueOf(v));
	}
	
	public void setValue(int layerVariant, double v) {
		setValue(layerVariant, Double.valueOf(v));
	}
	
	public void setValue(int layerVariant, Object v) {
		setValue(value, layerVariant, v);
	}

	private void setValue(Object valArr, int layerVariant, Object v) {
		// Dispatch is on the runtime class of the given array rather than on valueType, so this
		// also serves the copy made in toEncoderOptions; an array of any other class is left
		// unchanged.
		if (valArr.getClass() == ClassUtilities.CLS_StringA)
			((String[])valArr)[layerVariant] = tryGetEnumKey((String)v);
		else if (valArr.getClass() == ClassUtilities.CLS_doubleA)
			((double[])valArr)[layerVariant] = (Double)v;
		else if (valArr.getClass() == ClassUtilities.CLS_booleanA)
			((boolean[])valArr)[layerVariant] = (Boolean)v;
		else if (valArr.getClass() == ClassUtilities.CLS_intA)
			((int[])valArr)[layerVariant] = (Integer)v;
	}

	public Class<?> getValueType() {
		return valueType;
	}

	public String getLabel() {
		return label;
	}

	public Flags getFlags() {
		return flags;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LayerOption: ");
		sb.append(TextUtilities.toString(key) + " = " + TextUtilities.toString(value));
		sb.append(", label = " + TextUtilities.toString(label));
		// Enum items and values are printed only when the annotation defined an enum range.
		if (enumRange != null) {
			sb.append(", rangeItems = " + TextUtilities.toString(enumRange.items));
			sb.append(", rangeValues = " + TextUtilities.toString(enumRange.values));
		}
		return sb.toString();
	}

}
