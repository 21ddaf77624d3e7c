/*
 * Builds an encoder's description by SAX-parsing its XML bytes in the constructor, with this
 * object as the content handler. startElement pushes every element onto a stack so later handling
 * can test whether it sits inside DefaultOptions, and endElement pops it in a finally block after
 * copying the collected text into fields. Annotation and argument elements are forwarded to a
 * helper whose collected list is stored under the pending option key when an annotations element
 * closes. getOption lazily builds and caches options from the defaults on first use.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.corebounce.io.XML;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The encoder info.
 */
public class EncoderInfo extends AbstractEncoderInfo {

	public static final String NAME = "name";
	/**
	 * Receives the forwarded annotation and argument elements; its list is drained by getAndClear
	 * each time a keyed annotations element inside DefaultOptions closes.
	 */
	private AnnotationInfo _annots = new AnnotationInfo();
	/**
	 * Key of the default option being parsed, set when an attribute or annotations element opens
	 * inside DefaultOptions and reset to null once consumed.
	 */
	private String attrKey;
	/**
	 * Insertion-ordered cache filled by getOption; while empty it counts as not built yet.
	 */
	private final Map<String, EncoderOption> key2option = new LinkedHashMap<String, EncoderOption>();
	/**
	 * Constants must match XML element names exactly, because valueOf(qName) is used; an element
	 * not listed here throws IllegalArgumentException during the parse.
	 */
	enum State {
		none, EncoderInfo, Type, ID, Name, Description, Icon,
		DefaultOptions,
		attributable,
		attribute,
		item,
		annotations,
		annotation,
		arguments,
		argument,
		Extensions, Merit,
		InitialShapeAttributes,
	}	
	// stack of the currently open elements
	private Stack<State> xmlStack = new Stack<>();

	/**
	 * Encoder ids for which isCEExport returns false.
	 */
	private static final String[] DISABLED_EXPORTS = {
		"com.esri.prt.codecs.ce.RenderEncoder",
		"com.esri.prt.codecs.ce.GeometryEncoder",
		"com.esri.prt.codecs.RAWEncoder",
		"com.esri.prt.codecs.MTLEncoder",
	};
	
	/**
	 * Creates a new encoder info.
	 */
	public EncoderInfo(String encoderId, byte xml[]) throws SAXException, IOException, ParserConfigurationException {
		super(encoderId);
		try {
			if (xml==null) {
				// Only SAXException is caught below, so this IOException reaches the caller
				// directly.
				throw new IOException("No info for '"+encoderId+"'");
			}
			XML.getSAXParser(false).parse(new ByteArrayInputStream(xml), this);
		} catch (SAXException e) {
			// Prints the whole XML, decoded with a guessed charset, before rethrowing.
			System.err.println("XML error '"+e.getMessage()+"' in xml:\n"+new String(xml, TextUtilities.guessCharset(xml)));
			throw e;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// The matching pop happens in endElement's finally block, which keeps the stack balanced
		// even when a close handler throws.
		State state = State.valueOf(qName);
		xmlStack.push(state);
		switch (state) {
		case annotations:
			// There is no break here: annotations falls through so the helper also sees the
			// opening annotations element.
			if (xmlStack.contains(State.DefaultOptions)) {
				attrKey = attributes.getValue("key");
			}

			// annotations are used by defopts and also arguments
		case annotation:
		case arguments:
		case argument:
			_annots.startElement(uri, localName, qName, attributes);
			break;
		case attribute:
			if (xmlStack.contains(State.DefaultOptions)) {
				attrKey = attributes.getValue("key");
				// Only attributes nested under DefaultOptions are recorded; elsewhere attrKey is
				// left unchanged.
				startAttribute(attributes, this.defOptions);
			}
			break;

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			State state = State.valueOf(qName);
			switch (state) {
			case Type:
				// chars holds the element's text, and valueOf throws if that text names no content
				// type.
				this.contentType = AbstractCodecInfo.ContentType.valueOf(chars.toString());
				break;
			case ID:
				// The ID text must equal the id given to the constructor; for example, an object
				// built with "A" rejects a document whose ID is "B".
				if (!this.id.equals(chars.toString())) {
					throw new IllegalArgumentException("ID mismatch. Expected '"+this.id+"' got '"+chars.toString()+"'");
				}
				break;
			case Name:
				name = chars.toString();
				break;
			case Description:
				description = chars.toString();
				break;
			case Icon:
				setIcons(chars.toString());
				break;
			case annotation:
			case argument:
				_annots.endElement(uri, localName, qName);
				break;
			// The closing annotations element is not forwarded to the helper; instead its
			// collected list is wrapped under attrKey.
			case annotations:
				if (xmlStack.contains(State.DefaultOptions)) {
					if (attrKey!=null) {
						annots.put(attrKey, new EncoderOptionAnnotation(attrKey, _annots.getAndClear()));
						attrKey = null;
					}
				}
				break;
			case attribute:
				if (xmlStack.contains(State.DefaultOptions)) {
					if (attrKey!=null) {
						endAttribute(attrKey, this.defOptions);
						attrKey = null;
					}
				}
				break;
			case item:
				endItem();
				break;
			case Extensions:
				this.setFileExts(chars.toString());
				break;
			case Merit:
				this.setMerit(chars.toString());
				break;
			}
		} finally {
			// The pop runs even when a case throws, so it always matches the push made in
			// startElement.
			xmlStack.pop();
		}
	}

	@Override
	public String getEncoderName() {
		if ("com.esri.prt.codecs.ShapeBufferEncoder".equals(id))
			return "Esri FileGDB";
		return super.getEncoderName();
	}

	public boolean isCEExport() {
		return !ArrayUtilities.containsEquals(DISABLED_EXPORTS, id);
	}
	
    public EncoderOption getOption(String optionName) {
    	// The map is built once, but if the defaults contain only the name and state keys it stays
    	// empty and is rebuilt on every call.
    	if (key2option.isEmpty()) {
    		Map<String, Object> defs = new HashMap<String, Object>();
    		this.getDefaults(defs);
    		
    		for (Map.Entry<String, Object> e : defs.entrySet()) {
    			final String k = e.getKey();
    			
    			// The name entry and "_state" entries are not options; getLayerOptions skips them
    			// the same way.
    			if (k.equals(NAME)) {
    				continue;
    			}
    			
    			if (k.endsWith(EncoderOptions.STATE_SUFFIX)) {
    				continue;
    			}
    			
    			key2option.put(k, new EncoderOption(k, e.getValue(), getAnnotation(k)));
    		}
    	}
        return key2option.get(optionName);
    }
    
    public boolean hasOption(String optionName)
    {
        if (getOption(optionName) != null)
          return true;
        return false;
    }
}
