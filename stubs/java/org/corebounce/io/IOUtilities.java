/* Stand-in for the host application's org.corebounce.io.IOUtilities: file and stream helpers, with the members
the plug-in calls. */
package org.corebounce.io;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IOUtilities {
	private static final int CHUNK = 64 * 1024;

	private IOUtilities() {
	}

	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** Deletes a file or a folder with its contents; true when nothing is left. */
	public static boolean delete(final File file) {
		if (file == null)
			return true;
		final File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null)
			for (final File child : children)
				delete(child);
		return file.delete() || !file.exists();
	}

	public static boolean isReadable(final File file) {
		return file != null && file.isFile() && file.canRead();
	}

	/** Reads the stream to its end. */
	public static byte[] readFully(final InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static void closeWithoutException(final Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (final IOException ignore) {
			// closing is best effort
		}
	}

	/** Fills the buffer's remaining bytes from the stream (the position moves to the limit). */
	public static void copy(final DataInputStream in, final ByteBuffer buf) throws IOException {
		final byte[] chunk = new byte[Math.min(CHUNK, Math.max(buf.remaining(), 1))];
		while (buf.hasRemaining()) {
			final int n = Math.min(chunk.length, buf.remaining());
			in.readFully(chunk, 0, n);
			buf.put(chunk, 0, n);
		}
	}

	/** Writes the buffer's remaining bytes to the stream; the buffer's position is left as it was. */
	public static void copy(final ByteBuffer buf, final DataOutputStream out) throws IOException {
		final ByteBuffer src = buf.duplicate();
		final byte[] chunk = new byte[Math.min(CHUNK, Math.max(src.remaining(), 1))];
		while (src.hasRemaining()) {
			final int n = Math.min(chunk.length, src.remaining());
			src.get(chunk, 0, n);
			out.write(chunk, 0, n);
		}
	}

	/** Creates the file when missing and sets its modification time to now. */
	public static void touch(final File file) {
		try {
			if (!file.exists())
				file.createNewFile();
			file.setLastModified(System.currentTimeMillis());
		} catch (final IOException ignore) {
			// the time stamp is only a hint
		}
	}
}
