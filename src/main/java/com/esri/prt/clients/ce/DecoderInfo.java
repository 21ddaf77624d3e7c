/*
 * Builds decoder metadata by SAX-parsing an XML document, given as bytes, into the fields of
 * AbstractDecoderInfo. The constructor runs the parse with this object as the handler. endElement
 * then copies the text collected for each closing element into the matching field, and checks that
 * the ID element equals the ID passed in.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.cgac.AbstractDecoderInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.corebounce.io.XML;
import org.corebounce.util.TextUtilities;
import org.xml.sax.SAXException;

public class DecoderInfo extends AbstractDecoderInfo
{
	public DecoderInfo(final String decoderID, final byte[] decoderInfoXML)
			throws SAXException, IOException, ParserConfigurationException
	{
		super(decoderID);

		try
		{
			// Null XML raises IOException before any parsing.
			if (decoderInfoXML == null)
			{
				throw new IOException("No info for '" + decoderID + "'");
			}
			XML.getSAXParser(false).parse(new ByteArrayInputStream(decoderInfoXML), this);
		}
		catch (final SAXException e)
		{
			// On a parse error the raw XML is printed, decoded with a guessed charset, before the
			// exception is rethrown.
			final String decoderInfoStr = new String(decoderInfoXML,
					TextUtilities.guessCharset(decoderInfoXML));
			System.out.println(decoderInfoStr);
			throw e;
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException
	{
		// valueOf throws IllegalArgumentException for any element name outside State, so the XML
		// may use only these names, with exact case.
		final State state = State.valueOf(qName);
		switch (state)
		{
		case ID:
			if (!id.equals(chars.toString()))
			{
				throw new IllegalArgumentException("ID mismatch. Expected '" + id + "' got '" + chars.toString()
						+ "'");
			}
			break;
		case Type:
			contentType = AbstractCodecInfo.ContentType.valueOf(chars.toString());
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
		case Extensions:
			setFileExts(chars.toString());
			break;
		case Merit:
			setMerit(chars.toString());
			break;
		case CanHandleEmbeddedResources:
			setCanHandleEmbeddedResources(chars.toString());
			break;
		default:
			break;
		}
	}

	/**
	 * The constants must match the element names exactly. none and DecoderInfo fall to the default
	 * case and set nothing.
	 */
	enum State
	{
		none,
		DecoderInfo,
		Type,
		ID,
		Name,
		Description,
		Icon,
		Extensions,
		Merit,
		CanHandleEmbeddedResources
	}
}
