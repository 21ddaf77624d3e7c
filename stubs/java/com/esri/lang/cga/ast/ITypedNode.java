/* Stand-in for the host application's com.esri.lang.cga.ast.ITypedNode: a typed node of the rule
language; the plug-in uses only its nested value type enum. */
package com.esri.lang.cga.ast;

public interface ITypedNode {

	enum CGAType {
		BOOL("bool", 'b'),
		FLOAT("float", 'f'),
		STR("string", 's'),
		VOID("void", 'v'),
		BOOL_ARRAY("bool[]", 'B'),
		FLOAT_ARRAY("float[]", 'F'),
		STR_ARRAY("string[]", 'S');

		private final String word;
		private final char code;

		CGAType(final String word, final char code) {
			this.word = word;
			this.code = code;
		}

		/** The one-char code of this type, as CGAAnnot.types() holds it. */
		public char toChar() {
			return code;
		}

		/** Maps a type word of the rule language (bool, float, string or str, void, and the array forms). */
		public static CGAType valueOfcgaType(final String word) {
			for (final CGAType t : values())
				if (t.word.equals(word))
					return t;
			if ("str".equals(word))
				return STR;
			if ("str[]".equals(word))
				return STR_ARRAY;
			throw new IllegalArgumentException("unknown type '" + word + "'");
		}

		/** Maps a one-char type code (b, f, s, v; B, F, S for arrays). */
		public static CGAType valueOf(final char code) {
			for (final CGAType t : values())
				if (t.code == code)
					return t;
			throw new IllegalArgumentException("unknown type code '" + code + "'");
		}
	}
}
