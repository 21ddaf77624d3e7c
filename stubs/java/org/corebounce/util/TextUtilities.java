/* Stand-in for the host application's org.corebounce.util.TextUtilities: text helpers, with the
 * members the plug-in calls. */
package org.corebounce.util;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.resources.IFile;

public final class TextUtilities {
	private TextUtilities() {
	}

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Splits at every separator. Empty tokens between separators are kept, trailing empty tokens
	 * are dropped, and the empty string gives no tokens (like String.split).
	 */
	public static String[] split(final String s, final char separator) {
		final List<String> tokens = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == separator) {
				tokens.add(s.substring(start, i));
				start = i + 1;
			}
		}
		tokens.add(s.substring(start));
		int n = tokens.size();
		while (n > 0 && tokens.get(n - 1).isEmpty())
			n--;
		return tokens.subList(0, n).toArray(new String[n]);
	}

	/** The canonical instance of the text; null stays null. */
	public static String intern(final String s) {
		return s == null ? null : s.intern();
	}

	public static String intern(final StringBuilder sb) {
		return sb.toString().intern();
	}

	public static String intern(final char[] cs) {
		return new String(cs).intern();
	}

	/** Lower-case hex digits, two per byte. */
	public static String toHex(final byte[] bytes) {
		return toHex(bytes, 0, bytes.length);
	}

	/** Lower-case hex digits of length bytes starting at offset. */
	public static String toHex(final byte[] bytes, final int offset, final int length) {
		final StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++)
			sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
		return sb.toString();
	}

	/** s without any occurrence of toRemove. */
	public static String remove(final String s, final String toRemove) {
		return s.replace(toRemove, "");
	}

	/** A DecimalFormat for pattern that always uses '.' as decimal separator. */
	public static DecimalFormat decimalFormat(final String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
	}

	/** The text after the last '.' of the last path segment; "" if there is none. */
	public static String getFileExtensionWithoutDot(final String name) {
		final int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		final int dot = name.lastIndexOf('.');
		return dot > slash ? name.substring(dot + 1) : "";
	}

	/** True if name's extension equals ext (with or without its dot), ignoring case. */
	public static boolean hasFileExtension(final String name, final String ext) {
		final String e = ext.startsWith(".") ? ext.substring(1) : ext;
		return getFileExtensionWithoutDot(name).equalsIgnoreCase(e);
	}

	public static boolean hasFileExtension(final String name, final String[] exts) {
		for (final String ext : exts)
			if (hasFileExtension(name, ext))
				return true;
		return false;
	}

	public static boolean hasFileExtension(final IFile file, final String[] exts) {
		return hasFileExtension(file.getName(), exts);
	}

	/**
	 * Splits path at its last '/': appends the part before it (without the '/') to parent and
	 * returns the part after it. Without a '/', nothing is appended and path is returned.
	 */
	public static String getParentPathAndName(final String path, final StringBuilder parent) {
		final int slash = path.lastIndexOf('/');
		if (slash < 0)
			return path;
		parent.append(path, 0, slash);
		return path.substring(slash + 1);
	}

	/** Strips a Windows long-path prefix: \\?\UNC\server\x becomes \\server\x, \\?\C:\x becomes C:\x. */
	public static String removeWinLongPathPrefix(final String path) {
		if (path.startsWith("\\\\?\\UNC\\"))
			return "\\\\" + path.substring(8);
		if (path.startsWith("\\\\?\\"))
			return path.substring(4);
		return path;
	}

	/** The class name without its package, e.g. "CEClient$5"; "null" for null. */
	public static String getShortClassName(final Object o) {
		return o == null ? "null" : getShortName(o.getClass());
	}

	public static String getShortName(final Class<?> cls) {
		final String name = cls.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** Like String.valueOf, but arrays, collections and maps show their elements, recursively. */
	public static String toString(final Object o) {
		if (o == null)
			return "null";
		if (o.getClass().isArray()) {
			final StringBuilder sb = new StringBuilder("[");
			final int n = Array.getLength(o);
			for (int i = 0; i < n; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(toString(Array.get(o, i)));
			}
			return sb.append(']').toString();
		}
		if (o instanceof Collection) {
			final StringBuilder sb = new StringBuilder("[");
			boolean first = true;
			for (final Object e : (Collection<?>)o) {
				if (!first)
					sb.append(", ");
				first = false;
				sb.append(toString(e));
			}
			return sb.append(']').toString();
		}
		if (o instanceof Map) {
			final StringBuilder sb = new StringBuilder("{");
			boolean first = true;
			for (final Map.Entry<?, ?> e : ((Map<?, ?>)o).entrySet()) {
				if (!first)
					sb.append(", ");
				first = false;
				sb.append(toString(e.getKey())).append('=').append(toString(e.getValue()));
			}
			return sb.append('}').toString();
		}
		return o.toString();
	}

	/**
	 * The charset the bytes are most likely in: UTF-16 or UTF-8 by byte-order mark, else UTF-8 if
	 * they decode as such, else ISO-8859-1.
	 */
	public static Charset guessCharset(final byte[] bytes) {
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)
			return StandardCharsets.UTF_16BE;
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)
			return StandardCharsets.UTF_16LE;
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return StandardCharsets.UTF_8;
		} catch (final CharacterCodingException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}
}
