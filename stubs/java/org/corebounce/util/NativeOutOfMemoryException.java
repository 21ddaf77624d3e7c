/* Stand-in for the host application's org.corebounce.util.NativeOutOfMemoryException: thrown when
 * native code runs out of memory. */
package org.corebounce.util;

public class NativeOutOfMemoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public NativeOutOfMemoryException(final String message) {
		super(message);
	}
}
