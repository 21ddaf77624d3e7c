/* Part of the stand-in for the native engine: generation (_generate and the per-shape result getters) and the
 * occlusion set natives. No rule compiler: a shape's outputs come from its initial mesh and a line scan of its
 * rule file (attribute literals, print/report calls of the start rule, undefined identifiers in them). */
package standin.engine;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.util.NativeOutOfMemoryException;

import com.esri.prt.clients.ce.AbstractCallbacks;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.ImmutableShapeTree;
import com.esri.prt.clients.ce.MeshWrapper;

public final class Generator {

	static final String ATTR_EVAL = "com.esri.prt.core.AttributeEvalEncoder";
	static final String PRINT = "com.esri.prt.core.CGAPrintEncoder";
	static final String ERROR = "com.esri.prt.core.CGAErrorEncoder";
	static final String REPORT = "com.esri.prt.core.CGAReportEncoder";
	static final String GEOMETRY = "com.esri.prt.codecs.ce.GeometryEncoder";
	static final String ATTR_USAGE = "com.esri.prt.codecs.ce.AttributeUsageEncoder";
	static final String RENDER = "com.esri.prt.codecs.ce.RenderEncoder";
	static final String SHAPE_RENDER = "com.esri.prt.codecs.ce.ShapeRenderEncoder";
	static final String SHAPE_TREE = "com.esri.prt.codecs.ce.ShapeTreeEncoder";

	static final String KEY_RULE_FILE = "/ce/rule/ruleFile";
	static final String KEY_START_RULE = "/ce/rule/startRule";
	static final String KEY_NAME = "/ce/rule/name";
	/** The key under which an attribute that can't be evaluated is reported (its name as the value). */
	static final String INVALID = "#EVAL_INVALID#";

	// CGAErrorLevel ordinal of CGAERROR
	static final int CGAERROR = 0;
	// Status ordinals
	static final int NO_RULEFILE = 31, CANCELED = 37, UNKNOWN_RULE = 39;
	// ContentType ordinal of CT_GEOMETRY, StringEncoding UTF8, OpenMode ALWAYS and IF_NOT_EXISTING, SeekDir
	static final int CT_GEOMETRY = 1, UTF8 = 1, ALWAYS = 0, IF_NOT_EXISTING = 1, SEEK_BEGIN = 0, SEEK_END = 2;

	/** The results of the last _generate per callbacks handle, read by the getters after the call. */
	private static final Map<Long, Result> RESULTS = new HashMap<>();

	private static OcclusionQuery lastQuery;

	private Generator() {
	}

	/** One generated shape. */
	private static final class Shape {
		final int index;
		final String name;
		final double[] vertices;
		final int[] indices;
		final int[] counts;
		final int[] holes;
		final float[] bbox;
		ImmutableShapeTree tree;
		long pickerEntry;

		Shape(final int index, final String name, final double[] vertices, final int[] indices, final int[] counts, final int[] holes) {
			this.index = index;
			this.name = name;
			this.vertices = vertices;
			this.indices = indices;
			this.counts = counts;
			this.holes = holes;
			this.bbox = bbox(vertices);
		}

		MeshWrapper mesh() {
			final float[] v = new float[vertices.length];
			for (int k = 0; k < v.length; k++) {
				v[k] = (float) vertices[k];
			}
			return new MeshWrapper(name, v, indices.clone(), null, null, counts.clone(), holes.clone(), new String[] { null },
					new int[] { 0 });
		}
	}

	private static final class Result {
		final Shape[] shapes;
		final Set<String> encoders;
		final long picker;

		Result(final int n, final Set<String> encoders, final long picker) {
			this.shapes = new Shape[n];
			this.encoders = encoders;
			this.picker = picker;
		}
	}

	/** What a normal (not occluder) slice received for occlusion: per shape the set handles it queried and its occluder handle. */
	public static final class OcclusionQuery {
		public final long[][] sets;
		public final long[] occluders;

		OcclusionQuery(final long[][] sets, final long[] occluders) {
			this.sets = sets;
			this.occluders = occluders;
		}
	}

	/** The occlusion handles the most recent _generate of a normal slice received (null before any). */
	public static synchronized OcclusionQuery lastOcclusionQuery() {
		return lastQuery;
	}

	static final class OcclusionSet {
		final Set<Long> occluders = new HashSet<>();
	}

	static final class Occluder {
		final float[] bbox;

		Occluder(final float[] bbox) {
			this.bbox = bbox;
		}
	}

	// --- callbacks (package-private methods of AbstractCallbacks, called through reflection)

	private static final class Cb {
		static final Method PROGRESS = m("_progress", float.class);
		static final Method GENERATE_ERROR = m("_generateError", int.class, int.class, char[].class);
		static final Method CGA_ERROR = m("_cgaError", int.class, int.class, int.class, int.class, int.class, char[].class);
		static final Method ASSET_ERROR = m("_assetError", int.class, int.class, char[].class, char[].class, char[].class);
		static final Method PRINT = m("_cgaPrint", int.class, int.class, char[].class);
		static final Method REPORT_BOOL = m("_cgaReportBool", int.class, int.class, char[].class, boolean.class);
		static final Method REPORT_FLOAT = m("_cgaReportFloat", int.class, int.class, char[].class, double.class);
		static final Method REPORT_STRING = m("_cgaReportString", int.class, int.class, char[].class, char[].class);
		static final Method EVAL_BOOL = m("_evalBool", int.class, int.class, char[].class, boolean.class);
		static final Method EVAL_FLOAT = m("_evalFloat", int.class, int.class, char[].class, double.class);
		static final Method EVAL_STRING = m("_evalString", int.class, int.class, char[].class, char[].class);
		static final Method EVAL_BOOL_ARRAY = m("_evalBoolArray", int.class, int.class, char[].class, boolean[].class, int.class);
		static final Method EVAL_FLOAT_ARRAY = m("_evalFloatArray", int.class, int.class, char[].class, double[].class, int.class);
		static final Method EVAL_STRING_ARRAY = m("_evalStringArray", int.class, int.class, char[].class, String[].class, int.class);
		static final Method READ_ATTRIBUTES = m("_addReadAttributes", int.class, char[].class, int[].class);
		static final Method ADD_MODEL = m("_addModel", int.class, long.class, long.class, float[].class);
		static final Method CAN_SEEK = m("_canSeek");
		static final Method OPEN = m("_open", char[].class, int.class, char[].class, int.class, int.class);
		static final Method WRITE = m("_write", long.class, char[].class);
		static final Method SEEK = m("_seek", long.class, long.class, int.class);
		static final Method TELL = m("_tell", long.class);
		static final Method CLOSE = m("_close", long.class, int[].class);
		static final Method LOG_STATS = m("_logStats", long.class, int[].class, int.class, String[].class, boolean[].class, String[].class,
				int[].class, String[].class, double[].class, String[].class, String[].class, String[].class, boolean[][].class, String[].class,
				int[][].class, String[].class, double[][].class, String[].class, String[][].class);
		static final Field INTERSECTOR = f("intersector");
		static final Field PICKER = f("picker");

		private static Method m(final String name, final Class<?>... params) {
			return Engine.method(AbstractCallbacks.class, name, params);
		}

		private static Field f(final String name) {
			try {
				final Field f = AbstractCallbacks.class.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (final NoSuchFieldException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static long handleField(final Field f, final Object cb) {
		try {
			return f.getLong(cb);
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// --- _generate

	static int _generate(final long callbacks, final long cache, final char[] strChars, final int[] strStarts, final char[] fileChars,
			final int[] fileStarts, final double[] vertices, final int[] indices, final int[] faceCounts, final int[] holes,
			final int[] holesPerMesh, final double[] uvs0, final double[] uvs1, final double[] uvs2, final int[] uvIndices0,
			final int[] uvIndices1, final int[] uvIndices2, final int[] textureStartFaces, final int[] textureRefs,
			final int[] texturesPerMesh, final int[] vertexCounts, final int[] indexCounts, final int[] uvCounts0, final int[] uvCounts1,
			final int[] uvCounts2, final int[] uvIndexCounts0, final int[] uvIndexCounts1, final int[] uvIndexCounts2,
			final int[] facesPerMesh, final long occlusionTarget, final long[] querySets, final long[] querySetCounts,
			final long[] occluders, final int[] bkeys, final byte[] bvals, final int[] bcount, final int[] bstarts, final int[] ikeys,
			final int[] ivals, final int[] icount, final int[] istarts, final int[] dkeys, final double[] dvals, final int[] dcount,
			final int[] dstarts, final int[] skeys, final int[] svals, final int[] scount, final int[] sstarts, final int[] resolveMap,
			final int[] projectCounts, final int[] shapeProjects, final int[] encoderIds) {
		final Object cb = Engine.callbacks(callbacks);
		if (cb == null) {
			return Engine.ILLEGAL_CALLBACK_OBJECT;
		}
		final int n = facesPerMesh.length;
		final String[] strings = strings(strChars, strStarts);
		final List<Map<String, Object>> maps = maps(strings, bkeys, bvals, bcount, bstarts, ikeys, ivals, icount, istarts, dkeys, dvals,
				dcount, dstarts, skeys, svals, scount, sstarts);
		final String[] encoders = new String[encoderIds.length];
		for (int k = 0; k < encoders.length; k++) {
			encoders[k] = strings[encoderIds[k]];
		}
		final Map<String, Object> genOptions = map(maps, n + encoders.length);
		final Set<String> listed = new HashSet<>(Arrays.asList(encoders));
		final boolean trackRead = listed.contains(ATTR_USAGE) || Boolean.TRUE.equals(genOptions.get("trackReadAttributes"));

		final Result result = new Result(n, listed, handleField(Cb.PICKER, cb));
		final long intersector = handleField(Cb.INTERSECTOR, cb);
		synchronized (Generator.class) {
			for (final Iterator<Long> it = RESULTS.keySet().iterator(); it.hasNext();) {
				if (Engine.callbacks(it.next()) == null) {
					it.remove();
				}
			}
			RESULTS.put(callbacks, result);
		}

		// A normal slice's occlusion inputs are only recorded for lastOcclusionQuery. Nothing in
		// this stub tests a shape against the occluders, as the native engine's occlusion queries
		// do.
		if (occlusionTarget == 0) {
			final long[][] sets = new long[n][];
			final long[] occ = new long[n];
			int q = 0;
			for (int i = 0; i < n; i++) {
				final int c = querySets == null || querySetCounts == null ? 0 : (int) querySetCounts[i];
				sets[i] = c == 0 ? new long[0] : Arrays.copyOfRange(querySets, q, q + c);
				q += c;
				occ[i] = occluders == null ? 0 : occluders[i];
			}
			synchronized (Generator.class) {
				lastQuery = new OcclusionQuery(sets, occ);
			}
		}

		final List<Object> ruleFiles = new ArrayList<>();
		boolean canceled = false;
		int vo = 0, io = 0, fo = 0, ho = 0;
		for (int i = 0; i < n; i++) {
			final int nv = vertexCounts[i], ni = indexCounts[i], nf = facesPerMesh[i], nh = holesPerMesh[i];
			final Map<String, Object> attrs = map(maps, i);
			final Object name = attrs.get(KEY_NAME);
			final Shape shape = new Shape(i, name instanceof String ? (String) name : "shape" + i, Arrays.copyOfRange(vertices, vo, vo + nv),
					Arrays.copyOfRange(indices, io, io + ni), Arrays.copyOfRange(faceCounts, fo, fo + nf), Arrays.copyOfRange(holes, ho, ho + nh));
			vo += nv;
			io += ni;
			fo += nf;
			ho += nh;

			final int continuation = (Integer) Engine.invoke(Cb.PROGRESS, cb, 100f * i / n);
			if (continuation != 0) {
				canceled = continuation == 2;
				break;
			}
			final CgaScan scan = ruleFile(cb, i, attrs, fileChars, fileStarts, resolveMap, projectCounts,
					shapeProjects != null && i < shapeProjects.length ? shapeProjects[i] : -1);
			if (scan == null) {
				continue;
			}
			final Object start = attrs.get(KEY_START_RULE);
			final String startRule = start instanceof String ? (String) start : "";
			CgaScan.Rule rule = scan.rule(startRule);
			if (rule == null && startRule.indexOf('$') >= 0) {
				rule = scan.rule(startRule.substring(startRule.lastIndexOf('$') + 1));
			}
			if (rule == null) {
				error(cb, i, UNKNOWN_RULE, "Unknown start rule '" + startRule + "'");
				continue;
			}
			if (listed.contains(SHAPE_TREE)) {
				shape.tree = tree(scan, rule, attrs, shape.bbox);
			}
			result.shapes[i] = shape;

			if (trackRead) {
				readAttributes(cb, i, scan, rule);
			}
			for (int k = 0; k < encoders.length; k++) {
				switch (encoders[k]) {
				case ATTR_EVAL:
					for (final CgaScan.Attr a : scan.attrs) {
						// The value is the shape's own value or the file's literal, never a
						// computed one. An attribute whose value is an expression is sent under
						// INVALID, whereas the native engine evaluates it.
						eval(cb, i, k, a.name, value(a, attrs));
					}
					for (final String a : scan.unevaluated) {
						eval(cb, i, k, INVALID, a);
					}
					break;
				case ERROR:
					if (!ruleFiles.contains(attrs.get(KEY_RULE_FILE))) {
						ruleFiles.add(attrs.get(KEY_RULE_FILE));
					}
					for (final String function : new String[] { "print", "report" }) {
						// Only the last argument of the start rule's print and report calls is
						// checked for undefined identifiers, whereas the native rule compiler
						// finds such errors across the whole file.
						for (final List<String> args : calls(rule.body, function)) {
							final String x = args.isEmpty() ? "" : args.get(args.size() - 1);
							if (undefined(x, scan, rule)) {
								final int[] at = position(rule, x);
								Engine.invoke(Cb.CGA_ERROR, cb, i, ruleFiles.indexOf(attrs.get(KEY_RULE_FILE)), CGAERROR, at[0], at[1],
										("Undefined identifier '" + x + "'").toCharArray());
							}
						}
					}
					break;
				case PRINT:
					for (final List<String> args : calls(rule.body, "print")) {
						// A print argument, and each report key and value, must be a single
						// literal, quoted text or attribute name. Anything else is logged and
						// skipped, where the native engine evaluates the full expression.
						final Object v = args.size() == 1 ? expr(args.get(0), scan, attrs) : null;
						if (v != null) {
							Engine.invoke(Cb.PRINT, cb, i, k, text(v).toCharArray());
						} else {
							Engine.log(Engine.LOG_DEBUG, "print: cannot evaluate " + args);
						}
					}
					break;
				case REPORT:
					for (final List<String> args : calls(rule.body, "report")) {
						final Object key = args.size() == 2 ? expr(args.get(0), scan, attrs) : null;
						final Object v = args.size() == 2 ? expr(args.get(1), scan, attrs) : null;
						if (key == null || v == null) {
							Engine.log(Engine.LOG_DEBUG, "report: cannot evaluate " + args);
						} else if (v instanceof Boolean) {
							Engine.invoke(Cb.REPORT_BOOL, cb, i, k, text(key).toCharArray(), v);
						} else if (v instanceof Number) {
							Engine.invoke(Cb.REPORT_FLOAT, cb, i, k, text(key).toCharArray(), ((Number) v).doubleValue());
						} else {
							Engine.invoke(Cb.REPORT_STRING, cb, i, k, text(key).toCharArray(), text(v).toCharArray());
						}
					}
					break;
				case RENDER:
					// The model handed to the renderer knows only the face count and bounding box
					// of the shape's initial mesh, not geometry that rules would generate.
					final long model = Viewport.addModel(nf, shape.bbox, intersector);
					Engine.invoke(Cb.ADD_MODEL, cb, i, model, occluders == null || occlusionTarget != 0 ? 0L : occluders[i], shape.bbox.clone());
					break;
				default:
					break;
				}
			}
			if (occlusionTarget != 0) {
				final Object set = Handles.get(occlusionTarget);
				if (set instanceof OcclusionSet && occluders != null) {
					occluders[i] = Handles.add(new Occluder(shape.bbox));
					synchronized (set) {
						((OcclusionSet) set).occluders.add(occluders[i]);
					}
				}
			}
		}
		if (canceled) {
			return CANCELED;
		}
		final List<Shape> done = new ArrayList<>();
		for (final Shape s : result.shapes) {
			if (s != null) {
				done.add(s);
			}
		}
		if (!done.isEmpty()) {
			for (int k = 0; k < encoders.length; k++) {
				if (Engine.OBJ_ENCODER.equals(encoders[k])) {
					writeObj(cb, encoders[k], map(maps, n + k), done, Boolean.FALSE.equals(genOptions.get("overwrite")) ? IF_NOT_EXISTING : ALWAYS);
				}
			}
		}
		Engine.invoke(Cb.PROGRESS, cb, 100f);
		return Engine.OK;
	}

	/** Reads the shape's rule file; reports the error and returns null when it has none or it can't be read. */
	private static CgaScan ruleFile(final Object cb, final int i, final Map<String, Object> attrs, final char[] fileChars, final int[] fileStarts,
			final int[] resolveMap, final int[] projectCounts, final int project) {
		final Object value = attrs.get(KEY_RULE_FILE);
		if (!(value instanceof String) || ((String) value).isEmpty()) {
			error(cb, i, NO_RULEFILE, "No rule file");
			return null;
		}
		final String key = (String) value;
		String uri = resolve(key, fileChars, fileStarts, resolveMap, projectCounts, project);
		if (uri == null && (key.startsWith("file:") || key.startsWith("rpk:") || key.startsWith("/"))) {
			uri = key;
		}
		try {
			if (uri == null) {
				throw new IOException("not in the resolve map");
			}
			return CgaScan.read(uri);
		} catch (final IOException | RuntimeException e) {
			final String msg = "Could not read rule file: " + e.getMessage();
			Engine.log(Engine.LOG_ERROR, "'" + key + "': " + msg);
			Engine.invoke(Cb.ASSET_ERROR, cb, i, 0, key.toCharArray(), (uri == null ? "" : uri).toCharArray(), msg.toCharArray());
			return null;
		}
	}

	/**
	 * The key URI of a vfs path through the resolve map of the project (all projects when < 0): the entry whose vfs path
	 * (parent + "/" + name) equals the path or ends with "/" + path.
	 */
	static String resolve(final String path, final char[] fileChars, final int[] fileStarts, final int[] resolveMap, final int[] projectCounts,
			final int project) {
		if (resolveMap == null || projectCounts == null) {
			return null;
		}
		int from = 0, to = 0, offset = 0;
		for (int p = 0; p < projectCounts.length; p++) {
			final int c = 4 * (projectCounts[p] & CEClient.COUNT_MASK);
			if (p == project) {
				from = offset;
				to = offset + c;
			} else if (project < 0) {
				to = offset + c;
			}
			offset += c;
		}
		to = Math.min(to, resolveMap.length);
		final String tail = path.startsWith("/") ? path : "/" + path;
		String suffixMatch = null;
		for (int q = from; q + 3 < to; q += 4) {
			final String vfs = str(fileChars, fileStarts, resolveMap[q]) + "/" + str(fileChars, fileStarts, resolveMap[q + 1]);
			final boolean exact = vfs.equals(path);
			if (exact || (suffixMatch == null && vfs.endsWith(tail))) {
				final String uri = str(fileChars, fileStarts, resolveMap[q + 2]) + "/" + str(fileChars, fileStarts, resolveMap[q + 3]);
				if (exact) {
					return uri;
				}
				suffixMatch = uri;
			}
		}
		return suffixMatch;
	}

	private static void error(final Object cb, final int i, final int status, final String message) {
		Engine.log(status == NO_RULEFILE ? Engine.LOG_WARNING : Engine.LOG_ERROR, "Shape " + i + ": " + message);
		Engine.invoke(Cb.GENERATE_ERROR, cb, i, status, message.toCharArray());
	}

	private static void readAttributes(final Object cb, final int i, final CgaScan scan, final CgaScan.Rule rule) {
		final Set<String> names = new LinkedHashSet<>();
		for (final String id : identifiers(rule.body)) {
			final CgaScan.Attr a = attr(scan, id);
			if (a != null) {
				names.add(a.name);
			}
		}
		final StringBuilder all = new StringBuilder();
		final int[] lengths = new int[names.size()];
		int k = 0;
		for (final String s : names) {
			all.append(s);
			lengths[k++] = s.length();
		}
		Engine.invoke(Cb.READ_ATTRIBUTES, cb, i, all.toString().toCharArray(), lengths);
	}

	private static void eval(final Object cb, final int i, final int k, final String key, final Object v) {
		final char[] name = key.toCharArray();
		if (v instanceof Boolean) {
			Engine.invoke(Cb.EVAL_BOOL, cb, i, k, name, v);
		} else if (v instanceof Number) {
			Engine.invoke(Cb.EVAL_FLOAT, cb, i, k, name, ((Number) v).doubleValue());
		} else if (v instanceof String) {
			Engine.invoke(Cb.EVAL_STRING, cb, i, k, name, ((String) v).toCharArray());
		} else if (v instanceof boolean[]) {
			Engine.invoke(Cb.EVAL_BOOL_ARRAY, cb, i, k, name, ((boolean[]) v).clone(), 1);
		} else if (v instanceof int[]) {
			Engine.invoke(Cb.EVAL_FLOAT_ARRAY, cb, i, k, name, Arrays.stream((int[]) v).asDoubleStream().toArray(), 1);
		} else if (v instanceof double[]) {
			Engine.invoke(Cb.EVAL_FLOAT_ARRAY, cb, i, k, name, ((double[]) v).clone(), 1);
		} else if (v instanceof String[]) {
			Engine.invoke(Cb.EVAL_STRING_ARRAY, cb, i, k, name, ((String[]) v).clone(), 1);
		}
	}

	/** An attribute's value for a shape: the shape's own value of that name, else the literal of the rule file. */
	private static Object value(final CgaScan.Attr a, final Map<String, Object> attrs) {
		final Object own = attrs.get(a.name);
		return own != null ? own : a.value;
	}

	/** The attribute an identifier names: by its name, or by the name after a style prefix. */
	private static CgaScan.Attr attr(final CgaScan scan, final String id) {
		final CgaScan.Attr a = scan.attr(id);
		if (a != null) {
			return a;
		}
		for (final CgaScan.Attr b : scan.attrs) {
			if (b.name.endsWith("$" + id)) {
				return b;
			}
		}
		return null;
	}

	/** An identifier that names neither an attribute nor a parameter of the rule. */
	private static boolean undefined(final String x, final CgaScan scan, final CgaScan.Rule rule) {
		if (!x.matches(CgaScan.IDENT) || CgaScan.literal(x) != null || attr(scan, x) != null) {
			return false;
		}
		for (final String[] p : rule.params) {
			if (p[1].equals(x)) {
				return false;
			}
		}
		return true;
	}

	/** The line and column (from 1) of the identifier's first use in the rule, after the header's arrow. */
	private static int[] position(final CgaScan.Rule rule, final String id) {
		final Pattern p = Pattern.compile("(?<![A-Za-z0-9_.$])" + Pattern.quote(id) + "(?![A-Za-z0-9_.$])");
		for (int l = rule.line; l < rule.lines.length; l++) {
			final Matcher m = p.matcher(CgaScan.blankStrings(rule.lines[l]));
			if (m.find(l == rule.line ? Math.max(0, rule.lines[l].indexOf("-->")) : 0)) {
				return new int[] { l + 1, m.start() + 1 };
			}
		}
		return new int[] { rule.line + 1, 1 };
	}

	/** A literal (string, number, true/false) or an attribute name; null otherwise. */
	private static Object expr(final String text, final CgaScan scan, final Map<String, Object> attrs) {
		final String x = text.trim();
		final Object[] lit = CgaScan.literal(x);
		if (lit != null) {
			return lit[1];
		}
		if (x.length() >= 2 && x.startsWith("'") && x.endsWith("'")) {
			return x.substring(1, x.length() - 1);
		}
		final CgaScan.Attr a = attr(scan, x);
		return a == null ? null : value(a, attrs);
	}

	private static String text(final Object v) {
		if (v instanceof Number) {
			return fmt(((Number) v).doubleValue());
		}
		if (v instanceof double[]) {
			final StringBuilder b = new StringBuilder("(");
			for (final double d : (double[]) v) {
				b.append(b.length() > 1 ? "," : "").append(fmt(d));
			}
			return b.append(')').toString();
		}
		if (v instanceof int[]) {
			return text(Arrays.stream((int[]) v).asDoubleStream().toArray());
		}
		if (v instanceof boolean[]) {
			return Arrays.toString((boolean[]) v).replace('[', '(').replace(']', ')').replace(" ", "");
		}
		if (v instanceof String[]) {
			return "(" + String.join(",", (String[]) v) + ")";
		}
		return String.valueOf(v);
	}

	/** A number without exponent and without a trailing ".0" for whole numbers. */
	static String fmt(final double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return Double.toString(d);
		}
		if (d == Math.rint(d) && Math.abs(d) < 1e15) {
			return Long.toString((long) d);
		}
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	/** The argument lists (split at top-level commas) of the calls of function in body, in order. */
	static List<List<String>> calls(final String body, final String function) {
		final List<List<String>> result = new ArrayList<>();
		int i = 0;
		while (i < body.length()) {
			final char c = body.charAt(i);
			if (c == '"' || c == '\'') {
				i = endOfString(body, i) + 1;
			} else if (Character.isJavaIdentifierStart(c)) {
				int j = i;
				while (j < body.length() && (Character.isJavaIdentifierPart(body.charAt(j)) || body.charAt(j) == '.')) {
					j++;
				}
				final boolean match = body.substring(i, j).equals(function) && (i == 0 || body.charAt(i - 1) != '.');
				int p = j;
				while (p < body.length() && Character.isWhitespace(body.charAt(p))) {
					p++;
				}
				if (match && p < body.length() && body.charAt(p) == '(') {
					final List<String> args = new ArrayList<>();
					int depth = 0, from = p + 1, q = p;
					for (; q < body.length(); q++) {
						final char d = body.charAt(q);
						if (d == '"' || d == '\'') {
							q = endOfString(body, q);
						} else if (d == '(' || d == '[') {
							depth++;
						} else if (d == ')' || d == ']') {
							if (--depth == 0) {
								break;
							}
						} else if (d == ',' && depth == 1) {
							args.add(body.substring(from, q).trim());
							from = q + 1;
						}
					}
					final String last = body.substring(from, Math.min(q, body.length())).trim();
					if (!last.isEmpty() || !args.isEmpty()) {
						args.add(last);
					}
					result.add(args);
					i = q + 1;
				} else {
					i = j;
				}
			} else {
				i++;
			}
		}
		return result;
	}

	/** The identifiers of body outside string literals, in order. */
	static Set<String> identifiers(final String body) {
		final Set<String> ids = new LinkedHashSet<>();
		int i = 0;
		while (i < body.length()) {
			final char c = body.charAt(i);
			if (c == '"' || c == '\'') {
				i = endOfString(body, i) + 1;
			} else if (Character.isJavaIdentifierStart(c) && (i == 0 || !Character.isJavaIdentifierPart(body.charAt(i - 1)))) {
				int j = i;
				while (j < body.length() && Character.isJavaIdentifierPart(body.charAt(j))) {
					j++;
				}
				ids.add(body.substring(i, j));
				i = j;
			} else {
				i++;
			}
		}
		return ids;
	}

	private static int endOfString(final String s, final int open) {
		final char quote = s.charAt(open);
		for (int i = open + 1; i < s.length(); i++) {
			if (s.charAt(i) == '\\') {
				i++;
			} else if (s.charAt(i) == quote) {
				return i;
			}
		}
		return s.length() - 1;
	}

	// --- OBJ export

	/**
	 * Writes the shapes as one Wavefront OBJ file baseName.obj (one "o" group per shape) through the callbacks; the
	 * generate option overwrite=false opens it IF_NOT_EXISTING.
	 */
	private static void writeObj(final Object cb, final String encoderId, final Map<String, Object> options, final List<Shape> shapes,
			final int mode) {
		// Only vertex positions and faces of the initial meshes are written. No normals, texture
		// coordinates or materials are written, which the native OBJ encoder can also write.
		final boolean canSeek = (Boolean) Engine.invoke(Cb.CAN_SEEK, cb);
		final Object baseName = options.get("baseName");
		final String file = (baseName instanceof String && !((String) baseName).isEmpty() ? (String) baseName : "model") + ".obj";
		final double scale = options.get("scale") instanceof Number ? ((Number) options.get("scale")).doubleValue() : 1;
		final boolean triangles = "triangles".equals(options.get("faces"));
		final long h = (Long) Engine.invoke(Cb.OPEN, cb, encoderId.toCharArray(), CT_GEOMETRY, file.toCharArray(), UTF8, mode);
		if (h <= 0) {
			error(cb, shapes.get(0).index, (int) -h, "Could not open '" + file + "'");
			return;
		}
		final int[] contributing = new int[shapes.size()];
		int faces = 0, verts = 0;
		if (!canSeek) {
			for (final Shape s : shapes) {
				for (final int c : s.counts) {
					faces += triangles ? Math.max(0, c - 2) : 1;
				}
			}
		}
		write(cb, h, "# Wavefront OBJ written by the engine stand-in\n# faces: ");
		final long placeholder = canSeek ? (Long) Engine.invoke(Cb.TELL, cb, h) : -1;
		write(cb, h, (canSeek ? pad("", 10) : Integer.toString(faces)) + "\n");
		if (canSeek) {
			faces = 0;
		}
		int base = 1;
		for (int s = 0; s < shapes.size(); s++) {
			final Shape shape = shapes.get(s);
			contributing[s] = shape.index;
			final StringBuilder b = new StringBuilder();
			b.append("o ").append(shape.name).append('\n');
			for (int v = 0; v + 2 < shape.vertices.length; v += 3) {
				b.append("v ").append(fmt(shape.vertices[v] * scale)).append(' ').append(fmt(shape.vertices[v + 1] * scale)).append(' ')
						.append(fmt(shape.vertices[v + 2] * scale)).append('\n');
			}
			int idx = 0;
			for (final int c : shape.counts) {
				if (triangles) {
					for (int t = 1; t + 1 < c; t++) {
						b.append("f ").append(base + shape.indices[idx]).append(' ').append(base + shape.indices[idx + t]).append(' ')
								.append(base + shape.indices[idx + t + 1]).append('\n');
						if (canSeek) {
							faces++;
						}
					}
				} else {
					b.append('f');
					for (int t = 0; t < c; t++) {
						b.append(' ').append(base + shape.indices[idx + t]);
					}
					b.append('\n');
					if (canSeek) {
						faces++;
					}
				}
				idx += c;
			}
			base += shape.vertices.length / 3;
			verts += shape.vertices.length / 3;
			write(cb, h, b.toString());
		}
		if (canSeek) {
			Engine.invoke(Cb.SEEK, cb, h, placeholder, SEEK_BEGIN);
			write(cb, h, pad(Integer.toString(faces), 10));
			Engine.invoke(Cb.SEEK, cb, h, 0L, SEEK_END);
		}
		Engine.invoke(Cb.CLOSE, cb, h, contributing);
		Engine.invoke(Cb.LOG_STATS, cb, h, contributing, CT_GEOMETRY, new String[0], new boolean[0],
				new String[] { "shapes", "vertices", "faces" }, new int[] { shapes.size(), verts, faces }, new String[0], new double[0],
				new String[] { "file" }, new String[] { file }, new String[0], new boolean[0][], new String[0], new int[0][], new String[0],
				new double[0][], new String[0], new String[0][]);
	}

	private static void write(final Object cb, final long h, final String text) {
		final int status = (Integer) Engine.invoke(Cb.WRITE, cb, h, text.toCharArray());
		if (status != Engine.OK) {
			Engine.log(Engine.LOG_ERROR, "Write failed with status " + status);
		}
	}

	private static String pad(final String s, final int width) {
		final StringBuilder b = new StringBuilder(s);
		while (b.length() < width) {
			b.append(' ');
		}
		return b.toString();
	}

	// --- per-shape getters

	private static Shape shape(final long callbacks, final int i, final String encoder) {
		final Result r;
		synchronized (Generator.class) {
			r = RESULTS.get(callbacks);
		}
		if (r == null || i < 0 || i >= r.shapes.length || (encoder != null && !r.encoders.contains(encoder))) {
			return null;
		}
		return r.shapes[i];
	}

	static MeshWrapper[] _getGeometry(final long callbacks, final int i) {
		// Returns the shape's initial mesh unchanged, whereas the native engine returns the
		// geometry its rules generated.
		final Shape s = shape(callbacks, i, GEOMETRY);
		return s == null ? null : new MeshWrapper[] { s.mesh() };
	}

	static MeshWrapper[] getShapeTreeNodeGeometry(final long p, final int nodeId) throws NativeOutOfMemoryException {
		// Always an empty array in this stub. The native engine returns the meshes of the given
		// shape tree node.
		return new MeshWrapper[0];
	}

	static ImmutableShapeTree[] _getImmutableShapeTree(final long callbacks, final int i) throws NativeOutOfMemoryException {
		final Shape s = shape(callbacks, i, SHAPE_TREE);
		return new ImmutableShapeTree[] { s == null ? null : s.tree };
	}

	static long _getPickerHandle(final long callbacks, final int i) {
		final Result r;
		synchronized (Generator.class) {
			r = RESULTS.get(callbacks);
		}
		final Shape s = shape(callbacks, i, null);
		if (s == null) {
			return 0;
		}
		synchronized (s) {
			if (s.pickerEntry == 0) {
				s.pickerEntry = Viewport.addPickerEntry(0, s.bbox, r.picker);
			}
			return s.pickerEntry;
		}
	}

	static long _getShapeRenderHandle(final long callbacks, final int i) {
		final Shape s = shape(callbacks, i, SHAPE_RENDER);
		return s == null ? 0 : Viewport.addModel(0, s.bbox, 0);
	}

	/**
	 * Leaves attributes unchanged in this stub, while the native call fills it for the shape.
	 */
	static void _getShapeAttributes(final long ptr, final int shapeId, final int rootShapeId, final Object[] attributes) {
	}

	/**
	 * The shape tree: the start rule's node and below it, in pre-order, one node per rule of the file that a
	 * rule body names (each rule once per path), its symbol the rule's name and the call's arguments. Every node holds
	 * its symbol, the shape's bounding box (attribute 1) and the shape's values of the file's attributes, typed by
	 * value; the native id is the node's index. All attributes use index set 0.
	 */
	static ImmutableShapeTree tree(final CgaScan scan, final CgaScan.Rule start, final Map<String, Object> attrs, final float[] bbox) {
		// The tree comes from which rules a body names, not from applying them as the native
		// engine does. So a named rule appears once per path whether or not a derivation would
		// reach it, and every node carries the same bounding box and attribute values.
		final List<String> symbols = new ArrayList<>();
		final List<Integer> parents = new ArrayList<>();
		final List<List<Integer>> children = new ArrayList<>();
		node(scan, start, "", -1, symbols, parents, children, new HashSet<>());
		final List<String> names = new ArrayList<>(Arrays.asList("_internal_mShapeSymbol", "_internal_mBBox"));
		final List<Object> values = new ArrayList<>(Arrays.asList("", new double[] { bbox[0], bbox[1], bbox[2], bbox[3], bbox[4], bbox[5] }));
		for (final CgaScan.Attr a : scan.attrs) {
			final Object v = value(a, attrs);
			if (type(v) >= 0) {
				names.add(a.name);
				values.add(v instanceof int[] ? Arrays.stream((int[]) v).asDoubleStream().toArray() : v);
			}
		}
		final int na = names.size(), n = symbols.size();
		final StringBuilder chars = new StringBuilder();
		final int[] attrDef = new int[1 + 5 * na];
		attrDef[0] = na;
		for (int k = 0; k < na; k++) {
			attrDef[1 + 5 * k] = names.get(k).length();
			attrDef[2 + 5 * k] = chars.length();
			attrDef[3 + 5 * k] = k == 1 ? 1 : type(values.get(k));
			attrDef[5 + 5 * k] = 2 * k;
			chars.append(names.get(k));
		}
		final int[] offsets = new int[n], indices = new int[2 * na * n];
		final List<Integer> shapeData = new ArrayList<>(), stringArrays = new ArrayList<>();
		final List<Double> doubles = new ArrayList<>();
		final List<Boolean> bools = new ArrayList<>();
		for (int s = 0; s < n; s++) {
			offsets[s] = shapeData.size();
			shapeData.addAll(Arrays.asList(parents.get(s), s, children.get(s).size(), 2 * na * s, 0, 0, 0, 0, 0));
			shapeData.addAll(children.get(s));
			for (int k = 0; k < na; k++) {
				final Object v = k == 0 ? symbols.get(s) : values.get(k);
				final int e = 2 * (na * s + k);
				if (v instanceof String) {
					indices[e] = ((String) v).length();
					indices[e + 1] = chars.length();
					chars.append(v);
				} else if (v instanceof Boolean) {
					indices[e + 1] = (Boolean) v ? 1 : 0;
				} else if (v instanceof Number || v instanceof double[]) {
					final double[] d = v instanceof Number ? new double[] { ((Number) v).doubleValue() } : (double[]) v;
					indices[e] = d.length;
					indices[e + 1] = doubles.size();
					for (final double x : d) {
						doubles.add(x);
					}
				} else if (v instanceof boolean[]) {
					indices[e] = ((boolean[]) v).length;
					indices[e + 1] = bools.size();
					for (final boolean x : (boolean[]) v) {
						bools.add(x);
					}
				} else {
					indices[e] = ((String[]) v).length;
					indices[e + 1] = stringArrays.size();
					for (final String x : (String[]) v) {
						stringArrays.addAll(Arrays.asList(x.length(), chars.length()));
						chars.append(x);
					}
				}
			}
		}
		final ImmutableShapeTree t = ImmutableShapeTree.createImmutableShapeTree(attrDef.length, n, shapeData.size(), indices.length,
				stringArrays.size(), doubles.size(), chars.length(), bools.size());
		final boolean[] b = new boolean[bools.size()];
		for (int k = 0; k < b.length; k++) {
			b[k] = bools.get(k);
		}
		set(t, "attrDef", attrDef);
		set(t, "offsets", offsets);
		set(t, "shapeData", shapeData.stream().mapToInt(Integer::intValue).toArray());
		set(t, "indices", indices);
		set(t, "stringArrays", stringArrays.stream().mapToInt(Integer::intValue).toArray());
		set(t, "doubleAttributes", doubles.stream().mapToDouble(Double::doubleValue).toArray());
		set(t, "stringAttributes", chars.toString().toCharArray());
		set(t, "boolAttributes", b);
		return t;
	}

	private static void node(final CgaScan scan, final CgaScan.Rule rule, final String args, final int parent, final List<String> symbols,
			final List<Integer> parents, final List<List<Integer>> children, final Set<String> path) {
		final int index = symbols.size();
		symbols.add(rule.name + "(" + args + ")");
		parents.add(parent);
		children.add(new ArrayList<>());
		if (parent >= 0) {
			children.get(parent).add(index);
		}
		path.add(rule.name);
		for (final String id : identifiers(rule.body)) {
			final CgaScan.Rule r = scan.rule(id);
			if (r != null && !path.contains(id)) {
				final List<List<String>> calls = calls(rule.body, id);
				node(scan, r, calls.isEmpty() ? "" : String.join(",", calls.get(0)), index, symbols, parents, children, path);
			}
		}
		path.remove(rule.name);
	}

	/** The value type of a shape tree attribute (0 string, 1 float, 2 bool, 3-5 their arrays); -1 for none. */
	private static int type(final Object v) {
		return v instanceof String ? 0 : v instanceof Number ? 1 : v instanceof Boolean ? 2 : v instanceof String[] ? 3
				: v instanceof double[] || v instanceof int[] ? 4 : v instanceof boolean[] ? 5 : -1;
	}

	private static void set(final Object target, final String field, final Object value) {
		try {
			final Field f = target.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(target, value);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// --- occlusion sets

	static long _createOcclusionSet() {
		return Handles.add(new OcclusionSet());
	}

	static void _destroyOcclusionSet(final long handle) {
		final Object o = Handles.get(handle);
		if (!(o instanceof OcclusionSet)) {
			return;
		}
		Handles.remove(handle);
		final List<Long> occ;
		synchronized (o) {
			occ = new ArrayList<>(((OcclusionSet) o).occluders);
			((OcclusionSet) o).occluders.clear();
		}
		for (final long h : occ) {
			if (Handles.get(h) instanceof Occluder) {
				Handles.remove(h);
			}
		}
	}

	static void _disposeOcclusionHandles(final long setHandle, final long[] handles, final int count) {
		final Object o = Handles.get(setHandle);
		if (!(o instanceof OcclusionSet)) {
			return;
		}
		for (int k = 0; k < count; k++) {
			final boolean member;
			synchronized (o) {
				member = ((OcclusionSet) o).occluders.remove(handles[k]);
			}
			if (member && Handles.get(handles[k]) instanceof Occluder) {
				Handles.remove(handles[k]);
			}
		}
	}

	// --- decoding

	static String str(final char[] chars, final int[] starts, final int k) {
		return new String(chars, starts[k], starts[k + 1] - starts[k]);
	}

	static String[] strings(final char[] chars, final int[] starts) {
		final String[] s = new String[Math.max(0, starts.length - 1)];
		for (int k = 0; k < s.length; k++) {
			s[k] = str(chars, starts, k);
		}
		return s;
	}

	private static Map<String, Object> map(final List<Map<String, Object>> maps, final int m) {
		return m < maps.size() ? maps.get(m) : Collections.emptyMap();
	}

	private interface Values {
		Object one(int k);

		Object many(int from, int to);
	}

	/** Splits the MegaMap groups into its maps (one per count slot). */
	static List<Map<String, Object>> maps(final String[] s, final int[] bkeys, final byte[] bvals, final int[] bcount, final int[] bstarts,
			final int[] ikeys, final int[] ivals, final int[] icount, final int[] istarts, final int[] dkeys, final double[] dvals,
			final int[] dcount, final int[] dstarts, final int[] skeys, final int[] svals, final int[] scount, final int[] sstarts) {
		final int size = Math.max(Math.max(bcount.length, icount.length), Math.max(dcount.length, scount.length));
		final List<Map<String, Object>> maps = new ArrayList<>(size);
		for (int m = 0; m < size; m++) {
			maps.add(new HashMap<>());
		}
		unpack(maps, s, bkeys, bcount, bstarts, new Values() {
			public Object one(final int k) {
				return bit(bvals, k);
			}

			public Object many(final int from, final int to) {
				final boolean[] a = new boolean[to - from];
				for (int k = 0; k < a.length; k++) {
					a[k] = bit(bvals, from + k);
				}
				return a;
			}
		});
		unpack(maps, s, ikeys, icount, istarts, new Values() {
			public Object one(final int k) {
				return ivals[k];
			}

			public Object many(final int from, final int to) {
				return Arrays.copyOfRange(ivals, from, to);
			}
		});
		unpack(maps, s, dkeys, dcount, dstarts, new Values() {
			public Object one(final int k) {
				return dvals[k];
			}

			public Object many(final int from, final int to) {
				return Arrays.copyOfRange(dvals, from, to);
			}
		});
		unpack(maps, s, skeys, scount, sstarts, new Values() {
			public Object one(final int k) {
				return s[svals[k]];
			}

			public Object many(final int from, final int to) {
				final String[] a = new String[to - from];
				for (int k = 0; k < a.length; k++) {
					a[k] = s[svals[from + k]];
				}
				return a;
			}
		});
		return maps;
	}

	private static boolean bit(final byte[] bytes, final int k) {
		return (bytes[k >> 3] & (0x80 >> (k % 8))) != 0;
	}

	private static void unpack(final List<Map<String, Object>> maps, final String[] s, final int[] keys, final int[] count, final int[] starts,
			final Values values) {
		int e = 0;
		for (int m = 0; m < count.length; m++) {
			for (int j = 0; j < count[m]; j++, e++) {
				final int from = Math.abs(starts[e]);
				final int next = starts[e + 1];
				maps.get(m).put(s[keys[e]], next >= 0 ? values.many(from, next) : values.one(from));
			}
		}
	}

	static float[] bbox(final double[] v) {
		final float[] b = { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY,
				Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };
		for (int k = 0; k + 2 < v.length; k += 3) {
			for (int a = 0; a < 3; a++) {
				b[a] = Math.min(b[a], (float) v[k + a]);
				b[a + 3] = Math.max(b[a + 3], (float) v[k + a]);
			}
		}
		return b;
	}
}
