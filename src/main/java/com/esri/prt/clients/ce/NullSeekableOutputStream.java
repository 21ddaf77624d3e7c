package com.esri.prt.clients.ce;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Discards all written data while tracking position and size, e.g. to
 * estimate where an object will be written.
 */
public class NullSeekableOutputStream extends OutputStream implements Seekable {
	/**
	 * size is the highest position ever written. Seeking past it does not grow it, but writing
	 * there does.
	 */
	private long pos, size;

	public NullSeekableOutputStream() {
		this.pos = this.size = 0;
	}

	@Override
	public void seek(long off, SeekDir dir) throws IOException {
		switch (dir) {
		case DIR_BEGIN:
			pos = off;
			break;
		case DIR_CURRENT:
			pos += off;
			break;
		case DIR_END:
			pos = size + off;
			break;
		}
		if (pos < 0)
			throw new IOException("Cannot seek beyond beginning of stream.");
	}

	@Override
	public long tell() throws IOException {
		return pos;
	}

	@Override
	public void write(int b) throws IOException {
		if (++pos > size)
			size = pos;
	}

	/**
	 * OutputStream's range write calls write(int) for each byte, so every write path moves the
	 * position.
	 */
	@Override
	public void write(byte[] b) throws IOException {
		pos += b.length;
		if (pos > size)
			size = pos;
	}

}
