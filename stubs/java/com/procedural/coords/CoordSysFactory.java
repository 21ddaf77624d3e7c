/* Stand-in for the host application's com.procedural.coords.CoordSysFactory: builds a CoordSys from a
plain reading of a WKT string. */
package com.procedural.coords;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordSysFactory {

	public enum Format {
		WKT
	}

	private static final Pattern HEAD = Pattern.compile("^\\s*(PROJCS|GEOGCS)\\s*\\[\\s*\"([^\"]*)\"");
	private static final Pattern UNIT = Pattern.compile("UNIT\\s*\\[\\s*\"[^\"]*\"\\s*,\\s*([-+0-9.eE]+)");
	private static final Pattern MERCATOR = Pattern.compile("Pseudo.Mercator|Web.Mercator|Mercator_Auxiliary_Sphere",
			Pattern.CASE_INSENSITIVE);

	private static final CoordSys NULL_PROJECTION = new CoordSys("", false, 1, false);

	/**
	 * PROJCS["name", ... UNIT["metre",1.0]] gives a projected system with that name, its unit being the
	 * last UNIT; GEOGCS["name", ...] gives a geographic one. Anything else throws.
	 */
	public static CoordSys getCoordinateSystem(Format format, String wkt) throws ProjectionException {
		if (wkt == null) {
			throw new ProjectionException("no WKT");
		}
		final Matcher head = HEAD.matcher(wkt);
		if (!head.find() || !wkt.trim().endsWith("]")) {
			throw new ProjectionException("not a WKT coordinate system: " + wkt);
		}
		final String name = head.group(2);
		if (head.group(1).equals("GEOGCS")) {
			return new CoordSys(name, false, 1, false);
		}
		double toMeter = 1;
		final Matcher unit = UNIT.matcher(wkt);
		try {
			while (unit.find()) {
				toMeter = Double.parseDouble(unit.group(1));
			}
		} catch (NumberFormatException e) {
			throw new ProjectionException("bad UNIT in " + wkt);
		}
		return new CoordSys(name, true, toMeter, MERCATOR.matcher(wkt).find());
	}

	/** The identity system: not projected, unit 1 metre. */
	public static CoordSys getNullProjection() {
		return NULL_PROJECTION;
	}
}
