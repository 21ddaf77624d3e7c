/* Stand-in for the host application's com.esri.cgac.AbstractCodecInfo: what is known of one of the
engine's encoders or decoders (id, name, description, content type, file extensions, merit, icons),
read from its info XML by a subclass. */
package com.esri.cgac;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.io.MIME;

public abstract class AbstractCodecInfo extends AbstractInfo {

	/** The kinds of content a codec reads or writes; the ordinals are shared with the engine. */
	public enum ContentType {
		CT_CGB, CT_GEOMETRY, CT_MATERIAL, CT_TEXTURE, CT_STRING, CT_TABLE, CT_SHAPETREE;

		public static ContentType valueOf(final int ordinal) {
			return values()[ordinal];
		}
	}

	protected final String id;
	protected String name = "";
	protected String description = "";
	protected ContentType contentType;

	private String[] fileExtensions = new String[0];
	private float merit;
	private String icons;

	public AbstractCodecInfo(final String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	/** The name, or the id when there is no name. */
	public String getEncoderName() {
		return name == null || name.isEmpty() ? id : name;
	}

	public String getDescription() {
		return description;
	}

	public ContentType getContentType() {
		return contentType;
	}

	/** The file extensions without dots. */
	public String[] getFileExtensions() {
		return fileExtensions;
	}

	/** The MIME types of the file extensions, without repeats, joined by ';'. */
	public String getMIMETypes() {
		final Set<String> types = new LinkedHashSet<>();
		for (final String ext : fileExtensions)
			types.add(MIME.getMIMEType(ext));
		return String.join(";", types);
	}

	public float getMerit() {
		return merit;
	}

	/** Extensions separated by ';', without dots. */
	public void setFileExts(final String exts) {
		final List<String> list = new ArrayList<>();
		for (final String ext : exts.split(";")) {
			final String e = ext.trim();
			if (!e.isEmpty())
				list.add(e);
		}
		fileExtensions = list.toArray(new String[list.size()]);
	}

	/** A float; empty text gives 0. */
	public void setMerit(final String merit) {
		final String m = merit.trim();
		this.merit = m.isEmpty() ? 0f : Float.parseFloat(m);
	}

	public void setIcons(final String icons) {
		this.icons = icons;
	}
}
