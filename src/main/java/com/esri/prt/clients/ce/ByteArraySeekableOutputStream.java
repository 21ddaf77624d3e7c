package com.esri.prt.clients.ce;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * pos is the next write offset and count the highest offset ever written. Seeking back and writing
 * overwrites bytes without shrinking count.
 */
public class ByteArraySeekableOutputStream extends OutputStream implements Seekable {
	/**
	 * The buffer where data is stored.
	 */
	private byte	buf[];

	/**
	 * The number of valid bytes in the buffer.
	 */
	private int		count	= 0;

	private int		pos		= 0;

	/**
	 * Creates a new byte array output stream. The buffer capacity is initially
	 * 32 bytes, though its size increases if necessary.
	 */
	public ByteArraySeekableOutputStream() {
		this(32);
	}

	/**
	 * Creates a new byte array output stream, with a buffer capacity of the
	 * specified size, in bytes.
	 * 
	 * @param size
	 *            the initial size.
	 * @exception IllegalArgumentException
	 *                if size is negative.
	 */
	public ByteArraySeekableOutputStream(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: " + size);
		}
		buf = new byte[size];
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 * 
	 * @param b
	 *            the byte to be written.
	 */
	@Override
	public synchronized void write(int b) {
		int newcount = pos + 1;
		// count only grows. Writing behind the end leaves it unchanged.
		if (newcount >= count) {
			prepareWrite(newcount);
		}
		buf[pos] = (byte) b;
		pos++;
	}

	/**
	 * Prepare a write operation of size count
	 */
	protected void prepareWrite(int newcount) {
		if (newcount > buf.length) {
			// Grows to twice the capacity or the needed size, whichever is larger: from 32 bytes,
			// a write ending at 40 gives 64, one ending at 100 gives 100. With capacity 0,
			// doubling gives 0, so newcount wins.
			buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newcount));
		}
		this.count = newcount;
	}

	@Override
	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at
	 * offset <code>off</code> to this byte array output stream.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 */
	@Override
	public synchronized void write(byte b[], int off, int len) {
		// The (off + len) < 0 test catches int overflow of the end offset.
		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length)
				|| ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		if (pos + len >= count) {
			prepareWrite(pos + len);
		}
		System.arraycopy(b, off, buf, pos, len);
		pos += len;
	}

	@Override
	public void flush() throws IOException {
		// no effect
	}

	@Override
	public void close() throws IOException {
		buf = null;
		count = 0;
		pos = 0;
	}

	/**
	 * Seek to a particular point in the stream.
	 * 
	 * @param pos
	 *            The amount by which to seek
	 * @param dir
	 *            Method of seeking
	 * @throws IOException
	 */
	@Override
	public void seek(long pos, SeekDir dir) throws IOException {

		switch (dir) {

		case DIR_BEGIN:
			break;

		case DIR_CURRENT:
			pos += (long) this.pos;
			break;

		case DIR_END:
			pos += (long) this.count;
			break;
		}

		// Seeking forward past count is allowed. Bytes skipped that way are never written and stay
		// zero in getWrittenBytes().
		if (pos < 0l) {
			throw new IOException("Cannot seek beyond beginning of stream.");
		}
		if (pos > Integer.MAX_VALUE) {
			throw new IOException(
					"Stream position resulting from seeking is too large.");
		}

		this.pos = (int) pos;
	}

	/**
	 * Return a tell pointer.
	 * 
	 * @return the next write position.
	 */
	@Override
	public long tell() throws IOException {
		return pos;
	}

	public byte[] getWrittenBytes() {
		// Returns a copy trimmed to count, or the internal array itself when it is exactly full,
		// so the result may share storage with the stream.
		if (buf.length > count)
			return Arrays.copyOf(buf, count);
		return buf;
	}
}
