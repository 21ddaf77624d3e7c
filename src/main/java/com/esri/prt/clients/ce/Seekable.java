/*
 * Declares stream positioning: tell reports the current offset and seek moves it relative to the
 * beginning, the current position or the end.
 */
package com.esri.prt.clients.ce;

import java.io.IOException;

public interface Seekable {

	static enum SeekDir
	{
		DIR_BEGIN,
		DIR_CURRENT,
		DIR_END;
		public static SeekDir valueOf(int i) {
			return SeekDir.values()[i];
		};
	}
	
	long tell() throws IOException;
	
	void seek(long pos, SeekDir dir) throws IOException;
}
