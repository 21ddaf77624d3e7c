/*
 * Parses a rule-file-info XML document with a SAX handler into attribute entries, rule entries and
 * file-level annotations, then serves that data to a JFace tree viewer with labels and icons. The
 * constructor first rewrites newlines inside double-quoted text as a backslash followed by n, then
 * parses. startElement and endElement build one CGAEntry at a time with its CGAParameter list,
 * while annotation elements go to a shared AnnotationInfo that is drained when an entry or the
 * root element closes. The static helpers _getChildren, _getText, _getParent and _getImage accept
 * any AbstractRuleFileInfo, not only this class. Imports passed to setImports add annotation and
 * import nodes at the top of the tree, and the two version getters read the @_VERSION annotation
 * and cache what they find.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.lang.cga.ast.ITypedNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.io.XML;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Version;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RuleFileInfo extends AbstractRuleFileInfo implements ITreeContentProvider, ISimpleAnnotated {

	/**
	 * Element names are mapped onto these constants with valueOf, so an element whose name is not
	 * listed here makes startElement and endElement throw IllegalArgumentException.
	 */
	enum State {none, rulefileinfo, attributes, rules, annotations, entry, parameters, parameter, annotation, arguments, argument}
	/**
	 * Holds the most recently opened attributes or rules section; endElement uses it to pick the
	 * list a finished entry joins, and nothing resets it when that section closes.
	 */
	private State _section = State.none;
	
	/**
	 * The entry being built between its start and end tags; endElement sets it back to null once
	 * the entry is stored.
	 */
	private CGAEntry _entry;
	/**
	 * Created when a parameters element opens; it stays null for an entry that has no parameters
	 * element.
	 */
	private List<CGAParameter> _params;
	private CGAParameter _param;
	/**
	 * Collects annotation, arguments and argument elements until getAndClear hands the result to
	 * an entry or to the file-level list.
	 */
	private AnnotationInfo annots = new AnnotationInfo();

	private Collection<ImportedRuleFile> imports;

	public RuleFileInfo(final URI target, final byte[] content) throws ParserConfigurationException, SAXException, IOException {
		super(target, "");
		try {
			// escape new lines inside quoted strings
			boolean inQuotes = false;
			// Byte offsets of newlines that sit after an odd number of quote bytes; every quote
			// byte toggles the state, including a quote preceded by a backslash.
			List<Integer> poss = new ArrayList<Integer>();
			int i = 0;
			for (byte b : content) {
				if (b == '"')
					inQuotes = !inQuotes;
				if (b == '\n' && inQuotes)
					poss.add(i);
				i++;
			}
			int ii = 0;
			// Each recorded newline becomes two bytes, so the copy is poss.size() bytes longer:
			// the 7 bytes a"b, newline, c"d have one quoted newline at offset 3 and become the 8
			// bytes a"b\nc"d.
			final byte[] content2 = new byte[content.length+poss.size()];
			for (i = 0; i < content.length; i++) {
				// poss.contains searches the list once for every input byte.
				if (poss.contains(i)) {
					content2[ii++] = '\\';
					// ii already points past the backslash, and the shared ii++ below moves it
					// past the n.
					content2[ii] = 'n';
				} else {
					content2[ii] = content[i];
				}
				ii++;
			}

			final SAXParser parser = XML.getSAXParser(false);
			// This object is the SAX handler, so the whole document is read through startElement
			// and endElement before the constructor returns.
			parser.parse(new ByteArrayInputStream(content2), this);
		} catch (SAXException se) {
			// Prints the unescaped input to standard output and then rethrows, so the caller still
			// receives the SAXException; IOException passes through without printing.
			System.out.println(new String(content, TextUtilities.guessCharset(content))); // XXX for debug
			throw se;
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		final State s = State.valueOf(qName);
		switch (s) {
		
		case rulefileinfo:
			// The root element starts the three inherited lists afresh; this is needed because the
			// parameter named attributes hides the field.
			this.attributes = new ArrayList<>();
			rules = new ArrayList<>();
			annotations = new ArrayList<>();
			break;

		case entry:
			_entry = new CGAEntry(this, ITypedNode.CGAType.valueOfcgaType(attributes.getValue("returntype")), attributes.getValue("name"));
			break;
			
		case parameters:
			_params = new ArrayList<CGAParameter>();
			break;
		case parameter:
			// The parameter's index is the number of parameters already collected, so the first is
			// 0; this requires a parameters element to have opened inside the current entry.
			_param = new CGAParameter(ITypedNode.CGAType.valueOfcgaType(attributes.getValue("type")), _params.size(), attributes.getValue("name"));
			break;

		case attributes:
		case rules:
			_section = s;
			break;
		case annotation:
		case argument:
		case arguments:
		case annotations:
			annots.startElement(uri, localName, qName, attributes);
			break;
		default:
				// Only an element literally named none reaches this branch, because every other
				// constant has its own case.
				System.out.println(s); // XXX for debug
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		final State s = State.valueOf(qName);
		switch (s) {
		
		case rulefileinfo:
			// Only annotations gathered since the last entry closed reach the file-level list; any
			// collected before an entry closes are taken by that entry.
			CollectionUtilities.addAll(annotations, annots.getAndClear());
			break;

		case entry:
			_entry.setAnnotations(annots.getAndClear());
			// An entry with no parameters element receives null here.
			_entry.setParameters(_params);
			// While _section is still none, the entry is built but added to neither list.
			switch (_section) {
			case attributes:
				// The index is the entry's position in its list.
				_entry.setIndex(attributes.size());
				attributes.add(_entry);
				// Attribute entries are also grouped by style, and the list for a style is created
				// the first time that style is seen.
				List<Object> list = style2attrs.get(_entry.getStyle());
				if (list == null) {
					list = new ArrayList<Object>();
					style2attrs.put(_entry.getStyle(), list);
				}
				list.add(_entry);
				break;
			case rules:
				_entry.setIndex(rules.size());
				rules.add(_entry);
				break;
			}
			_entry = null;
			// Cleared so that the next entry starts with no parameters.
			_params = null;
			break;
		case parameter:
			_params.add(_param);
			break;

		case annotation:
		case argument:
			// Ends of annotations and arguments elements are not forwarded to annots.
			annots.endElement(uri, localName, qName);
			break;
		}
	}
	
	

	/* ------------------------------------- 
	 * 
	 *  ITreeContentProvider 
	 * 
	 ------------------------------------- */

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		return _getChildren(parentElement);
	}
	
	 /**
	  * The root gives two TaggedList copies of the attribute and rule lists. A RuleFileInfo with
	  * imports gives four nodes: annotations, imports, attributes, rules. Any Collection,
	  * including a TaggedList, expands to its elements, a CGAEntry expands to its visible
	  * annotations, and anything else has no children.
	  */
	 static Object[] _getChildren(Object parentElement) {
		if (parentElement instanceof AbstractRuleFileInfo) {
			AbstractRuleFileInfo rfi = (AbstractRuleFileInfo) parentElement;
			final Object[] children = 
				new Object[] {
					new TaggedList(I18N.ATTRIBUTES.value(), ImageRegistry.getPluginImage(Activator.ID, "/icons/attr.png"), rfi.getAttributes()), 
					new TaggedList(I18N.RULES.value(), 	    ImageRegistry.getPluginImage(Activator.ID, "/icons/rule.png"), 	rfi.getRules()), 
			};
			if (parentElement instanceof RuleFileInfo) {
				RuleFileInfo rfi2 = (RuleFileInfo) parentElement;
				// Without imports the annotations node is left out as well.
				return rfi2.imports == null ? children : new Object[] {rfi.getAnnotations(), rfi2.imports, children[0], children[1]};
			}
			return children;
		} else if (parentElement instanceof Collection) {
			Collection<?> col = (Collection<?>) parentElement;
			return col.toArray();
		} else if (parentElement instanceof CGAEntry) {
			CGAEntry entry = (CGAEntry) parentElement;
			final List<CGAAnnot> lst = new ArrayList<CGAAnnot>(entry.getAnnotations().size());
			for (CGAAnnot cgaAnn : entry.getAnnotations())
				if (!cgaAnn.name().startsWith("_$"))
					lst.add(cgaAnn);
			return lst.toArray();
		} else {
			return ClassUtilities.EMPTY_ObjectA;
		}
	}

	public Object getParent(Object element) {
		return _getParent(this, element);
	}
	
	 static Object _getParent(AbstractRuleFileInfo rfi, Object element) {
		// Any List, such as a TaggedList, reports the root as its parent; every other element
		// reports none.
		if (element instanceof List/*TaggedList*/)
			return rfi;
		return null;
	}

	public boolean hasChildren(Object element) {
		// Builds the full child array just to test whether it is empty.
		if (getChildren(element).length == 0)
			return false;
		return true;
	}

	public String getText(Object element) {
		return _getText(this, element);
	}
	
	 static String _getText(AbstractRuleFileInfo rfi, Object element) {
		if (element instanceof RuleFileInfo) {
			RuleFileInfo _rfi = (RuleFileInfo) element;
			return _rfi.getURI().toString();
		} else if (element instanceof ImportedRuleFile) {
			ImportedRuleFile irfi = (ImportedRuleFile) element;
			return irfi.getFullPrefix();
		} else if (element == rfi.getAnnotations()) {
			return I18N.ANNOTATIONS_info_getAnnotations_size.value(rfi.getAnnotations().size());
		} else if (element instanceof RuleFileInfo.CGAEntry) {
			final StringBuilder sb = new StringBuilder();
			final CGAEntry e = (CGAEntry) element;
			// Keeps the text after the last dot; a name without a dot stays whole, because
			// lastIndexOf returns -1.
			sb.append(e.getName().substring(e.getName().lastIndexOf('.') + 1)).append('(');
			for (CGAParameter param : e.getParameters()) {
				sb.append(param.getName()).append(',');
			}
			// Removes the trailing comma, or the opening parenthesis when there are no parameters:
			// a.b.Lot with x and y gives Lot(x,y), while Lot with no parameters gives Lot.
			sb.setLength(sb.length() - 1);
			if (!e.getParameters().isEmpty()) {
				sb.append(')');
			}
			return sb.toString();
		} else if (element instanceof RuleFileInfo.CGAAnnot) {
			final StringBuilder sb = new StringBuilder();
			final CGAAnnot e = (CGAAnnot) element;
			String aname = e.name();
			sb.append(aname.charAt(0) == '@' ? aname.substring(1) : aname).append('(');
			// i and n always advance together, so both index the same argument.
			for (int i = 0, n = 0; i < e.types().length; i++, n++) {
				final char cgaType = e.types()[i];
				final String[] names = e.names();
				// A name= prefix is written only when a name exists for that position and it is
				// neither null nor the #NULL# marker.
				if (n < names.length && names[n] != null && !"#NULL#".equals(names[n]))
					sb.append(names[n]).append('=');
				// The type character chooses the value array to read; any other type writes only
				// the optional name and a comma.
				switch (ITypedNode.CGAType.valueOf(cgaType)) {
				case STR:
					sb.append(e.svals()[n]);
					break;
				case FLOAT:
					sb.append(Double.toString(e.dvals()[n]));
					break;
				case BOOL:
					sb.append(Boolean.toString(e.bvals()[n]));
					break;
				default:
				}
				sb.append(',');
			}
			// Trimmed like an entry label, so an annotation without arguments prints its name
			// alone, with no parentheses.
			sb.setLength(sb.length() - 1);
			if (e.types().length > 0) {
				sb.append(')');
			}
			return sb.toString();
		} else if (rfi instanceof RuleFileInfo && ((RuleFileInfo) rfi).imports != null && element == ((RuleFileInfo) rfi).imports) {
			return I18N.IMPORTS_rfi_imports_size.value(((RuleFileInfo) rfi).imports.size());
		}
		// A TaggedList falls through to here and prints its tag with its size.
		return element.toString();
	}

	/**
	 * A copy of an entry list that carries a label and an icon; with a tag of Rules and three
	 * entries, toString gives Rules (3).
	 */
	static class TaggedList extends ArrayList<CGAEntry> {
		
		private static final long serialVersionUID = 4332159129753218849L; 
		
		private final String tag;
		private final Image image;
		
		public TaggedList(String tag, Image image, List<CGAEntry> list) {
			super(list);
			this.tag = tag + " ("; //$NON-NLS-1$
			this.image = image;
		}
		
		@Override
		public String toString() { 
			return tag + size() + ")"; //$NON-NLS-1$
		}

		Image getImage() {
			return image;
		}
	}
	
	
	public Image getImage(Object element) {
		return _getImage(this, element);
	}
	
	 static Image _getImage(AbstractRuleFileInfo rfi, Object element) {
		if (element instanceof TaggedList) {
			return ((TaggedList) element).getImage();
		} else if (element instanceof ImportedRuleFile) {
			return ImageRegistry.getPluginImage(Activator.ID, "/icons/import.png");
		} else if (element instanceof RuleFileInfo.CGAEntry) {
			final CGAEntry e = (CGAEntry) element;
			// The first _$RULE or _$ATTR annotation decides the icon; an entry with neither gets
			// no icon.
			for (CGAAnnot cgaAnn : e.getAnnotations()) {
				if (cgaAnn.name().equals("_$RULE"))
					return ImageRegistry.getPluginImage(Activator.ID, "/icons/rule.png");
				if (cgaAnn.name().equals("_$ATTR"))
					return ImageRegistry.getPluginImage(Activator.ID, "/icons/attr.png");
			}
		} else if (element == rfi.getAnnotations()) {
			return ImageRegistry.getPluginImage(Activator.ID, "/icons/annot.png");
		} else if (element instanceof RuleFileInfo.CGAAnnot) {
			return ImageRegistry.getPluginImage(Activator.ID, "/icons/annot.png");
		} else if (rfi instanceof RuleFileInfo && ((RuleFileInfo) rfi).imports != null && element == ((RuleFileInfo) rfi).imports) {
			return ImageRegistry.getPluginImage(Activator.ID, "/icons/import.png");
		}
		return null;
	}

	/* ------------------------------------- 												
	 * 
	 *  ITreeContentProvider 
	 * 
	 ------------------------------------- */

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	
	private static final Version UNKNOWN_CGAC_VER   = new Version(1, 0, 0);
	private static final Version UNKNOWN_CGA_VER    = new Version(2013, 0, 0);
	private Version cgacVersion;
	private Version cgaVersion;
	
	public boolean hasLabel() {	// @_HAS_LABEL()
		return Annotation.has(this, "@_HAS_LABEL");
	}
	public boolean hasUnlabeledOcclusionQuery(boolean allQuery) {
		// allQuery selects the variant of the annotation name that ends in ATTRS.
		return Annotation.has(this, allQuery ? "@_HAS_OCCLUSION_QUERY_ATTRS" :  "@_HAS_OCCLUSION_QUERY");
	}
	public boolean hasLabeledOcclusionQuery(boolean allQuery) {
		return Annotation.has(this, allQuery ? "@_HAS_LABELED_OCCLUSION_QUERY_ATTR" :  "@_HAS_LABELED_OCCLUSION_QUERY");
	}
		public boolean hasLabeledContextQuery(boolean allQuery) {
		return Annotation.has(this, allQuery ? "@_HAS_LABELED_CONTEXT_QUERY_ATTR"    :  "@_HAS_LABELED_CONTEXT_QUERY");
	}
	public boolean hasPrint() {	// @_HAS_PRINT()
		return Annotation.has(this, "@_HAS_PRINT");
	}
	public boolean hasReport() {	// @_HAS_REPORT()
		return Annotation.has(this, "@_HAS_REPORT");
	}

	public void setImports(final Collection<ImportedRuleFile> imports) {
		// A non-null collection adds the annotations and imports nodes to the root's children.
		this.imports = imports;
	}

	/* ------------------------------------- 												
	 * 
	 *  ISimpleAnnotated 
	 * 
	 ------------------------------------- */
	
	@Override
	public Version getCGACVersion() {
		try {
			// A failure, such as a missing cgac parameter or a string Version cannot parse, leaves
			// the field null, so emptyVersion is returned and the next call tries again.
			if (cgacVersion == null) {
				final Annotation va = getAnnotation("@_VERSION");
				cgacVersion = va == null ? UNKNOWN_CGAC_VER : new Version(va.getParam("cgac").evalStr());
			}
			return cgacVersion;
		} catch (Throwable t) {
		}
		return Version.emptyVersion;
	}

	@Override
	public Version getCGAVersion() {
		try {
			if (cgaVersion == null) {
				final Annotation va = getAnnotation("@_VERSION");
				cgaVersion = va == null ? UNKNOWN_CGA_VER : new Version(va.getParam("cga").evalStr());
			}
			return cgaVersion;
		} catch (Throwable t) {
		}
		return Version.emptyVersion;
	}
}
