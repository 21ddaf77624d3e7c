/*
 * Turns one default option value and its optional annotations into display metadata: min and max
 * or a fixed list, file or directory widgets, tooltip, point flags, order, group and label. The
 * value's runtime class picks the CGA type used to read the ranges. Without annotations, order and
 * group order are Double.MAX_VALUE and the label is the key. compareTo sorts by order first, then
 * by key.
 */
package com.esri.prt.clients.ce;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;

import org.corebounce.caf.Flags;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;

/**
 * An encoder option.
 */
public class EncoderOption extends AbstractEncoderOption {

	private static final boolean DBG = false;
	private final Flags flags = new Flags();
	private final String key;
	private final double groupOrder;
	private final String[] groupPath;
	private final boolean hidden;
	
	/**
	 * Creates a new encoder option.
	 * 
	 * @param key the key
	 * @param v the value
	 * @param a the annotation
	 */
	public EncoderOption(String key, Object v, ISimpleAnnotated a) {
		super(key);
		String lbl = key;
		if (a!=null) {
			{ 
				// v must be non-null because its class selects the type, and the ranges are read
				// in that type.
				final CGABackendInfo.Type type = CGABackendInfo.Type.valueOf(v.getClass());
				this.enumRange = Annotation.getEnumRange(a, type);
				Annotation.FloatRange floatRange = Annotation.getFloatRange(a, type);
				// A float range takes precedence over an enum list for flags, but enumRange is
				// still kept for getEnumRange.
				if (floatRange!=null) {
					flags.set(Flags.Flag.FIXED_MINIMUM, (Double)floatRange.min);
					flags.set(Flags.Flag.FIXED_MAXIMUM, (Double)floatRange.max);
				} else if (enumRange!=null) {
					flags.set(Flags.Flag.FIXED_LIST, ArrayUtilities.toStringArray(this.enumRange.values));
				}
				String tos[] = Annotation.getTypeOfStringAnnotation(a, type);
				if (tos!=null) {
					if (tos[0].equals(Annotation.Enum.FILE.label)) {
						// File strings pass along any enum values with the WS_FILE flag, or null
						// when there are none.
						flags.set(Flags.Flag.WS_FILE, enumRange != null ? enumRange.values : null);
					} else if (tos[0].equals(Annotation.Enum.DIRECTORY.label)) {
						flags.set(Flags.Flag.WS_DIRECTORY);
					}
				}
			}
			String tooltip = Annotation.getDescription(a);
			if (tooltip!=null) {
				flags.set(Flags.Flag.TOOLTIP, tooltip);
			}
			if (Annotation.has(a, "@Point2D")) {
				flags.set(Flags.Flag.POINT2D);
			}
			if (Annotation.has(a, "@Point3D")) {
				flags.set(Flags.Flag.POINT3D);
			}

			order = Annotation.getOrder(a);
			groupOrder = Annotation.getGroupOrder(a);
			groupPath = Annotation.getGroupPath(a);
			String pLbl = PRTAnnotations.getLabel(a);
			// A non-empty annotation label replaces the key; an empty one keeps the key.
			if (!pLbl.isEmpty())
				lbl = pLbl;
			hidden = Annotation.has(a, Annotation.Enum.HIDDEN.label);
		} else {
			// Unannotated options sort after any with a smaller order, have no group path and are
			// never hidden.
			order = Double.MAX_VALUE;
			groupOrder = Double.MAX_VALUE;
			groupPath = ClassUtilities.EMPTY_StringA;
			enumRange = null;
			hidden = false;
		}
		this.label = lbl;
		this.key = key;
	}
	
	@Override
	public int compareTo(AbstractEncoderOption other) {
        // Orders 1.0 and 2.0 give -1 whatever the keys; equal orders fall back to comparing the
        // key with the other option's sort key.
        return order>other.getOrder() ? 1 : (order<other.getOrder() ? -1 : key.compareTo(other.getSortKey()));
	}
	
	@Override
	public String toString() {
		return key;
	}

	public String getOrderString() {
        // The formatted order with every "." removed, so the result depends on
        // FIELD_ORDER_FORMATTER.
        return TextUtilities.remove(FIELD_ORDER_FORMATTER.format(order), ".");
	}
	public String getGroupOrderString() {
        return TextUtilities.remove(FIELD_ORDER_FORMATTER.format(groupOrder), ".");
	}
	public Flags getFlags() {
		return flags;
	}
	public Annotation.EnumRange getEnumRange() {
		return enumRange;
	}
	public String[] getGroupPath() {
		return groupPath;
	}
	public String getKey() {
		return key;
	}
	public String getLabel() {
		return label;
	}
	public boolean isHidden() {
		return hidden;
	}
}
