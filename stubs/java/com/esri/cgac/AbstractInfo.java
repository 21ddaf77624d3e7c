/* Stand-in for the host application's com.esri.cgac.AbstractInfo: the base of the SAX handlers that
read the engine's info XML. It collects element text and reads typed values:
<attribute key="K" type="T" value="V"/> with T bool, int, float or str (Boolean, Integer, Double,
String), or <attribute key="K" type="T[]"><item value="V"/>...</attribute> (boolean[], int[],
double[], String[]). */
package com.esri.cgac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractInfo extends DefaultHandler {

	/** The text of the element being read; cleared at every element start. */
	protected final StringBuilder chars = new StringBuilder();

	private String attrType;
	private String attrValue;
	private String itemValue;
	private final List<String> items = new ArrayList<>();

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		chars.setLength(0);
		if ("item".equals(qName))
			itemValue = attributes.getValue("value");
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		chars.append(ch, start, length);
	}

	/** Starts a typed value: records its type and, for a single value, the value. */
	protected void startAttribute(final Attributes attributes, final Map<String, Object> map) throws SAXException {
		attrType = attributes.getValue("type");
		attrValue = attributes.getValue("value");
		items.clear();
		if (attrType == null)
			throw new SAXException("attribute '" + attributes.getValue("key") + "' has no type");
	}

	/** Collects the value of an array item that just ended. */
	protected void endItem() {
		items.add(itemValue != null ? itemValue : chars.toString());
		itemValue = null;
	}

	/** Puts the typed value of the attribute that just ended under key. */
	protected void endAttribute(final String key, final Map<String, Object> map) throws SAXException {
		try {
			map.put(key, typedValue());
		} catch (final NumberFormatException e) {
			throw new SAXException("attribute '" + key + "': bad number", e);
		} finally {
			items.clear();
			attrType = null;
			attrValue = null;
		}
	}

	private Object typedValue() throws SAXException {
		switch (attrType) {
		case "bool":
			return Boolean.valueOf(single());
		case "int":
			return Integer.valueOf(single().trim());
		case "float":
			return Double.valueOf(single().trim());
		case "str":
			return single();
		case "bool[]": {
			final boolean[] a = new boolean[items.size()];
			for (int i = 0; i < a.length; i++)
				a[i] = Boolean.parseBoolean(items.get(i));
			return a;
		}
		case "int[]": {
			final int[] a = new int[items.size()];
			for (int i = 0; i < a.length; i++)
				a[i] = Integer.parseInt(items.get(i).trim());
			return a;
		}
		case "float[]": {
			final double[] a = new double[items.size()];
			for (int i = 0; i < a.length; i++)
				a[i] = Double.parseDouble(items.get(i).trim());
			return a;
		}
		case "str[]":
			return items.toArray(new String[items.size()]);
		default:
			throw new SAXException("unknown attribute type '" + attrType + "'");
		}
	}

	private String single() {
		return attrValue != null ? attrValue : chars.toString();
	}
}
