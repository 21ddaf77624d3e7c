/*
 * Wraps the rule-file annotations of one option as an ISimpleAnnotated lookup keyed by annotation
 * name.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The encoder option annotation.
 */
public class EncoderOptionAnnotation implements ISimpleAnnotated {

	private final Map<String, Annotation> annots = new HashMap<String, Annotation>();
	private final String name;

	public EncoderOptionAnnotation(String name, List<AbstractRuleFileInfo.CGAAnnot> list) {
		this.name = name;
		
		if (list!=null) {
			for (AbstractRuleFileInfo.CGAAnnot a : list) {
				// If two annotations share a name, the later one replaces the earlier; a null list
				// gives an empty lookup.
				annots.put(a.name(), new Annotation(a));
			}
		}
	}

	@Override
	public Annotation getAnnotation(String name) {
		// Returns null when no annotation has that name.
		return annots.get(name);
	}

	public String getName() {
		return name;
	}
}
