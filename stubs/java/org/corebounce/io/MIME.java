/* Stand-in for the host application's org.corebounce.io.MIME: file extensions and MIME types of the formats
the engine stand-in handles. */
package org.corebounce.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MIME {
	private static final String OCTET_STREAM = "application/octet-stream";

	/** Pairs of extension (without dot) and MIME type. */
	private static final String[][] TABLE = {
		{ "ppm", "image/x-portable-pixmap" },
		{ "pgm", "image/x-portable-graymap" },
		{ "tif", "image/tiff" },
		{ "tiff", "image/tiff" },
		{ "obj", "model/obj" },
		{ "cga", "text/x-cga" },
		{ "cgb", "application/x-cgb" },
	};

	private MIME() {
	}

	/** The extensions (without dot) of a MIME type, in table order; empty for an unknown type. */
	public static String[] getExtensionsForWithoutDot(final String mimeType) {
		final List<String> exts = new ArrayList<>();
		if (mimeType != null)
			for (final String[] e : TABLE)
				if (e[1].equalsIgnoreCase(mimeType.trim()))
					exts.add(e[0]);
		return exts.toArray(new String[0]);
	}

	/** The MIME type of an extension (without dot); "application/octet-stream" for an unknown one. */
	public static String getMIMEType(final String extWithoutDot) {
		if (extWithoutDot != null) {
			final String ext = extWithoutDot.toLowerCase(Locale.ROOT);
			for (final String[] e : TABLE)
				if (e[0].equals(ext))
					return e[1];
		}
		return OCTET_STREAM;
	}
}
