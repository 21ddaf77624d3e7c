package com.esri.prt.clients.ce;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Pending bytes always belong at the channel's current position, so they are flushed before every
 * seek, and tell() adds them to the channel position.
 */
public class BufferedFileSeekableOutputStream extends OutputStream implements Seekable {

	/**
	 * The underlying output stream to be buffered.
	 */
	private final FileOutputStream	out;

	/**
	 * The internal buffer where data is stored.
	 */
	private byte					buf[];

	/**
	 * The number of valid bytes in the buffer. This value is always in the
	 * range 0 through buf.length; elements buf[0] through buf[count-1] contain
	 * valid byte data.
	 */
	private int						count;

	/**
	 * Creates a new buffered output stream writing to the named file with a
	 * buffer size of 8192 bytes.
	 * 
	 * @param name
	 *            the name of the file to write to.
	 */
	public BufferedFileSeekableOutputStream(String name) throws FileNotFoundException {
		this(name, 8192);
	}

	public BufferedFileSeekableOutputStream(String name, int size)
			throws FileNotFoundException {
		this(name != null ? new File(name) : null, size);
	}

	public BufferedFileSeekableOutputStream(File file)
			throws FileNotFoundException {
		this(file, 8192);
	}

	/**
	 * Creates a new buffered output stream writing to the specified file with
	 * the specified buffer size.
	 * 
	 * @param file
	 *            the file to write to.
	 * @param size
	 *            the buffer size.
	 * @exception IllegalArgumentException
	 *                if size <= 0.
	 */
	public BufferedFileSeekableOutputStream(File file, int size)
			throws FileNotFoundException {

		out = new FileOutputStream(file);

		if (size <= 0) {
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		buf = new byte[size];
	}

	/** Flush the internal buffer */
	private void flushBuffer() throws IOException {
		if (count > 0) {
			out.write(buf, 0, count);
			count = 0;
		}
	}

	/**
	 * Writes the specified byte to this buffered output stream.
	 * 
	 * @param b
	 *            the byte to be written.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public synchronized void write(int b) throws IOException {
		// Flushes only when the buffer is completely full, so a full buffer is written in one
		// call.
		if (count >= buf.length) {
			flushBuffer();
		}
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at
	 * offset <code>off</code> to this buffered output stream. Ordinarily this
	 * method stores bytes from the given array into this stream's buffer,
	 * flushing the buffer to the underlying output stream as needed. If the
	 * requested length is at least as large as this stream's buffer, however,
	 * then this method will flush the buffer and write the bytes directly to
	 * the underlying output stream. Thus redundant <code>BufferedOutputStream</code>s
	 * will not copy data unnecessarily.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public synchronized void write(byte b[], int off, int len)
			throws IOException {
		// A write at least as large as the buffer bypasses it. Pending bytes are flushed first so
		// output order is kept. With 8192 bytes of buffer, a write of 8192 or more goes straight
		// to the file.
		if (len >= buf.length) {
			/*
			 * If the request length exceeds the size of the output buffer,
			 * flush the output buffer and then write the data directly. In this
			 * way buffered streams will cascade harmlessly.
			 */
			flushBuffer();
			out.write(b, off, len);
			return;
		}
		// Flush when the data does not fit in the remaining space, e.g. count 8000, len 300: the
		// 8000 bytes are written, then 300 are copied in.
		if (len > buf.length - count) {
			flushBuffer();
		}
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	 * Flushes this buffered output stream. This forces any buffered output
	 * bytes to be flushed out to the underlying output stream.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public synchronized void flush() throws IOException {
		flushBuffer();
		out.flush();
	}

	/**
	 * Flush (if supported) and close underlying stream
	 */
	@Override
	public void close() throws IOException {
		// closes (and flushes before) even if flush fails
		try {
			// A flush failure is swallowed so the file is still closed.
			flush();
		} catch (IOException ignored) {
		}
		out.close();
	}

	/**
	 * Seek to a particular point in the buffered stream.
	 * 
	 * @param pos
	 *            The amount by which to seek
	 * @param dir
	 *            Method of seeking
	 */
	@Override
	public void seek(long pos, SeekDir dir) throws IOException {

		// Without this flush, pending bytes would be written at the new position instead of where
		// they were written logically.
		flushBuffer();

		FileChannel c = out.getChannel();

		switch (dir) {

		case DIR_BEGIN:
			break;

		case DIR_CURRENT:
			// After the flush the channel position equals the logical position, so relative seeks
			// are correct.
			pos += c.position();
			break;

		case DIR_END:
			pos += c.size();
			break;
		}

		// Moving past the end is allowed by FileChannel. A negative result throws
		// IllegalArgumentException.
		c.position(pos);
	}

	/**
	 * Return a tell pointer.
	 */
	@Override
	public long tell() throws IOException {
		// The pending bytes are counted without flushing, e.g. channel at 100 with 20 buffered
		// bytes gives 120.
		return out.getChannel().position() + (long) count;
	}
}
