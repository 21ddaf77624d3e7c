/* Stand-in for the host application's com.esri.lang.cga.ast.Annotation: one annotation of the rule
language (a name with typed, optionally keyed arguments), and the helpers that read the usual
annotations (@Range, @Enum, @Order, @Group, @Description, @File, @Directory, @Hidden) off an
annotated thing. */
package com.esri.lang.cga.ast;

import com.esri.cgac.AbstractRuleFileInfo.CGAAnnot;
import com.esri.lang.cga.CGABackendInfo;

import java.util.ArrayList;
import java.util.List;

public class Annotation {

	private static final String RANGE       = "@Range";
	private static final String ENUM        = "@Enum";
	private static final String ORDER       = "@Order";
	private static final String GROUP       = "@Group";
	private static final String DESCRIPTION = "@Description";

	/** Annotations without arguments that mark a value. */
	public enum Enum {
		FILE("@File"),
		DIRECTORY("@Directory"),
		HIDDEN("@Hidden");

		public final String label;

		Enum(final String label) {
			this.label = label;
		}
	}

	/** The bounds of a @Range. */
	public static class FloatRange {
		public final double min;
		public final double max;

		FloatRange(final double min, final double max) {
			this.min = min;
			this.max = max;
		}
	}

	/** The allowed values of an @Enum: their text and their typed values, index by index. */
	public static class EnumRange {
		public final String[] items;
		public final Object[] values;

		EnumRange(final String[] items, final Object[] values) {
			this.items = items;
			this.values = values;
		}
	}

	/** One argument of an annotation; eval* throw when the argument has another type. */
	public static class Param {
		private final ITypedNode.CGAType type;
		private final String sval;
		private final double dval;
		private final boolean bval;

		Param(final ITypedNode.CGAType type, final String sval, final double dval, final boolean bval) {
			this.type = type;
			this.sval = sval;
			this.dval = dval;
			this.bval = bval;
		}

		public String evalStr() {
			check(ITypedNode.CGAType.STR);
			return sval;
		}

		public boolean evalBool() {
			check(ITypedNode.CGAType.BOOL);
			return bval;
		}

		public double evalFloat() {
			check(ITypedNode.CGAType.FLOAT);
			return dval;
		}

		private void check(final ITypedNode.CGAType expected) {
			if (type != expected)
				throw new IllegalStateException("argument is " + type + ", not " + expected);
		}
	}

	private final CGAAnnot annot;

	public Annotation(final CGAAnnot annot) {
		this.annot = annot;
	}

	public int getParamCount() {
		return annot.types().length;
	}

	public Param getParam(final int i) {
		return new Param(ITypedNode.CGAType.valueOf(annot.types()[i]), annot.svals()[i], annot.dvals()[i], annot.bvals()[i]);
	}

	/** The argument with that key, or null when there is none. */
	public Param getParam(final String key) {
		final String[] names = annot.names();
		for (int i = 0; i < names.length; i++)
			if (key.equals(names[i]))
				return getParam(i);
		return null;
	}

	public static boolean has(final ISimpleAnnotated a, final String name) {
		return a.getAnnotation(name) != null;
	}

	/** The bounds of @Range (keys min and max, or the first two unkeyed floats) for a number type; else null. */
	public static FloatRange getFloatRange(final ISimpleAnnotated a, final CGABackendInfo.Type type) {
		final Annotation r = a.getAnnotation(RANGE);
		if (r == null || !isNumber(type))
			return null;
		Double min = null;
		Double max = null;
		final List<Double> unkeyed = new ArrayList<>();
		for (int i = 0; i < r.getParamCount(); i++) {
			if (r.type(i) != ITypedNode.CGAType.FLOAT)
				continue;
			final String key = r.annot.names()[i];
			final double d = r.annot.dvals()[i];
			if (isUnkeyed(key))
				unkeyed.add(d);
			else if (key.equals("min"))
				min = d;
			else if (key.equals("max"))
				max = d;
		}
		if (min == null && !unkeyed.isEmpty())
			min = unkeyed.get(0);
		if (max == null && unkeyed.size() > 1)
			max = unkeyed.get(1);
		if (min == null && max == null)
			return null;
		return new FloatRange(min == null ? Double.NEGATIVE_INFINITY : min, max == null ? Double.POSITIVE_INFINITY : max);
	}

	/**
	 * The unkeyed arguments of @Enum (floats become Integers for an int type); for a string type
	 * without @Enum, those of @File. Null when neither applies.
	 */
	public static EnumRange getEnumRange(final ISimpleAnnotated a, final CGABackendInfo.Type type) {
		final Annotation e = a.getAnnotation(ENUM);
		if (e != null)
			return e.enumRange(type == CGABackendInfo.Type.INT || type == CGABackendInfo.Type.INT_ARRAY);
		if (isString(type)) {
			final Annotation f = a.getAnnotation(Enum.FILE.label);
			if (f != null)
				return f.enumRange(false);
		}
		return null;
	}

	/** For a string type with @File or @Directory: that label, then the annotation's string arguments; else null. */
	public static String[] getTypeOfStringAnnotation(final ISimpleAnnotated a, final CGABackendInfo.Type type) {
		if (!isString(type))
			return null;
		for (final Enum kind : new Enum[] { Enum.FILE, Enum.DIRECTORY }) {
			final Annotation f = a.getAnnotation(kind.label);
			if (f != null) {
				final List<String> result = new ArrayList<>();
				result.add(kind.label);
				for (int i = 0; i < f.getParamCount(); i++)
					if (f.type(i) == ITypedNode.CGAType.STR)
						result.add(f.annot.svals()[i]);
				return result.toArray(new String[result.size()]);
			}
		}
		return null;
	}

	/** The first string argument of @Description, or null. */
	public static String getDescription(final ISimpleAnnotated a) {
		final Annotation d = a.getAnnotation(DESCRIPTION);
		final int i = d == null ? -1 : d.first(ITypedNode.CGAType.STR);
		return i < 0 ? null : d.annot.svals()[i];
	}

	/** The first float argument of @Order, or 0. */
	public static double getOrder(final ISimpleAnnotated a) {
		final Annotation o = a.getAnnotation(ORDER);
		final int i = o == null ? -1 : o.first(ITypedNode.CGAType.FLOAT);
		return i < 0 ? 0 : o.annot.dvals()[i];
	}

	/** The string arguments of @Group, or an empty array. */
	public static String[] getGroupPath(final ISimpleAnnotated a) {
		final Annotation g = a.getAnnotation(GROUP);
		final List<String> path = new ArrayList<>();
		if (g != null) {
			for (int i = 0; i < g.getParamCount(); i++)
				if (g.type(i) == ITypedNode.CGAType.STR)
					path.add(g.annot.svals()[i]);
		}
		return path.toArray(new String[path.size()]);
	}

	/** A float as the last argument of @Group, or 0. */
	public static double getGroupOrder(final ISimpleAnnotated a) {
		final Annotation g = a.getAnnotation(GROUP);
		if (g == null || g.getParamCount() == 0)
			return 0;
		final int last = g.getParamCount() - 1;
		return g.type(last) == ITypedNode.CGAType.FLOAT ? g.annot.dvals()[last] : 0;
	}

	private EnumRange enumRange(final boolean ints) {
		final List<Object> values = new ArrayList<>();
		for (int i = 0; i < getParamCount(); i++) {
			if (!isUnkeyed(annot.names()[i]))
				continue;
			switch (type(i)) {
			case STR:
				values.add(annot.svals()[i]);
				break;
			case FLOAT:
				final double d = annot.dvals()[i];
				values.add(ints ? (Object) Integer.valueOf((int) d) : (Object) Double.valueOf(d));
				break;
			case BOOL:
				values.add(Boolean.valueOf(annot.bvals()[i]));
				break;
			default:
				break;
			}
		}
		final String[] items = new String[values.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = String.valueOf(values.get(i));
		return new EnumRange(items, values.toArray());
	}

	private ITypedNode.CGAType type(final int i) {
		return ITypedNode.CGAType.valueOf(annot.types()[i]);
	}

	private int first(final ITypedNode.CGAType type) {
		for (int i = 0; i < getParamCount(); i++)
			if (type(i) == type)
				return i;
		return -1;
	}

	private static boolean isUnkeyed(final String key) {
		return key == null || key.isEmpty() || "#NULL#".equals(key);
	}

	private static boolean isNumber(final CGABackendInfo.Type type) {
		return type == CGABackendInfo.Type.FLOAT || type == CGABackendInfo.Type.INT
				|| type == CGABackendInfo.Type.FLOAT_ARRAY || type == CGABackendInfo.Type.INT_ARRAY;
	}

	private static boolean isString(final CGABackendInfo.Type type) {
		return type == CGABackendInfo.Type.STR || type == CGABackendInfo.Type.STR_ARRAY;
	}
}
