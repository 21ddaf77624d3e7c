/* Stand-in for the host application's com.esri.lang.cga.CGAFileResolver: tells rule source files
(.cga) and their visual form (.vcga) by file extension. */
package com.esri.lang.cga;

import java.util.Locale;

import org.corebounce.io.XFile;

public class CGAFileResolver {

	public static boolean isCGAFile(final XFile file) {
		return hasExtension(file, ".cga");
	}

	public static boolean isVCGAFile(final XFile file) {
		return hasExtension(file, ".vcga");
	}

	private static boolean hasExtension(final XFile file, final String ext) {
		final String name = file.getName();
		return name != null && name.toLowerCase(Locale.ROOT).endsWith(ext);
	}
}
