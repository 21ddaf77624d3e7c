/*
 * Rebuilds annotation objects from SAX events whose element names are annotations, annotation,
 * arguments and argument. startElement creates the list, an annotation named by its "name"
 * attribute, an argument list, or a typed argument. endElement adds each finished argument to the
 * current list, and at the end of an annotation attaches that list and appends the annotation.
 * getAndClear hands the result over and resets the state for the next document.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.ITypedNode;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Helper class to parse @Annotations defined in CGA Rule files.
 * 
 */
public class AnnotationInfo {

	enum State {
		annotations, 
			annotation, 
		arguments, 
			argument
	}
	;

	private AbstractRuleFileInfo.CGAAnnot _annot;
	private List<AbstractRuleFileInfo.CGAAnnot> _annots;
	private List<AbstractRuleFileInfo.CGAAnnotArgument> _args;
	private AbstractRuleFileInfo.CGAAnnotArgument _arg;

	public void startElement(final String uri, final String localName,
			final String qName, final Attributes attributes) throws SAXException {

		// Element names map directly to the enum constants, so any other element name makes
		// valueOf throw IllegalArgumentException.
		AnnotationInfo.State state = AnnotationInfo.State.valueOf(qName);

		switch(state) {

		case annotations:
			_annots = new ArrayList<AbstractRuleFileInfo.CGAAnnot>();
			break;

		case annotation:
			_annot = new AbstractRuleFileInfo.CGAAnnot( attributes.getValue( "name" ) );
			break;

		case arguments:
			_args = new ArrayList<AbstractRuleFileInfo.CGAAnnotArgument>();
			break;

		case argument:			
			_arg = new AbstractRuleFileInfo.CGAAnnotArgument(ITypedNode.CGAType.valueOfcgaType(attributes.getValue("type")), attributes.getValue("key"));
			// The "value" attribute is parsed according to the declared type; for type FLOAT and
			// value "2.5", dval becomes 2.5. Other types leave every value field unset.
			switch( _arg.type ) {
			case BOOL:
				_arg.bval = Boolean.parseBoolean( attributes.getValue("value") );
				break;
			case FLOAT:
				_arg.dval = Double.parseDouble( attributes.getValue("value") );
				break;
			case STR:
				_arg.sval = attributes.getValue("value");
				break;
			default:
				break;
			}
			break;

		}
	}

	public void endElement(final String uri, final String localName,
			final String qName) throws SAXException {

		AnnotationInfo.State state = AnnotationInfo.State.valueOf(qName);

		switch(state) {
		case annotation:
			// _args is reset to null after each annotation, so an annotation without an arguments
			// element receives null as its argument list.
			_annot.setArguments(_args);
			_annots.add(_annot);
			_annot = null;
			_args = null;
			break;
		case argument:
			_args.add(_arg);
			_arg = null;
			break;

		}

	}

	/**
	 * The list is returned and the field is cleared, so a second call returns null until another
	 * annotations element starts a new list.
	 */
	public List<AbstractRuleFileInfo.CGAAnnot> getAndClear() {
		List<AbstractRuleFileInfo.CGAAnnot> tmp = _annots;
		_annots = null;
		return tmp;
	}

	@Override
	public String toString() {
		return _annots.toString();
	}

}
