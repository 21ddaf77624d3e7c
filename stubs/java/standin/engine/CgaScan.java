/* Part of the stand-in for the native engine: a plain line scan of a rule file (attributes, rules,
annotations, styles); no rule compiler. */
package standin.engine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class CgaScan {
	static final class Annot {
		final String name;
		final List<String[]> args;

		Annot(final String name, final List<String[]> args) {
			this.name = name;
			this.args = args;
		}
	}

	static final class Attr {
		final String name;
		final Object value;
		final String type;
		final List<Annot> annots;

		Attr(final String name, final Object value, final String type, final List<Annot> annots) {
			this.name = name;
			this.value = value;
			this.type = type;
			this.annots = annots;
		}
	}

	static final class Rule {
		final String name;
		final List<String[]> params;
		final String body;
		final List<Annot> annots;
		/** The index of the rule's first line in lines, its file's lines without comments. */
		final int line;
		final String[] lines;

		Rule(final String name, final List<String[]> params, final String body, final List<Annot> annots, final int line,
				final String[] lines) {
			this.name = name;
			this.params = params;
			this.body = body;
			this.annots = annots;
			this.line = line;
			this.lines = lines;
		}
	}

	static final String IDENT = "[A-Za-z_][A-Za-z0-9_.$]*";
	private static final Pattern ATTR = Pattern.compile("attr\\s+(" + IDENT + ")\\s*=\\s*(.*)");
	private static final Pattern RULE = Pattern.compile("(" + IDENT + ")\\s*(?:\\(([^)]*)\\))?\\s*-->(.*)");
	private static final Pattern IMPORT = Pattern.compile("import\\s+(" + IDENT + ")\\s*:\\s*\"([^\"]*)\".*");
	private static final Pattern STYLE = Pattern.compile("style\\s+(" + IDENT + ").*");
	private static final Pattern ANNOT = Pattern.compile("@(" + IDENT + ")\\s*");
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	final List<Attr> attrs = new ArrayList<>();
	final List<Rule> rules = new ArrayList<>();
	final List<Annot> fileAnnots = new ArrayList<>();
	/** The attributes whose value is no literal (the scan can't evaluate them). */
	final List<String> unevaluated = new ArrayList<>();
	/** {prefix, file} of each import line. */
	final List<String[]> imports = new ArrayList<>();

	/**
	 * Scans the file, then the files it imports (beside it): their attributes and rules follow its own, under the
	 * import's prefix. A file that can't be read is skipped with a warning.
	 */
	static CgaScan read(final String key) throws IOException {
		final CgaScan scan = parse(new String(bytes(key), StandardCharsets.UTF_8));
		for (final String[] imp : scan.imports) {
			final CgaScan imported;
			try {
				imported = read(beside(key, imp[1]));
			} catch (final IOException | URISyntaxException e) {
				Engine.log(Engine.LOG_WARNING, "Skipped import '" + imp[0] + "' of " + key + ": " + e);
				continue;
			}
			for (final Attr a : imported.attrs)
				scan.attrs.add(new Attr(imp[0] + "." + a.name, a.value, a.type, a.annots));
			for (final String u : imported.unevaluated)
				scan.unevaluated.add(imp[0] + "." + u);
			for (final Rule r : imported.rules)
				scan.rules.add(new Rule(imp[0] + "." + r.name, r.params, r.body, r.annots, r.line, r.lines));
		}
		return scan;
	}

	/** The key of a file named relative to the file of a key (a package entry stays in its package). */
	private static String beside(final String key, final String path) throws URISyntaxException {
		final URI relative = new URI(null, path, null);
		if (key.startsWith("rpk:")) {
			final int bang = key.lastIndexOf("!/");
			return key.substring(0, bang + 1) + new URI("rpk:/" + key.substring(bang + 2)).resolve(relative).getRawPath();
		}
		if (key.startsWith("file:"))
			return new URI(key).resolve(relative).toString();
		return new File(new File(key).getParentFile(), path).getPath();
	}

	/** The bytes a key names: a file: URI, a plain path, or rpk:<container key>!/<entry path> (nests). */
	static byte[] bytes(final String key) throws IOException {
		if (key.startsWith("rpk:")) {
			final int bang = key.lastIndexOf("!/");
			if (bang < 0)
				throw new IOException("Bad package key " + key);
			final String entry = decode(key.substring(bang + 2));
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes(key.substring(4, bang))))) {
				for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
					if (!e.isDirectory() && e.getName().equals(entry))
						return in.readAllBytes();
			}
			throw new FileNotFoundException(key);
		}
		return Files.readAllBytes(file(key).toPath());
	}

	/** The local file a file: URI or plain path names. */
	static File file(final String key) throws IOException {
		if (key.startsWith("file:")) {
			try {
				return new File(new URI(key).getPath());
			} catch (final Exception e) {
				throw new IOException("Bad file URI " + key, e);
			}
		}
		return new File(key);
	}

	static InputStream open(final String key) throws IOException {
		return new ByteArrayInputStream(bytes(key));
	}

	private static String decode(final String path) {
		try {
			return new URI("rpk:/" + path).getPath().substring(1);
		} catch (final Exception e) {
			return path;
		}
	}

	/**
	 * Unlike the native engine, which compiles the rule file, this recognises only attribute
	 * lines, one-line rule headers, imports, styles and annotations, line by line. Any other line
	 * is taken as more body of the rule before it.
	 */
	@SuppressWarnings("unchecked")
	static CgaScan parse(final String text) {
		final CgaScan scan = new CgaScan();
		final String[] lines = stripComments(text).split("\r\n|\r|\n", -1);
		List<Annot> pending = new ArrayList<>();
		String style = null;
		final List<Object[]> rules = new ArrayList<>(); // {name, params, body StringBuilder, annots, line}
		StringBuilder body = null;
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].trim();
			if (line.isEmpty())
				continue;
			if (line.startsWith("@")) {
				body = null;
				Matcher m = ANNOT.matcher(line);
				while (m.lookingAt()) {
					final String name = "@" + m.group(1);
					line = line.substring(m.end());
					List<String[]> args = Collections.emptyList();
					if (line.startsWith("(")) {
						final int close = closing(line);
						args = args(line.substring(1, close));
						line = line.substring(Math.min(line.length(), close + 1)).trim();
					}
					pending.add(new Annot(name, args));
					m = ANNOT.matcher(line);
				}
				if (line.isEmpty())
					continue;
			}
			final Matcher attr = ATTR.matcher(line);
			final Matcher rl = RULE.matcher(line);
			final Matcher st = STYLE.matcher(line);
			final Matcher imp = IMPORT.matcher(line);
			if (attr.matches() || rl.matches() || st.matches() || imp.matches())
				body = null;
			if (attr.matches()) {
				final Object[] v = literal(attr.group(2).trim());
				final String name = style == null ? attr.group(1) : style + "$" + attr.group(1);
				if (v != null)
					scan.attrs.add(new Attr(name, v[1], (String) v[0], pending));
				else
					scan.unevaluated.add(name);
				pending = new ArrayList<>();
			} else if (rl.matches()) {
				final List<String[]> params = new ArrayList<>();
				if (rl.group(2) != null)
					for (final String p : split(rl.group(2))) {
						final String[] w = p.trim().split("\\s+");
						if (w.length == 1 && !w[0].isEmpty())
							params.add(new String[] { "float", w[0] });
						else if (w.length >= 2)
							params.add(new String[] { w[0], w[w.length - 1] });
					}
				body = new StringBuilder(rl.group(3));
				rules.add(new Object[] { rl.group(1), params, body, pending, n });
				pending = new ArrayList<>();
			} else if (imp.matches()) {
				scan.imports.add(new String[] { imp.group(1), imp.group(2) });
			} else if (st.matches()) {
				style = "Default".equals(st.group(1)) ? null : st.group(1);
				scan.fileAnnots.addAll(pending);
				pending = new ArrayList<>();
			} else {
				scan.fileAnnots.addAll(pending);
				pending = new ArrayList<>();
				if (body != null)
					body.append('\n').append(line);
			}
		}
		for (final Object[] r : rules)
			scan.rules.add(new Rule((String) r[0], (List<String[]>) r[1], r[2].toString().trim(), (List<Annot>) r[3], (Integer) r[4], lines));
		scan.fileAnnots.addAll(pending);
		return scan;
	}

	Attr attr(final String name) {
		for (final Attr a : attrs)
			if (a.name.equals(name))
				return a;
		return null;
	}

	Rule rule(final String name) {
		for (final Rule r : rules)
			if (r.name.equals(name))
				return r;
		return null;
	}

	boolean calls(final String function) {
		final Pattern p = Pattern.compile("(?<![A-Za-z0-9_.$])" + Pattern.quote(function) + "\\s*\\(");
		for (final Rule r : rules)
			if (p.matcher(blankStrings(r.body)).find())
				return true;
		return false;
	}

	/** {type word, value} of a literal: Double, String or Boolean; null when it is no literal. */
	static Object[] literal(final String s) {
		// Only plain literals get a value here. An attribute set to an expression lands in
		// unevaluated, where the native engine would evaluate it.
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") && closingQuote(s, 0) == s.length() - 1)
			return new Object[] { "string", unescape(s.substring(1, s.length() - 1)) };
		if (s.equals("true") || s.equals("false"))
			return new Object[] { "bool", Boolean.valueOf(s) };
		if (NUMBER.matcher(s).matches())
			return new Object[] { "float", Double.valueOf(s) };
		return null;
	}

	private static List<String[]> args(final String text) {
		final List<String[]> result = new ArrayList<>();
		if (text.trim().isEmpty())
			return result;
		for (String a : split(text)) {
			a = a.trim();
			String key = null;
			final Matcher m = Pattern.compile("(" + IDENT + ")\\s*=(.*)").matcher(a);
			if (m.matches() && !a.startsWith("\"")) {
				key = m.group(1);
				a = m.group(2).trim();
			}
			final Object[] v = literal(a);
			if (v == null)
				result.add(new String[] { key, "string", a });
			else if (v[1] instanceof String)
				result.add(new String[] { key, "string", (String) v[1] });
			else
				result.add(new String[] { key, (String) v[0], a });
		}
		return result;
	}

	/** Splits at top-level commas (outside quotes and brackets). */
	private static List<String> split(final String text) {
		final List<String> parts = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '"')
				i = closingQuote(text, i);
			else if (c == '(' || c == '[' || c == '{')
				depth++;
			else if (c == ')' || c == ']' || c == '}')
				depth--;
			else if (c == ',' && depth == 0) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	/** Index of the ')' that closes the '(' at index 0 (outside quotes), or the length. */
	private static int closing(final String text) {
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '"')
				i = closingQuote(text, i);
			else if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				return i;
		}
		return text.length();
	}

	/** Index of the quote closing the one at open (backslash escapes), or the last index. */
	private static int closingQuote(final String text, final int open) {
		for (int i = open + 1; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '\\')
				i++;
			else if (c == '"')
				return i;
		}
		return text.length() - 1;
	}

	private static String unescape(final String s) {
		final StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				if (c == 'n')
					c = '\n';
				else if (c == 't')
					c = '\t';
			}
			b.append(c);
		}
		return b.toString();
	}

	private static String stripComments(final String text) {
		final StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '"') {
				final int end = Math.min(closingQuote(text, i), text.length() - 1);
				b.append(text, i, end + 1);
				i = end;
			} else if (c == '#' || (c == '/' && text.startsWith("//", i))) {
				while (i + 1 < text.length() && text.charAt(i + 1) != '\n' && text.charAt(i + 1) != '\r')
					i++;
			} else if (c == '/' && text.startsWith("/*", i)) {
				final int end = text.indexOf("*/", i + 2);
				for (int k = i; k < (end < 0 ? text.length() : end + 2); k++)
					if (text.charAt(k) == '\n')
						b.append('\n');
				i = end < 0 ? text.length() : end + 1;
			} else
				b.append(c);
		}
		return b.toString();
	}

	static String blankStrings(final String text) {
		final StringBuilder b = new StringBuilder(text);
		for (int i = 0; i < b.length(); i++)
			if (b.charAt(i) == '"') {
				final int end = closingQuote(text, i);
				for (int k = i + 1; k < end; k++)
					b.setCharAt(k, ' ');
				i = end;
			}
		return b.toString();
	}
}
