/* Stand-in for the host application's org.corebounce.util.BufferUtilities: buffer helpers, with the
 * members the plug-in calls. */
package org.corebounce.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BufferUtilities {
	private BufferUtilities() {
	}

	/** A direct buffer in the default (big-endian) byte order. */
	public static ByteBuffer allocateDirect(final int size) {
		return ByteBuffer.allocateDirect(size);
	}

	/** The MD5 digest of the buffer's remaining bytes; the buffer's position is not moved. */
	public static byte[] md5(final ByteBuffer buffer) {
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buffer.duplicate());
			return md.digest();
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
