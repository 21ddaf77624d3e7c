/* Stand-in for the host application's com.esri.lang.cga.ast.CGACommon: constants of the rule
language, with the one the plug-in uses. */
package com.esri.lang.cga.ast;

public class CGACommon {

	/** Separates the style from the name in an attribute name, as in "Style$name". */
	public static final String STYLE_SEP = "$";
}
