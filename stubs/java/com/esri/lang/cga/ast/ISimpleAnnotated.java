/* Stand-in for the host application's com.esri.lang.cga.ast.ISimpleAnnotated: something that carries
annotations, looked up by name (with the leading '@'). */
package com.esri.lang.cga.ast;

import org.osgi.framework.Version;

public interface ISimpleAnnotated {

	/** The annotation of that name, or null when there is none. */
	Annotation getAnnotation(String name);

	default Version getCGACVersion() {
		return Version.emptyVersion;
	}

	default Version getCGAVersion() {
		return Version.emptyVersion;
	}
}
