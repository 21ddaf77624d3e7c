/* Stand-in for the host application's com.esri.cgac.AbstractRuleFileInfo: what is known of a
compiled rule file (its attributes and rules with their parameters and annotations, its file-level
annotations, attributes grouped by style), filled by a SAX-reading subclass. */
package com.esri.cgac;

import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.ITypedNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public abstract class AbstractRuleFileInfo extends AbstractInfo {

	/** The style of names that carry none. */
	private static final String DEFAULT_STYLE = "Default";

	protected List<CGAEntry> attributes = new ArrayList<>();
	protected List<CGAEntry> rules = new ArrayList<>();
	protected List<CGAAnnot> annotations = new ArrayList<>();
	/** Attributes by style; raw lists, as subclasses keep them as List<Object> or List<CGAEntry>. */
	@SuppressWarnings("rawtypes")
	protected final Map<String, List> style2attrs = new LinkedHashMap<>();
	protected final String fullPrefix;

	private final URI uri;

	public AbstractRuleFileInfo(final URI uri, final String fullPrefix) {
		this.uri = uri;
		this.fullPrefix = fullPrefix;
	}

	public URI getURI() {
		return uri;
	}

	public List<CGAEntry> getAttributes() {
		return attributes;
	}

	/** The attributes of that style (the live list), or an empty list. */
	@SuppressWarnings("rawtypes")
	public List getAttributes(final String style) {
		final List list = style2attrs.get(style);
		return list == null ? new ArrayList<>() : list;
	}

	public List<CGAEntry> getRules() {
		return rules;
	}

	public List<CGAAnnot> getAnnotations() {
		return annotations;
	}

	/** The file-level annotation of that name, or null. */
	public Annotation getAnnotation(final String name) {
		if (annotations != null) {
			for (final CGAAnnot a : annotations)
				if (a.name().equals(name))
					return new Annotation(a);
		}
		return null;
	}

	public abstract String getText(Object element);

	public abstract Image getImage(Object element);

	/** An attribute or a rule: a name, optionally "Style$name", with a return type. */
	public static class CGAEntry {
		private final AbstractRuleFileInfo ruleFile;
		private final ITypedNode.CGAType type;
		private final String name;
		private int index;
		private boolean local;
		private List<CGAParameter> parameters = Collections.emptyList();
		private List<CGAAnnot> annotations = Collections.emptyList();

		public CGAEntry(final AbstractRuleFileInfo ruleFile, final ITypedNode.CGAType type, final String name) {
			this.ruleFile = ruleFile;
			this.type = type;
			this.name = name;
		}

		/** The name as given, style included if it has one. */
		public String getName() {
			return name;
		}

		/** The part before the style separator, or "Default". */
		public String getStyle() {
			final int i = name.indexOf(CGACommon.STYLE_SEP);
			return i < 0 ? DEFAULT_STYLE : name.substring(0, i);
		}

		/** Style, separator and name: "Style$name", with the default style when the name has none. */
		public String getFQName() {
			return name.indexOf(CGACommon.STYLE_SEP) < 0 ? DEFAULT_STYLE + CGACommon.STYLE_SEP + name : name;
		}

		public void setIndex(final int index) {
			this.index = index;
		}

		/** The position in its rule file's attribute or rule list. */
		public int getIndex() {
			return index;
		}

		public void setIsLocal() {
			local = true;
		}

		public List<CGAParameter> getParameters() {
			return parameters;
		}

		public void setParameters(final List<CGAParameter> parameters) {
			this.parameters = parameters == null ? Collections.emptyList() : parameters;
		}

		public List<CGAAnnot> getAnnotations() {
			return annotations;
		}

		public void setAnnotations(final List<CGAAnnot> annotations) {
			this.annotations = annotations == null ? Collections.emptyList() : annotations;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A parameter of a rule: its type, position and name. */
	public static class CGAParameter {
		private final ITypedNode.CGAType type;
		private final int index;
		private final String name;

		public CGAParameter(final ITypedNode.CGAType type, final int index, final String name) {
			this.type = type;
			this.index = index;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** One argument of an annotation as read: type, key (null when unkeyed) and the value of its type. */
	public static class CGAAnnotArgument {
		public ITypedNode.CGAType type;
		public boolean bval;
		public double dval;
		public String sval;
		private final String key;

		public CGAAnnotArgument(final ITypedNode.CGAType type, final String key) {
			this.type = type;
			this.key = key;
		}
	}

	/** An annotation: its name (with '@') and its arguments as parallel arrays. */
	public static class CGAAnnot {
		private final String name;
		private char[] types = new char[0];
		private String[] names = new String[0];
		private String[] svals = new String[0];
		private double[] dvals = new double[0];
		private boolean[] bvals = new boolean[0];

		public CGAAnnot(final String name) {
			this.name = name;
		}

		public String name() {
			return name;
		}

		/** The argument types as CGAType chars. */
		public char[] types() {
			return types;
		}

		/** The argument keys, null where unkeyed. */
		public String[] names() {
			return names;
		}

		public String[] svals() {
			return svals;
		}

		public double[] dvals() {
			return dvals;
		}

		public boolean[] bvals() {
			return bvals;
		}

		/** Null means no arguments. */
		public void setArguments(final List<CGAAnnotArgument> args) {
			final int n = args == null ? 0 : args.size();
			types = new char[n];
			names = new String[n];
			svals = new String[n];
			dvals = new double[n];
			bvals = new boolean[n];
			for (int i = 0; i < n; i++) {
				final CGAAnnotArgument a = args.get(i);
				types[i] = a.type.toChar();
				names[i] = a.key;
				svals[i] = a.sval;
				dvals[i] = a.dval;
				bvals[i] = a.bval;
			}
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
