/* Stand-in for the host application's com.esri.lang.cga.CGABackendInfo: what the rule language's
back end knows of value types; the plug-in uses only the value type enum. */
package com.esri.lang.cga;

public class CGABackendInfo {

	/** The type of a value, told by its class. */
	public enum Type {
		BOOL, INT, FLOAT, STR, BOOL_ARRAY, INT_ARRAY, FLOAT_ARRAY, STR_ARRAY;

		/** Boolean, Integer, Double, String (boxed or primitive) and their arrays; null for any other class. */
		public static Type valueOf(final Class<?> cls) {
			if (cls == Boolean.class || cls == boolean.class)
				return BOOL;
			if (cls == Integer.class || cls == int.class)
				return INT;
			if (cls == Double.class || cls == double.class)
				return FLOAT;
			if (cls == String.class)
				return STR;
			if (cls == boolean[].class || cls == Boolean[].class)
				return BOOL_ARRAY;
			if (cls == int[].class || cls == Integer[].class)
				return INT_ARRAY;
			if (cls == double[].class || cls == Double[].class)
				return FLOAT_ARRAY;
			if (cls == String[].class)
				return STR_ARRAY;
			return null;
		}
	}
}
