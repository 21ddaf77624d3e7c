/* Stand-in for the host application's com.procedural.coords.MetaDataParser: reads the coordinate system
and alpha value from image metadata. */
package com.procedural.coords;

import java.io.File;
import java.util.Map;

public class MetaDataParser {

	/** The system of the metadata's projectionRef WKT, or null when there is none or it is unusable. */
	public static CoordSys getCS(File file, Map<String, String> metaData, Object hint) {
		final String wkt = metaData == null ? null : metaData.get("projectionRef");
		if (wkt == null || wkt.isEmpty()) {
			return null;
		}
		try {
			return CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.WKT, wkt);
		} catch (ProjectionException e) {
			return null;
		}
	}

	/** The metadata's alpha value, 1 when absent or not a number. */
	public static float getAlphaValue(Map<String, String> metaData) {
		final String alpha = metaData == null ? null : metaData.get("alpha");
		if (alpha != null) {
			try {
				return Float.parseFloat(alpha.trim());
			} catch (NumberFormatException e) {
				// fall through
			}
		}
		return 1f;
	}
}
