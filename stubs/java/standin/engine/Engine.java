/* Part of the stand-in for the native engine: initialisation, logging, preferences, the codec catalogue,
option validation, rule file information, resolve maps, callbacks, caches and textures (the CEClient
natives that engine.c forwards here). */
package standin.engine;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.prt.clients.ce.AbstractCallbacks;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.CELogHandler;
import com.esri.prt.clients.ce.PRTCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Answers the engine's static entry points from plain Java state. Log handlers, callbacks (held
 * through weak references), caches and decoded textures are registered with Handles and looked up
 * again by the long handles it returns, while the plug-in's package-private callback methods are
 * reached by reflection through invoke, which passes on what a callback throws. _init records the
 * extension folders and log level once, and later calls return ALREADY_INITIALIZED; a later
 * prt_log_level preference within range changes the running level. The encoder and decoder
 * catalogue is built as XML strings when the class loads, and rule file information is XML
 * assembled from what CgaScan finds in the file. Texture reads decode uncompressed TIFF and binary
 * PPM or PGM data, sharing a decoded image through a PRTCache as a transient blob when the handle
 * names one; texture encoding writes one of those formats through the callbacks.
 */
public final class Engine {
	static final String VERSION = "engine stand-in 1.0";

	// Status ordinals (CEClient.Status)
	static final int OK = 0;
	static final int FILE_NOT_FOUND = 6;
	static final int FILE_READ_FAILED = 11;
	static final int ENCODER_NOT_FOUND = 20;
	static final int ILLEGAL_CALLBACK_OBJECT = 27;
	static final int ILLEGAL_LOG_HANDLER = 28;
	static final int ILLEGAL_LOG_LEVEL = 29;
	static final int ALREADY_INITIALIZED = 35;
	static final int INCONSISTENT_TEXTURE_PARAMS = 36;
	static final int BUFFER_TO_SMALL = 41;
	static final int UNKNOWN_FORMAT = 42;

	// log levels (CEClient.LogLevel)
	static final int LOG_DEBUG = 1;
	static final int LOG_INFO = 2;
	static final int LOG_WARNING = 3;
	static final int LOG_ERROR = 4;
	static final int LOG_NO = 1000;

	private static final int CT_TEXTURE = AbstractCodecInfo.ContentType.CT_TEXTURE.ordinal();
	private static final int BLOB_METADATA = 0;
	private static final int BLOB_PIXELS = 1;

	private static final Method LOG_EVENT = method(CELogHandler.class, "logEvent", char[].class, int.class);
	private static final Method OPEN = method(AbstractCallbacks.class, "_open", char[].class, int.class, char[].class, int.class, int.class);
	private static final Method WRITE = method(AbstractCallbacks.class, "_write", long.class, byte[].class);
	private static final Method CLOSE = method(AbstractCallbacks.class, "_close", long.class, int[].class);
	private static final Method GET_TRANSIENT = method(PRTCache.class, "getTransientBlob", int.class, char[].class);
	private static final Method RELEASE_TRANSIENT = method(PRTCache.class, "releaseTransientBlob", int.class, char[].class);
	private static final Method INSERT_TRANSIENT = method(PRTCache.class, "insertAndGetTransientBlob", int.class, char[].class, long.class);
	private static final Method INSERT_PERSISTENT = method(PRTCache.class, "insertPersistentBlobAndLock", int.class, char[].class, ByteBuffer.class);
	private static final Method UNLOCK_PERSISTENT = method(PRTCache.class, "unlockPersistentBlob", int.class, char[].class);
	private static final Method FLUSH_ENTRY = method(PRTCache.class, "flushEntry", int.class, char[].class);
	private static final Method FLUSH_ALL = method(PRTCache.class, "flushAll");

	private Engine() {
	}

	/** A declared method made callable: plug-in callbacks are package-private, as JNI does not care. */
	static Method method(final Class<?> cls, final String name, final Class<?>... params) {
		try {
			final Method m = cls.getDeclaredMethod(name, params);
			m.setAccessible(true);
			return m;
		} catch (final NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a callback; what it throws is passed on to the native's caller, as a pending JNI exception is. */
	static Object invoke(final Method m, final Object target, final Object... args) {
		try {
			return m.invoke(target, args);
		} catch (final java.lang.reflect.InvocationTargetException e) {
			final Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new IllegalStateException(t);
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ init, log

	private static final List<CELogHandler> LOG_HANDLERS = new ArrayList<>();
	private static final List<String> EXTENSION_DIRS = new ArrayList<>();
	private static volatile int logLevel = Integer.MAX_VALUE;
	private static boolean initialised;

	static synchronized int _init(final char[][] pathsToExtensionBundleDirs, final int level) {
		if (initialised)
			return ALREADY_INITIALIZED;
		if ((level < 0 || level > 5) && level != LOG_NO)
			return ILLEGAL_LOG_LEVEL;
		final List<String> dirs = new ArrayList<>();
		for (final char[] d : pathsToExtensionBundleDirs) {
			final String path = new String(d);
			if (!new File(path).isDirectory())
				return FILE_NOT_FOUND;
			dirs.add(path);
		}
		EXTENSION_DIRS.addAll(dirs);
		initialised = true;
		logLevel = level;
		synchronized (PREFS) {
			LONG_PREFS.put(PREF_LOG_LEVEL, (long) level);
		}
		for (final String d : dirs)
			log(LOG_INFO, "Extension folder: " + d);
		return OK;
	}

	/** The extension folders _init got. */
	public static synchronized List<String> extensionDirs() {
		return new ArrayList<>(EXTENSION_DIRS);
	}

	static void _exit() {
		log(LOG_INFO, "Engine exit");
	}

	static String _getPRTVersion() {
		return VERSION;
	}

	/** Hands the message to every live log handler when level reaches the level _init got. */
	static void log(final int level, final String message) {
		if (level < logLevel)
			return;
		final Object[] handlers;
		synchronized (LOG_HANDLERS) {
			handlers = LOG_HANDLERS.toArray();
		}
		for (final Object h : handlers) {
			try {
				invoke(LOG_EVENT, h, message.toCharArray(), Math.max(0, Math.min(5, level)));
			} catch (final RuntimeException e) {
				// a failing handler does not stop the engine
			}
		}
	}

	static long _createLogHandler(final CELogHandler handler) {
		if (handler == null)
			return 0;
		synchronized (LOG_HANDLERS) {
			LOG_HANDLERS.add(handler);
		}
		return Handles.add(handler);
	}

	static int _destroyLogHandler(final long handle) {
		final Object h = Handles.get(handle);
		if (!(h instanceof CELogHandler))
			return ILLEGAL_LOG_HANDLER;
		Handles.remove(handle);
		synchronized (LOG_HANDLERS) {
			LOG_HANDLERS.remove(h);
		}
		return OK;
	}

	// ------------------------------------------------------------------ preferences

	private static final String PREF_THREADS = "prt_generate_threads";
	private static final String PREF_LOG_LEVEL = "prt_log_level";
	private static final Object PREFS = new Object();
	private static final Map<String, Boolean> BOOL_PREFS = new HashMap<>();
	private static final Map<String, Long> LONG_PREFS = new HashMap<>();
	private static final Map<String, Double> DOUBLE_PREFS = new HashMap<>();
	private static final Map<String, String> STRING_PREFS = new HashMap<>();

	static {
		LONG_PREFS.put(PREF_THREADS, (long) Runtime.getRuntime().availableProcessors());
		LONG_PREFS.put(PREF_LOG_LEVEL, (long) LOG_NO);
	}

	static String _getPrefKeys() {
		final Set<String> keys = new TreeSet<>();
		synchronized (PREFS) {
			keys.addAll(BOOL_PREFS.keySet());
			keys.addAll(LONG_PREFS.keySet());
			keys.addAll(DOUBLE_PREFS.keySet());
			keys.addAll(STRING_PREFS.keySet());
		}
		return String.join(";", keys);
	}

	static void _setBooleanPref(final String key, final boolean value) {
		synchronized (PREFS) {
			BOOL_PREFS.put(key, value);
		}
	}

	static void _setLongPref(final String key, final long value) {
		synchronized (PREFS) {
			LONG_PREFS.put(key, value);
		}
		// the log level preference changes the level of a running engine
		if (PREF_LOG_LEVEL.equals(key) && isInitialised() && value >= 0 && (value <= 6 || value == LOG_NO))
			logLevel = value > 5 ? LOG_NO : (int) value;
	}

	private static synchronized boolean isInitialised() {
		return initialised;
	}

	static void _setDoublePref(final String key, final double value) {
		synchronized (PREFS) {
			DOUBLE_PREFS.put(key, value);
		}
	}

	static void _setStringPref(final String key, final char[] value) {
		synchronized (PREFS) {
			STRING_PREFS.put(key, new String(value));
		}
	}

	static boolean _getBooleanPref(final String key) {
		synchronized (PREFS) {
			return BOOL_PREFS.getOrDefault(key, false);
		}
	}

	static long _getLongPref(final String key) {
		synchronized (PREFS) {
			return LONG_PREFS.getOrDefault(key, 0L);
		}
	}

	static double _getDoublePref(final String key) {
		synchronized (PREFS) {
			return DOUBLE_PREFS.getOrDefault(key, 0.0);
		}
	}

	static char[] _getStringPref(final String key) {
		synchronized (PREFS) {
			return STRING_PREFS.getOrDefault(key, "").toCharArray();
		}
	}

	static boolean _hasBooleanPref(final String key) {
		synchronized (PREFS) {
			return BOOL_PREFS.containsKey(key);
		}
	}

	static boolean _hasLongPref(final String key) {
		synchronized (PREFS) {
			return LONG_PREFS.containsKey(key);
		}
	}

	static boolean _hasDoublePref(final String key) {
		synchronized (PREFS) {
			return DOUBLE_PREFS.containsKey(key);
		}
	}

	static boolean _hasStringPref(final String key) {
		synchronized (PREFS) {
			return STRING_PREFS.containsKey(key);
		}
	}

	// ------------------------------------------------------------------ codec catalogue

	static final String OBJ_ENCODER = "standin.OBJEncoder";
	static final String TEXTURE_ENCODER = "standin.TextureEncoder";
	static final String TEXTURE_DECODER = "standin.TextureDecoder";

	private static final Map<String, String> ENCODERS = new LinkedHashMap<>();
	private static final Map<String, String> ENCODER_TYPES = new HashMap<>();
	private static final Map<String, String> DECODERS = new LinkedHashMap<>();

	static {
		final String eh = single("errorHandling", "int", 0);
		encoder("com.esri.prt.core.AttributeEvalEncoder", "CT_STRING", "Attribute evaluation",
				"Reports the evaluated rule attributes of each shape.", "",
				single("name", "str", "attributes") + single("shapeId", "int", 0) + eh);
		encoder("com.esri.prt.core.CGAPrintEncoder", "CT_STRING", "Print output",
				"Reports the print output of the rules.", "", single("name", "str", "print") + eh);
		encoder("com.esri.prt.core.CGAErrorEncoder", "CT_STRING", "Errors",
				"Reports the rule, asset and generate errors.", "", single("name", "str", "errors") + eh);
		encoder("com.esri.prt.core.CGAReportEncoder", "CT_STRING", "Reports",
				"Reports the values the rules report.", "", single("name", "str", "reports") + eh);
		encoder("com.esri.prt.codecs.ce.GeometryEncoder", "CT_GEOMETRY", "Geometry",
				"Hands the generated meshes back to the caller.", "", array("origin", "float", 0.0, 0.0, 0.0) + eh);
		encoder("com.esri.prt.codecs.ce.AttributeUsageEncoder", "CT_STRING", "Attribute usage",
				"Reports the attributes the rules read.", "", single("trackReadAttributes", "bool", true) + eh);
		encoder("com.esri.prt.codecs.ce.RenderEncoder", "CT_GEOMETRY", "Render",
				"Hands the generated models to the viewport.", "", array("editModels", "int") + eh);
		encoder("com.esri.prt.codecs.ce.ShapeRenderEncoder", "CT_GEOMETRY", "Shape render",
				"Hands shape decorations to the viewport.", "",
				single("matBitMask", "int", 0) + array("shapeIDs", "int") + eh);
		encoder("com.esri.prt.codecs.ce.ShapeTreeEncoder", "CT_SHAPETREE", "Shape tree",
				"Hands the shape trees back to the caller.", "", array("origin", "float", 0.0, 0.0, 0.0) + eh);
		encoder(OBJ_ENCODER, "CT_GEOMETRY", "Wavefront OBJ", "Writes the generated models as Wavefront OBJ.", "obj",
				single("baseName", "str", "model")
						+ annots("baseName", annot("@Label", arg(null, "string", "File name")), annot("@Order", arg(null, "float", 0.0)),
								annot("@Group", arg(null, "string", "General"), arg(null, "float", 0.0)),
								annot("@Description", arg(null, "string", "Base name of the written file.")))
						+ eh
						+ single("scale", "float", 1.0)
						+ annots("scale", annot("@Range", arg("min", "float", 0.001), arg("max", "float", 1000.0)),
								annot("@Order", arg(null, "float", 1.0)),
								annot("@Group", arg(null, "string", "Geometry"), arg(null, "float", 1.0)),
								annot("@Description", arg(null, "string", "Factor applied to all vertex coordinates.")))
						+ single("faces", "str", "polygons")
						+ annots("faces", annot("@Enum", arg(null, "string", "polygons"), arg(null, "string", "triangles")),
								annot("@Label", arg(null, "string", "Faces")), annot("@Order", arg(null, "float", 2.0)),
								annot("@Group", arg(null, "string", "Geometry"), arg(null, "float", 1.0)),
								annot("@Description", arg(null, "string", "Write polygons as they are, or triangulated.")))
						+ array("layerEnabled", "bool", true)
						+ annots("layerEnabled", annot("@PerLayer", arg("default", "bool", true)),
								annot("@Label", arg(null, "string", "Export layer")), annot("@Order", arg(null, "float", 3.0)),
								annot("@Description", arg(null, "string", "Whether the layer is written."))));
		// tif first: a frame sink writing to a stream uses the first extension
		encoder(TEXTURE_ENCODER, "CT_TEXTURE", "Texture", "Writes images as TIFF, binary PPM or binary PGM.", "tif;ppm;pgm",
				single("textureName", "str", "texture.tif")
						+ annots("textureName", annot("@Order", arg(null, "float", 0.0)),
								annot("@Description", arg(null, "string", "File name; its extension (tif, ppm, pgm) selects the format.")))
						+ single("textureFlipH", "bool", true)
						+ annots("textureFlipH", annot("@Order", arg(null, "float", 1.0)),
								annot("@Description", arg(null, "string", "Rows are top row first as in a frame; off: bottom row first."))));
		decoder("standin.RuleFileDecoder", "CT_CGB", "Rule file", "Reads rule files.", "cga;cgb", false);
		decoder("standin.RulePackageDecoder", "CT_CGB", "Rule package", "Reads rule packages (zip archives).", "rpk", true);
		decoder("standin.OBJDecoder", "CT_GEOMETRY", "Wavefront OBJ", "Reads Wavefront OBJ meshes.", "obj", false);
		decoder(TEXTURE_DECODER, "CT_TEXTURE", "Texture", "Reads TIFF, binary PPM and binary PGM images.", "ppm;pgm;tif", false);
	}

	private static void encoder(final String id, final String type, final String name, final String description,
			final String exts, final String options) {
		ENCODERS.put(id, "<EncoderInfo><ID>" + esc(id) + "</ID><Type>" + type + "</Type><Name>" + esc(name) + "</Name><Description>"
				+ esc(description) + "</Description><Extensions>" + exts + "</Extensions><Merit>1.0</Merit><DefaultOptions><attributable>"
				+ options + "</attributable></DefaultOptions></EncoderInfo>");
		ENCODER_TYPES.put(id, type);
	}

	private static void decoder(final String id, final String type, final String name, final String description, final String exts,
			final boolean embedded) {
		DECODERS.put(id, "<DecoderInfo><ID>" + esc(id) + "</ID><Type>" + type + "</Type><Name>" + esc(name) + "</Name><Description>"
				+ esc(description) + "</Description><Extensions>" + exts
				+ "</Extensions><Merit>1.0</Merit><CanHandleEmbeddedResources>" + embedded + "</CanHandleEmbeddedResources></DecoderInfo>");
	}

	private static String single(final String key, final String type, final Object value) {
		return "<attribute key=\"" + esc(key) + "\" type=\"" + type + "\" value=\"" + esc(String.valueOf(value)) + "\"/>";
	}

	private static String array(final String key, final String type, final Object... values) {
		final StringBuilder b = new StringBuilder("<attribute key=\"" + esc(key) + "\" type=\"" + type + "[]\">");
		for (final Object v : values)
			b.append("<item value=\"").append(esc(String.valueOf(v))).append("\"/>");
		return b.append("</attribute>").toString();
	}

	private static String annots(final String key, final String... annotations) {
		return "<annotations key=\"" + esc(key) + "\">" + String.join("", annotations) + "</annotations>";
	}

	private static String annot(final String name, final String... args) {
		return "<annotation name=\"" + esc(name) + "\"><arguments>" + String.join("", args) + "</arguments></annotation>";
	}

	private static String arg(final String key, final String type, final Object value) {
		return "<argument type=\"" + type + "\"" + (key == null ? "" : " key=\"" + esc(key) + "\"") + " value=\""
				+ esc(String.valueOf(value)) + "\"/>";
	}

	static String esc(final String s) {
		final StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\'':
				b.append("&apos;");
				break;
			case '\n':
			case '\r':
			case '\t':
				b.append("&#").append((int) c).append(';');
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	static char[] _listEncoderIds() {
		return String.join(";", ENCODERS.keySet()).toCharArray();
	}

	static char[] _listDecoderIds() {
		return String.join(";", DECODERS.keySet()).toCharArray();
	}

	static byte[] _getEncoderInfo(final char[] id) {
		final String xml = ENCODERS.get(new String(id));
		return xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] _getDecoderInfo(final char[] id) {
		final String xml = DECODERS.get(new String(id));
		return xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
	}

	/** The options are accepted as given: the string table comes back unchanged. */
	static char[] _validate(final char[] encoder, final char[] names, final int[] nameStarts, final int[] bkeys, final byte[] bvals,
			final int[] bstarts, final int[] ikeys, final int[] ivalues, final int[] istarts, final int[] dkeys, final double[] dvalues,
			final int[] dstarts, final int[] skeys, final int[] svalues, final int[] sstarts) {
		if (!ENCODERS.containsKey(new String(encoder)))
			return null;
		return names.clone();
	}

	// ------------------------------------------------------------------ rule files, resolve maps

	private static final Set<String> TYPE_WORDS = new TreeSet<>(Arrays.asList("bool", "float", "string", "bool[]", "float[]", "string[]"));

	static byte[] _getRuleFileInfo(final char[] uri, final long cachePointer) {
		final String key = new String(uri);
		final CgaScan scan;
		try {
			scan = CgaScan.read(key);
		} catch (final IOException e) {
			log(LOG_WARNING, "Cannot read rule file " + key + ": " + e);
			return null;
		}
		final StringBuilder b = new StringBuilder("<rulefileinfo><attributes>");
		for (final CgaScan.Attr a : scan.attrs) {
			b.append("<entry name=\"").append(esc(a.name)).append("\" returntype=\"").append(a.type).append("\"><parameters/>");
			annotations(b, a.annots, "_$ATTR");
			b.append("</entry>");
		}
		b.append("</attributes><rules>");
		for (final CgaScan.Rule r : scan.rules) {
			b.append("<entry name=\"").append(esc(r.name)).append("\" returntype=\"void\"><parameters>");
			for (final String[] p : r.params)
				b.append("<parameter type=\"").append(TYPE_WORDS.contains(p[0]) ? p[0] : "float").append("\" name=\"").append(esc(p[1]))
						.append("\"/>");
			b.append("</parameters>");
			annotations(b, r.annots, "_$RULE");
			b.append("</entry>");
		}
		b.append("</rules>");
		final List<CgaScan.Annot> file = new ArrayList<>(scan.fileAnnots);
		if (scan.calls("inside") || scan.calls("overlaps") || scan.calls("touches"))
			flag(file, "@_HAS_OCCLUSION_QUERY");
		if (scan.calls("print"))
			flag(file, "@_HAS_PRINT");
		if (scan.calls("report"))
			flag(file, "@_HAS_REPORT");
		if (scan.calls("label"))
			flag(file, "@_HAS_LABEL");
		annotations(b, file, null);
		return b.append("</rulefileinfo>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void flag(final List<CgaScan.Annot> annots, final String name) {
		for (final CgaScan.Annot a : annots)
			if (a.name.equals(name))
				return;
		annots.add(new CgaScan.Annot(name, new ArrayList<>()));
	}

	private static void annotations(final StringBuilder b, final List<CgaScan.Annot> annots, final String marker) {
		b.append("<annotations>");
		for (final CgaScan.Annot a : annots) {
			b.append("<annotation name=\"").append(esc(a.name)).append("\"><arguments>");
			for (final String[] arg : a.args)
				b.append(arg(arg[0], arg[1], arg[2]));
			b.append("</arguments></annotation>");
		}
		if (marker != null)
			b.append("<annotation name=\"").append(marker).append("\"><arguments/></annotation>");
		b.append("</annotations>");
	}

	/** A rule package's file entries as pairs (entry path, key rpk:<uri>!/<entry path>); null for anything else. */
	static char[][] _createResolveMap(final char[] uri) {
		final String key = new String(uri);
		if (!trimFragmentAndQuery(key).toLowerCase(Locale.ROOT).endsWith(".rpk"))
			return null;
		final List<char[]> pairs = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(CgaScan.open(key))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				if (e.isDirectory())
					continue;
				pairs.add(e.getName().toCharArray());
				pairs.add(("rpk:" + key + "!/" + encodePath(e.getName())).toCharArray());
			}
		} catch (final IOException e) {
			log(LOG_WARNING, "Cannot read rule package " + key + ": " + e);
			return null;
		}
		return pairs.toArray(new char[0][]);
	}

	private static String trimFragmentAndQuery(final String key) {
		int end = key.length();
		final int hash = key.indexOf('#');
		if (hash >= 0)
			end = hash;
		final int query = key.indexOf('?');
		if (query >= 0 && query < end)
			end = query;
		return key.substring(0, end);
	}

	private static String encodePath(final String path) {
		try {
			return new URI(null, null, "/" + path, null).toASCIIString().substring(1);
		} catch (final Exception e) {
			return path;
		}
	}

	/**
	 * The vfs paths of the named project's resolve map entries that match the search string as a glob (* any
	 * characters, / included; ? one character), against the whole path or the path inside the project; joined by ';'.
	 */
	static char[] _searchKey(final char[] filenames, final int[] filenameStarts, final char[] project, final char[] search,
			final int[] resolveMap, final int[] projectCounts) {
		final String prefix = "/" + new String(project) + "/";
		final Pattern glob = glob(new String(search));
		final Set<String> found = new LinkedHashSet<>();
		int q = 0;
		for (final int count : projectCounts) {
			final int n = count & CEClient.COUNT_MASK;
			final boolean rpk = (count & CEClient.IS_RPK) != 0;
			for (int i = 0; i < n; i++, q++) {
				if (rpk)
					continue;
				final String parent = name(filenames, filenameStarts, resolveMap[4 * q]);
				final String name = name(filenames, filenameStarts, resolveMap[4 * q + 1]);
				final String vfs = parent.isEmpty() ? name : parent + "/" + name;
				if (vfs.startsWith(prefix)
						&& (glob.matcher(vfs).matches() || glob.matcher(vfs.substring(prefix.length())).matches()))
					found.add(vfs);
			}
		}
		return String.join(";", found).toCharArray();
	}

	private static String name(final char[] chars, final int[] starts, final int k) {
		return new String(chars, starts[k], starts[k + 1] - starts[k]);
	}

	private static Pattern glob(final String glob) {
		final StringBuilder b = new StringBuilder();
		for (final char c : glob.toCharArray()) {
			if (c == '*')
				b.append(".*");
			else if (c == '?')
				b.append('.');
			else
				b.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(b.toString(), Pattern.DOTALL);
	}

	// ------------------------------------------------------------------ callbacks

	private static final class CallbacksRef extends WeakReference<AbstractCallbacks> {
		CallbacksRef(final AbstractCallbacks callbacks) {
			super(callbacks);
		}
	}

	static long _createCallback(final AbstractCallbacks callbacks) {
		return Handles.add(new CallbacksRef(callbacks));
	}

	static int _destroyCallback(final long handle) {
		return Handles.remove(handle) instanceof CallbacksRef ? OK : ILLEGAL_CALLBACK_OBJECT;
	}

	/** The callbacks object registered with _createCallback; null when unknown or collected. */
	static AbstractCallbacks callbacks(final long handle) {
		final Object ref = Handles.get(handle);
		return ref instanceof CallbacksRef ? ((CallbacksRef) ref).get() : null;
	}

	// ------------------------------------------------------------------ caches

	/** A cache of our own (for the stream texture reads): caches nothing. */
	private static final class DefaultCache {
	}

	/** A decoded texture held as a transient blob; it holds the locks of its persistent blobs. */
	private static final class Blob {
		final Image image;
		final PRTCache cache;
		final char[] key;

		Blob(final Image image, final PRTCache cache, final char[] key) {
			this.image = image;
			this.cache = cache;
			this.key = key;
		}
	}

	static long _createCache(final PRTCache cache) {
		return cache == null ? 0 : Handles.add(cache);
	}

	static void _destroyCache(final long cachePointer) {
		Handles.remove(cachePointer);
	}

	static long _createDefaultCache() {
		return Handles.add(new DefaultCache());
	}

	static void _destroyDefaultCache(final long cachePointer) {
		Handles.remove(cachePointer);
	}

	static void _flushCacheEntry(final int type, final char[] uri, final long cachePointer) {
		final Object cache = Handles.get(cachePointer);
		if (cache instanceof PRTCache)
			invoke(FLUSH_ENTRY, cache, type, uri);
	}

	static void _flushAll(final long cachePointer) {
		final Object cache = Handles.get(cachePointer);
		if (cache instanceof PRTCache)
			invoke(FLUSH_ALL, cache);
	}

	static void _deleteTransientBlob(final long p) {
		final Object blob = Handles.remove(p);
		if (blob instanceof Blob)
			unlock((Blob) blob);
	}

	private static void unlock(final Blob blob) {
		for (final int type : new int[] { BLOB_METADATA, BLOB_PIXELS }) {
			try {
				invoke(UNLOCK_PERSISTENT, blob.cache, type, blob.key);
			} catch (final RuntimeException e) {
				// the entry was replaced meanwhile
			}
		}
	}

	// ------------------------------------------------------------------ textures

	static byte[] _readTextureMetaData(final char[] name, final long cachePointer) {
		try {
			return texture(new String(name), cachePointer).metadata();
		} catch (final IOException e) {
			log(LOG_WARNING, "Cannot read texture " + new String(name) + ": " + e);
			return null;
		}
	}

	static int _readTexturePixelData(final char[] name, final ByteBuffer buf, final long cachePointer) {
		try {
			return texture(new String(name), cachePointer).fill(buf);
		} catch (final FileNotFoundException | NoSuchFileException e) {
			return FILE_NOT_FOUND;
		} catch (final IOException e) {
			return e instanceof UnknownFormat ? UNKNOWN_FORMAT : FILE_READ_FAILED;
		}
	}

	static byte[] _readTextureMetaData(final ByteBuffer data, final char[] name, final long cachePointer) {
		try {
			return Image.decode(bytes(data)).metadata();
		} catch (final IOException e) {
			log(LOG_WARNING, "Cannot read texture " + new String(name) + ": " + e);
			return null;
		}
	}

	static int _readTexturePixelData(final ByteBuffer data, final char[] name, final ByteBuffer buf, final long cachePointer) {
		try {
			return Image.decode(bytes(data)).fill(buf);
		} catch (final IOException e) {
			return UNKNOWN_FORMAT;
		}
	}

	private static byte[] bytes(final ByteBuffer buffer) {
		final ByteBuffer b = buffer.duplicate();
		b.clear();
		final byte[] result = new byte[b.capacity()];
		b.get(result);
		return result;
	}

	/**
	 * The decoded image of the file a key names, through the cache: a transient blob under (CT_TEXTURE, key)
	 * that holds the locks of the persistent metadata and pixel blobs it inserted.
	 */
	private static Image texture(final String key, final long cachePointer) throws IOException {
		final Object c = Handles.get(cachePointer);
		if (!(c instanceof PRTCache))
			return Image.decode(CgaScan.bytes(key));
		final PRTCache cache = (PRTCache) c;
		final char[] k = key.toCharArray();
		long handle = (Long) invoke(GET_TRANSIENT, cache, CT_TEXTURE, k);
		try {
			if (handle == 0) {
				final Image image = Image.decode(CgaScan.bytes(key));
				final ByteBuffer pixels = ByteBuffer.allocateDirect(image.pixels.length);
				pixels.put(image.pixels).clear();
				final byte[] xml = image.metadata();
				final ByteBuffer meta = ByteBuffer.allocateDirect(4 + 16 + xml.length);
				meta.putInt(3).put(md5(image.pixels)).put(xml).clear();
				invoke(INSERT_PERSISTENT, cache, BLOB_METADATA, k, meta);
				invoke(INSERT_PERSISTENT, cache, BLOB_PIXELS, k, pixels);
				final Blob blob = new Blob(image, cache, k);
				final long mine = Handles.add(blob);
				handle = (Long) invoke(INSERT_TRANSIENT, cache, CT_TEXTURE, k, mine);
				if (handle != mine) {
					Handles.remove(mine);
					unlock(blob);
				}
			}
			final Object blob = Handles.get(handle);
			if (!(blob instanceof Blob))
				throw new IOException("Lost texture " + key);
			return ((Blob) blob).image;
		} finally {
			if (handle != 0)
				invoke(RELEASE_TRANSIENT, cache, CT_TEXTURE, k);
		}
	}

	private static byte[] md5(final byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the frame through the callbacks as TIFF, PPM or PGM (by the extension of option textureName);
	 * textureFlipH false writes the rows in reverse order (a buffer with the bottom row first).
	 */
	static int _encodeTexture(final char[] encoderId, final ByteBuffer buf, final char[] packedKeys, final int[] keysStarts,
			final int numBools, final int numInts, final int numDoubles, final int numStrings, final int[] bKeys, final byte[] bools,
			final int[] boolStarts, final int[] iKeys, final int[] ints, final int[] intStarts, final int[] dKeys, final double[] doubles,
			final int[] doubleStarts, final int[] sKeys, final int[] strings, final int[] stringStarts, final long callbacksPointer) {
		final String id = new String(encoderId);
		if (!"CT_TEXTURE".equals(ENCODER_TYPES.get(id)))
			return ENCODER_NOT_FOUND;
		final AbstractCallbacks callbacks = callbacks(callbacksPointer);
		if (callbacks == null)
			return ILLEGAL_CALLBACK_OBJECT;
		final String[] names = new String[keysStarts.length - 1];
		for (int i = 0; i < names.length; i++)
			names[i] = name(packedKeys, keysStarts, i);
		final Map<String, Object> fields = new HashMap<>();
		final Map<String, Object> options = new HashMap<>();
		unpack(names, bKeys, boolStarts, numBools, fields, options, k -> (bools[k >> 3] & (0x80 >> (k & 7))) != 0);
		unpack(names, iKeys, intStarts, numInts, fields, options, k -> ints[k]);
		unpack(names, dKeys, doubleStarts, numDoubles, fields, options, k -> doubles[k]);
		unpack(names, sKeys, stringStarts, numStrings, fields, options, k -> names[strings[k]]);
		if (!(fields.get("width") instanceof Integer) || !(fields.get("height") instanceof Integer) || fields.get("format") == null)
			return INCONSISTENT_TEXTURE_PARAMS;
		final int width = (Integer) fields.get("width");
		final int height = (Integer) fields.get("height");
		final String format = fields.get("format").toString();
		final int bpp = Image.bytesPerPixel(format);
		if (bpp == 0 || width <= 0 || height <= 0)
			return INCONSISTENT_TEXTURE_PARAMS;
		final ByteBuffer b = buf.duplicate();
		b.clear();
		if (b.capacity() < width * height * bpp)
			return INCONSISTENT_TEXTURE_PARAMS;
		final byte[] pixels = new byte[width * height * bpp];
		b.get(pixels);
		if (Boolean.FALSE.equals(options.get("textureFlipH"))) {
			final int row = width * bpp;
			final byte[] flipped = new byte[pixels.length];
			for (int y = 0; y < height; y++)
				System.arraycopy(pixels, y * row, flipped, (height - 1 - y) * row, row);
			System.arraycopy(flipped, 0, pixels, 0, pixels.length);
		}
		final String textureName = String.valueOf(options.getOrDefault("textureName", "texture.tif"));
		final String ext = textureName.substring(textureName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		final byte[] data;
		switch (ext) {
		case "tif":
		case "tiff":
			data = Image.encodeTiff(width, height, format, pixels);
			break;
		case "ppm":
			data = Image.encodePpm(width, height, format, pixels);
			break;
		case "pgm":
			data = Image.encodePgm(width, height, format, pixels);
			break;
		default:
			return UNKNOWN_FORMAT;
		}
		if (data == null)
			return INCONSISTENT_TEXTURE_PARAMS;
		final long handle = (Long) invoke(OPEN, callbacks, encoderId, CT_TEXTURE, textureName.toCharArray(), 0, 0);
		if (handle < 0)
			return (int) -handle;
		final int written = (Integer) invoke(WRITE, callbacks, handle, data);
		final int closed = (Integer) invoke(CLOSE, callbacks, handle, new int[0]);
		return written != OK ? written : closed;
	}

	private interface Value {
		Object at(int index);
	}

	/** Reads one MegaMap value group: its first n entries into fields, the rest into options. */
	private static void unpack(final String[] names, final int[] keys, final int[] starts, final int n, final Map<String, Object> fields,
			final Map<String, Object> options, final Value value) {
		for (int k = 0; k < keys.length; k++) {
			final int start = Math.abs(starts[k]);
			final Object v;
			if (starts[k + 1] >= 0) {
				final List<Object> list = new ArrayList<>();
				for (int i = start; i < starts[k + 1]; i++)
					list.add(value.at(i));
				v = list;
			} else
				v = value.at(start);
			(k < n ? fields : options).put(names[keys[k]], v);
		}
	}

	/** Signals data that no texture codec of the engine decodes. */
	private static final class UnknownFormat extends IOException {
		private static final long serialVersionUID = 1L;

		UnknownFormat(final String message) {
			super(message);
		}
	}

	/**
	 * An image: pixels row-major, top row first, channels interleaved; GREY16 samples and FLOAT32 values
	 * little-endian (native order, as the plug-in narrows 16-bit samples to 8 bits).
	 */
	static final class Image {
		final int width;
		final int height;
		final String format;
		final byte[] pixels;

		Image(final int width, final int height, final String format, final byte[] pixels) {
			this.width = width;
			this.height = height;
			this.format = format;
			this.pixels = pixels;
		}

		static int bytesPerPixel(final String format) {
			switch (format) {
			case "GREY8":
				return 1;
			case "GREY16":
				return 2;
			case "RGB8":
				return 3;
			case "RGBA8":
			case "FLOAT32":
				return 4;
			default:
				return 0;
			}
		}

		byte[] metadata() {
			final StringBuilder b = new StringBuilder("<attributable>");
			b.append(single("width", "int", width)).append(single("height", "int", height)).append(single("format", "str", format));
			b.append(single("unit", "str", "")).append(single("projectionRef", "str", ""));
			b.append(array("offset", "float", 0.0, 0.0, 0.0)).append(array("scale", "float", 1.0, 1.0, 1.0));
			b.append(array("noDataValue", "float", Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE));
			b.append(array("geoTransform", "float", 0.0, 1.0, 0.0, 0.0, 0.0, 1.0));
			return b.append("</attributable>").toString().getBytes(StandardCharsets.UTF_8);
		}

		int fill(final ByteBuffer buf) {
			final ByteBuffer b = buf.duplicate();
			b.clear();
			if (b.capacity() < pixels.length)
				return BUFFER_TO_SMALL;
			b.put(pixels);
			return OK;
		}

		static Image decode(final byte[] d) throws IOException {
			try {
				if (d.length > 8 && d[0] == 'P' && (d[1] == '5' || d[1] == '6'))
					return pnm(d);
				if (d.length > 8 && ((d[0] == 'I' && d[1] == 'I') || (d[0] == 'M' && d[1] == 'M')))
					return tiff(d);
			} catch (final RuntimeException e) {
				throw new UnknownFormat("Damaged image: " + e);
			}
			throw new UnknownFormat("Not a TIFF, PPM or PGM image");
		}

		private static Image pnm(final byte[] d) throws IOException {
			final int[] pos = { 2 };
			final int width = number(d, pos);
			final int height = number(d, pos);
			final int max = number(d, pos);
			final int start = pos[0] + 1;
			final int channels = d[1] == '6' ? 3 : 1;
			final int sampleBytes = max > 255 ? 2 : 1;
			final int n = width * height * channels;
			if (width <= 0 || height <= 0 || max <= 0 || max > 65535 || d.length < start + n * sampleBytes)
				throw new UnknownFormat("Damaged PNM image");
			if (channels == 1)
				return new Image(width, height, sampleBytes == 1 ? "GREY8" : "GREY16",
						swap(Arrays.copyOfRange(d, start, start + n * sampleBytes), sampleBytes));
			final byte[] rgb = new byte[n];
			for (int i = 0; i < n; i++)
				rgb[i] = d[start + i * sampleBytes];
			return new Image(width, height, "RGB8", rgb);
		}

		private static int number(final byte[] d, final int[] pos) {
			int p = pos[0];
			while (Character.isWhitespace(d[p]) || d[p] == '#') {
				if (d[p] == '#')
					while (d[p] != '\n' && d[p] != '\r')
						p++;
				p++;
			}
			int v = 0;
			while (d[p] >= '0' && d[p] <= '9')
				v = v * 10 + d[p++] - '0';
			pos[0] = p;
			return v;
		}

		private static Image tiff(final byte[] d) throws IOException {
			final ByteBuffer b = ByteBuffer.wrap(d).order(d[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			if (b.getShort(2) != 42)
				throw new UnknownFormat("Not a TIFF image");
			final int ifd = b.getInt(4);
			final int count = b.getShort(ifd) & 0xFFFF;
			int width = 0, height = 0, spp = 1, photometric = 1, compression = 1, planar = 1, sampleFormat = 1;
			int[] bits = { 1 }, offsets = null, counts = null;
			for (int i = 0; i < count; i++) {
				final int e = ifd + 2 + 12 * i;
				final int[] v = values(b, e);
				if (v.length == 0)
					continue;
				switch (b.getShort(e) & 0xFFFF) {
				case 256:
					width = v[0];
					break;
				case 257:
					height = v[0];
					break;
				case 258:
					bits = v;
					break;
				case 259:
					compression = v[0];
					break;
				case 262:
					photometric = v[0];
					break;
				case 273:
					offsets = v;
					break;
				case 277:
					spp = v[0];
					break;
				case 279:
					counts = v;
					break;
				case 284:
					planar = v[0];
					break;
				case 339:
					sampleFormat = v[0];
					break;
				default:
				}
			}
			if (compression != 1 || planar != 1 || offsets == null || width <= 0 || height <= 0)
				throw new UnknownFormat("Unsupported TIFF image (compressed, planar or without strips)");
			final String format;
			if (spp == 1 && bits[0] == 8 && photometric <= 1)
				format = "GREY8";
			else if (spp == 1 && bits[0] == 16 && photometric <= 1)
				format = "GREY16";
			else if (spp == 1 && bits[0] == 32 && sampleFormat == 3)
				format = "FLOAT32";
			else if (spp == 3 && bits[0] == 8 && photometric == 2)
				format = "RGB8";
			else if (spp == 4 && bits[0] == 8 && photometric == 2)
				format = "RGBA8";
			else
				throw new UnknownFormat("Unsupported TIFF sample layout");
			final byte[] pixels = new byte[width * height * bytesPerPixel(format)];
			int filled = 0;
			for (int s = 0; s < offsets.length && filled < pixels.length; s++) {
				final int n = Math.min(pixels.length - filled, counts != null && s < counts.length ? counts[s] : pixels.length);
				System.arraycopy(d, offsets[s], pixels, filled, n);
				filled += n;
			}
			if (filled < pixels.length)
				throw new UnknownFormat("Damaged TIFF image");
			if (b.order() == ByteOrder.BIG_ENDIAN)
				swap(pixels, format.equals("GREY16") ? 2 : format.equals("FLOAT32") ? 4 : 1);
			if (photometric == 0 && (format.equals("GREY8") || format.equals("GREY16")))
				for (int i = 0; i < pixels.length; i++)
					pixels[i] = (byte) ~pixels[i];
			return new Image(width, height, format, pixels);
		}

		/** The values of an IFD entry of type BYTE, SHORT or LONG; empty for other types. */
		private static int[] values(final ByteBuffer b, final int entry) {
			final int type = b.getShort(entry + 2) & 0xFFFF;
			final int count = b.getInt(entry + 4);
			final int size = type == 1 ? 1 : type == 3 ? 2 : type == 4 ? 4 : 0;
			if (size == 0 || count <= 0)
				return new int[0];
			final int pos = count * size <= 4 ? entry + 8 : b.getInt(entry + 8);
			final int[] v = new int[count];
			for (int i = 0; i < count; i++)
				v[i] = size == 1 ? b.get(pos + i) & 0xFF : size == 2 ? b.getShort(pos + 2 * i) & 0xFFFF : b.getInt(pos + 4 * i);
			return v;
		}

		/** Binary PPM (P6) of RGB8, RGBA8 (alpha dropped) or GREY8 (grey repeated); null for other formats. */
		static byte[] encodePpm(final int width, final int height, final String format, final byte[] pixels) {
			final int bpp = bytesPerPixel(format);
			if (!format.equals("RGB8") && !format.equals("RGBA8") && !format.equals("GREY8"))
				return null;
			final byte[] header = ("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII);
			final byte[] out = Arrays.copyOf(header, header.length + width * height * 3);
			for (int i = 0, o = header.length; i < width * height; i++)
				for (int c = 0; c < 3; c++)
					out[o++] = pixels[i * bpp + (bpp == 1 ? 0 : c)];
			return out;
		}

		/** Binary PGM (P5) of GREY8 (maxval 255) or GREY16 (maxval 65535); null for other formats. */
		static byte[] encodePgm(final int width, final int height, final String format, final byte[] pixels) {
			if (!format.equals("GREY8") && !format.equals("GREY16"))
				return null;
			final byte[] header = ("P5\n" + width + " " + height + "\n" + (format.equals("GREY8") ? 255 : 65535) + "\n")
					.getBytes(StandardCharsets.US_ASCII);
			final byte[] out = Arrays.copyOf(header, header.length + pixels.length);
			System.arraycopy(pixels, 0, out, header.length, pixels.length);
			swap(out, header.length, format.equals("GREY16") ? 2 : 1);
			return out;
		}

		/** Reverses the bytes of each sample of the given size (big- to little-endian and back). */
		static byte[] swap(final byte[] d, final int size) {
			return swap(d, 0, size);
		}

		static byte[] swap(final byte[] d, final int from, final int size) {
			for (int i = from; i + size <= d.length; i += size)
				for (int j = 0; j < size / 2; j++) {
					final byte t = d[i + j];
					d[i + j] = d[i + size - 1 - j];
					d[i + size - 1 - j] = t;
				}
			return d;
		}

		/** Uncompressed little-endian baseline TIFF, one strip. */
		static byte[] encodeTiff(final int width, final int height, final String format, final byte[] pixels) {
			final int spp = format.equals("RGB8") ? 3 : format.equals("RGBA8") ? 4 : 1;
			final int bits = format.equals("GREY16") ? 16 : format.equals("FLOAT32") ? 32 : 8;
			final int[][] tags = { { 256, 4, width }, { 257, 4, height }, { 258, 3, bits }, { 259, 3, 1 },
					{ 262, 3, spp == 1 ? 1 : 2 }, { 273, 4, 0 }, { 277, 3, spp }, { 278, 4, height }, { 279, 4, pixels.length },
					{ 282, 5, 0 }, { 283, 5, 0 }, { 284, 3, 1 }, { 296, 3, 2 }, { 338, 3, spp == 4 ? 2 : -1 },
					{ 339, 3, format.equals("FLOAT32") ? 3 : -1 } };
			int n = 0;
			for (final int[] t : tags)
				if (t[2] >= 0)
					n++;
			final int ifdSize = 2 + 12 * n + 4;
			final int extra = 8 + ifdSize; // BitsPerSample values (when more than two), then the two resolutions
			final int resolution = extra + (spp > 2 ? 2 * spp : 0);
			final int data = resolution + 16;
			final ByteBuffer b = ByteBuffer.allocate(data + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
			b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
			b.putShort((short) n);
			for (final int[] t : tags) {
				if (t[2] < 0)
					continue;
				final int count = t[0] == 258 ? spp : 1;
				b.putShort((short) t[0]).putShort((short) t[1]).putInt(count);
				if (t[0] == 273)
					b.putInt(data);
				else if (t[0] == 282)
					b.putInt(resolution);
				else if (t[0] == 283)
					b.putInt(resolution + 8);
				else if (count > 2)
					b.putInt(extra);
				else if (t[1] == 3) {
					for (int i = 0; i < 2; i++)
						b.putShort((short) (i < count ? t[2] : 0));
				} else
					b.putInt(t[2]);
			}
			b.putInt(0);
			for (int i = 0; spp > 2 && i < spp; i++)
				b.putShort((short) bits);
			b.putInt(72).putInt(1).putInt(72).putInt(1);
			b.put(pixels);
			return b.array();
		}
	}
}
