/* Stand-in for the host application's org.corebounce.io.XML: XML parser helpers, with the members the plug-in
calls. */
package org.corebounce.io;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public final class XML {
	private XML() {
	}

	/** A new namespace-unaware SAX parser, validating or not. */
	public static SAXParser getSAXParser(final boolean validating) throws ParserConfigurationException, SAXException {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(validating);
		return factory.newSAXParser();
	}
}
