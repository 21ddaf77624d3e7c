/*
 * Reads an XML description of a raster texture with SAX and turns it into typed fields: size,
 * pixel format, offset, scale, no-data values, geo transform, unit and projection reference. The
 * constructor runs the parse with this object as the handler. startElement and endElement pass
 * each attribute element to the inherited startAttribute and endAttribute, which fill the attrs
 * map. After parsing, the constructor copies the fields out of that map. getMetadata flattens the
 * results into string entries, and getCoordSys builds a coordinate system from the projection
 * reference.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractInfo;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.corebounce.io.XML;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.Grey16Frame;
import org.corebounce.video.RGB8Frame;
import org.corebounce.video.RGBA8Frame;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextureInfo extends AbstractInfo {

	/**
	 * Filled during the parse, keyed by each attribute element's key value; read back by the
	 * constructor and getMetadata.
	 */
	private final Map<String, Object> attrs = new HashMap<String, Object>();
	private int width,height;
	private Class<? extends Frame> format;
	/**
	 * Key of the attribute element currently open, set in startElement and used by endElement.
	 */
	private String key;

	/**
	 * Defaults below stay in place when the XML lacks the matching entry; offset and scale give
	 * one value per channel for three channels.
	 */
	private double[] offset = new double[]{0d,0d,0d};
	private double[] scale = new double[]{1d,1d,1d};
	private double[] noData = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
	/**
	 * Six values, kept as parsed and written out by getMetadata as geoTransform0 to geoTransform5.
	 */
	private double[] geoTransform = new double[]{0d,1d,0d,0d,0d,1d};
	private String unit;
	private String projectionRef;

	/**
	 * True only for GREY8, which leaves format null; this flag is the only way to tell GREY8 apart
	 * from an unrecognized format.
	 */
	private boolean grey8;

	public TextureInfo(byte[] bytes) throws SAXException, IOException, ParserConfigurationException {
		try {
			// The catch below handles only SAXException, so this IOException reaches the caller
			// directly.
			if(bytes==null)
				throw new IOException("No info for Texture");
			XML.getSAXParser(false).parse(new ByteArrayInputStream(bytes), this);
			// A missing width, height, format, unit or projectionRef throws NullPointerException.
			// A missing offset, scale, noDataValue or geoTransform keeps that field's default.
			width = ((Number)attrs.get("width")).intValue();
			height = ((Number)attrs.get("height")).intValue();
			// Unrecognized format strings give a null format with grey8 false.
			String fmt = attrs.get("format").toString();
			if("GREY8".equals(fmt)) {
				grey8=true;
				format = null;
			} else
			if("GREY16".equals(fmt)) {
				format = Grey16Frame.class;
			} else
			if("RGB8".equals(fmt)) {
				format = RGB8Frame.class;
			} else
			if("RGBA8".equals(fmt)) {
				format = RGBA8Frame.class;
			} else
			if("FLOAT32".equals(fmt)) {
				format = FloatFrame.class;
			} else {
				format = null;
			}
			offset = (double[])attrs.getOrDefault("offset", offset);
			scale = (double[])attrs.getOrDefault("scale", scale);
			noData = (double[])attrs.getOrDefault("noDataValue", noData);
			unit = attrs.get("unit").toString();
			geoTransform = (double[])attrs.getOrDefault("geoTransform", geoTransform);
			projectionRef = attrs.get("projectionRef").toString();
		} catch (SAXException se) {
			// Prints the raw XML, decoded with a guessed charset, before rethrowing the parse
			// error.
			System.out.println(new String(bytes, TextUtilities.guessCharset(bytes)));
			throw se;
		}
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Enum.valueOf is case-sensitive and throws IllegalArgumentException for any element name
		// other than attributable, attribute or item.
		final State state = State.valueOf(qName);
		switch (state) {
		case attribute:
			key = attributes.getValue("key");
			startAttribute(attributes, attrs);
			break;
		default:
			break;
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		// Closing an attribute hands the saved key to endAttribute; closing an item calls endItem.
		final State state = State.valueOf(qName);
		switch (state) {
		case attribute:
			endAttribute(key, attrs);
			break;
		case item:
			endItem();
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the fixed keys first, then each array as indexed entries, then the remaining parsed
	 * attributes. With default scale, for example, the entries are scale0, scale1 and scale2, each
	 * "1.0". The four array keys are skipped in the copy because they were already written per
	 * index. fromGDAL is written last, so it overrides any entry of that name.
	 */
	public void getMetadata(Map<String, String> metadata) {
		metadata.put("sizeX", Integer.toString(getWidth()));
		metadata.put("sizeZ", Integer.toString(getHeight()));
		metadata.put("offX", "0");
		metadata.put("offZ", "0");
		
		double[] numbers = getOffset();
		for(int i=0;i<numbers.length;++i)
			metadata.put("offset"+i, Double.toString(numbers[i]));
		numbers = getScale();
		for(int i=0;i<numbers.length;++i)
			metadata.put("scale"+i, Double.toString(numbers[i]));
		numbers = getNoData();
		for(int i=0;i<numbers.length;++i)
			metadata.put("noDataValue"+i, Double.toString(numbers[i]));
		numbers = getGeoTransform();
		for(int i=0;i<numbers.length;++i)
			metadata.put("geoTransform"+i, Double.toString(numbers[i]));
		for(Map.Entry<String,Object> am : attrs.entrySet()){
			String name = am.getKey();
			if("offset".equals(name)
					|| "scale".equals(name)
					|| "noDataValue".equals(name)
					|| "geoTransform".equals(name))
				continue;
			// Entries already in the caller's map, or already written above, win over parsed
			// attributes with the same name.
			if(!metadata.containsKey(name))
				metadata.put(name, am.getValue().toString());
		}
		metadata.put("fromGDAL", "true");
	}
	
	public int getWidth() {
		return width;
	}

	public Class<? extends Frame> getFormat() {
		return format;
	}

	public boolean grey8() {
		return grey8;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * GREY16 gives 2, RGB8 3, RGBA8 and FLOAT32 4; a null format, which includes GREY8, gives 0.
	 */
	public int getBytesPerPixel() {
		if (format == Grey16Frame.class) {
			return 2 ;
		}
		if (format == RGB8Frame.class) {
			return 3 ;
		}
		if (format == RGBA8Frame.class || format == FloatFrame.class) {
			return 4 ;
		}
		return 0;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(TextUtilities.getShortName(format)).append(":").append(getWidth()).append("x")
				.append(getHeight()).toString();
	}

	public CoordSys getCoordSys() {
		try {
			// Returns null instead of throwing when the WKT cannot be turned into a coordinate
			// system.
			return CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.WKT, getProjectioRef());
		} catch (ProjectionException e) {
			return null;
		}
	}

	public String getProjectioRef() {
		return projectionRef;
	}

	public double[] getGeoTransform() {
		return geoTransform;
	}

	public String getUnit() {
		return unit;
	}

	public double[] getNoData() {
		return noData;
	}

	public double[] getOffset() {
		return offset;
	}

	public double[] getScale() {
		return scale;
	}

	enum State {
		attributable, attribute, item
	}

}
