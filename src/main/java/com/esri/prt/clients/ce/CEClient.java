/*
 * Connects Java code to a native runtime through static native methods, and adds loading, caching
 * and data conversion around them. Class initialization does the setup in textual order: it finds
 * the bundled extension directory and initializes the runtime, starts threads that drain the
 * intersector and picker queues, loads encoder and decoder descriptions into lazily filled maps,
 * validates shared encoder option sets, registers texture codecs as frame sources and sinks,
 * bridges preferences to native preferences and collects asset file extensions. Option maps cross
 * the native boundary as packed arrays: a string table with start offsets and, per value type, key
 * indices, values and value starts, which unpack turns back into maps. Workspace path resolution,
 * cache flushing and texture reading and encoding build on these pieces, and a shutdown task stops
 * the worker threads before the native exit.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.procedural.cityengine.version.CEFolder;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.collections.IntList;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.MIME;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.rcp.IPurgeHandler;
import org.corebounce.rcp.Log;
import org.corebounce.rcp.preferences.GlobalPreferencePage;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.InitializedThreadLocal;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.BufferUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.ConstSystemInfoLeaf;
import org.corebounce.util.EnvironmentVar;
import org.corebounce.util.IEnvironmentVarListener;
import org.corebounce.util.NativeOutOfMemoryException;
import org.corebounce.util.SystemInfo;
import org.corebounce.util.SystemInfoTree;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.URIUtils;
import org.corebounce.util.Version;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.Grey16Frame;
import org.corebounce.video.RGB8Frame;
import org.corebounce.video.RGBA8Frame;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Java side of the Procedural Runtime native interface.
 */
public class CEClient {

	private static final Log LOG=Activator.getDefault().log;

	/**
	 * Reference value that stands for having no rule file; getBase maps it, like "/", to the
	 * workspace root.
	 */
	public static final String NO_CGA="bultin:no_rule_file.cga";
	public static final String CE_STATIC_MODEL="_static_model_.cga"; //$NON-NLS-1$
	public static final String CE_MATERIAL_LOADER="_material_loader_.cga"; //$NON-NLS-1$
	public static final String CE_OFFSET="_offset_.cga"; //$NON-NLS-1$
	
	/**
	 * Maps a file extension to the content type ordinals of every decoder that lists it;
	 * getDecoderInfo fills it, flushCacheEntries reads it to know which cache entry types to
	 * flush.
	 */
	private static final Map<String, int[]> EXT2CT=new HashMap<>();
	
	/**
	 * System info path under which the runtime version and each codec description are registered.
	 */
	public static final String PRT_SYSINFO="/PRT";	 //$NON-NLS-1$

	/**
	 * Value that native create calls return on failure; DefaultPRTCache checks its new handle
	 * against it.
	 */
	public static final long INVALID_HANDLE=0L;
	/**
	 * Filled all at once on the first getDecoderInfo call; also the lock that guards decoder
	 * lookups and types2infos.
	 */
	private static final Map<String, DecoderInfo> DECODER_INFOS=new HashMap<>();
	/**
	 * Filled all at once on the first getEncoderInfo call and used as the lock for encoder
	 * lookups.
	 */
	private static final Map<String, EncoderInfo> ENCODER_INFOS=new HashMap<>();

	/**
	 * Keys inside encoder option maps; the static initializer sets EO_ERROR_HANDLING on the export
	 * option sets before validating them.
	 */
	public static final String EO_ERROR_HANDLING="errorHandling"; //$NON-NLS-1$
	public static final String EO_SHAPE_IDS="shapeIDs"; //$NON-NLS-1$
	public static final String EO_DECORATION_MASK="matBitMask"; //$NON-NLS-1$
	public static final String EO_EDIT_MODELS="editModels"; //$NON-NLS-1$
	public static final String EO_ORIGIN="origin"; //$NON-NLS-1$

	/**
	 * Bit flags in the top two bits of an int, above COUNT_MASK, which keeps the low 24 bits
	 * (0xFFFFFF, 16777215) as a count.
	 */
	public static final int CHF_RESOLVE_MAP=1<<31;
	public static final int IS_RPK=1<<30;
	public static final int COUNT_MASK=(1<<24)-1;

	private static final String INT_ERR="Internal error"; //$NON-NLS-1$

	/**
	 * Native status codes are the ordinals of these constants: check, valueOf and
	 * updateResolveMapChangedFlags all compare by ordinal, so inserting or reordering a constant
	 * shifts every code after it.
	 */
	public enum Status {
		STATUS_OK("OK"), //$NON-NLS-1$
		STATUS_UNSPECIFIED_ERROR(INT_ERR),
		STATUS_OUT_OF_MEM("Out of memory"), //$NON-NLS-1$
		STATUS_NO_LICENSE("No license"), //$NON-NLS-1$
		STATUS_NOT_ALL_IS_GENERATED("Not all shapes are generated"), //$NON-NLS-1$
		STATUS_INCOMPATIBLE_IS("Cannot open file"), //$NON-NLS-1$
		STATUS_FILE_NOT_FOUND("File not found"), //$NON-NLS-1$
		STATUS_FILE_ALREADY_EXISTS("File exists"), //$NON-NLS-1$
		STATUS_COULD_NOT_OPEN_FILE("Cannot open file"), //$NON-NLS-1$
		STATUS_COULD_NOT_CLOSE_FILE("Cannot close file"), //$NON-NLS-1$
		STATUS_FILE_WRITE_FAILED("Cannot write file"), //$NON-NLS-1$
		STATUS_FILE_READ_FAILED("Cannot read file"), //$NON-NLS-1$
		STATUS_FILE_SEEK_FAILED("Cannot access file"), //$NON-NLS-1$
		STATUS_FILE_TELL_FAILED("Cannot access file"), //$NON-NLS-1$
		STATUS_NO_SEEK("Cannot access file"), //$NON-NLS-1$
		STATUS_EMPTY_FILE("Empty file"), //$NON-NLS-1$
		STATUS_INVALID_URI("Invalid URI"), //$NON-NLS-1$
		STATUS_STREAM_ADAPTOR_NOT_FOUND(INT_ERR),
		STATUS_RESOLVEMAP_PROVIDER_NOT_FOUND(INT_ERR),
		STATUS_DECODER_NOT_FOUND(INT_ERR),
		STATUS_ENCODER_NOT_FOUND(INT_ERR),
		STATUS_UNABLE_TO_RESOLVE("Invalid URI"), //$NON-NLS-1$
		STATUS_CHECK_ERROR_PARAM(INT_ERR),
		STATUS_KEY_NOT_FOUND(INT_ERR),
		STATUS_KEY_ALREADY_TAKEN(INT_ERR),
		STATUS_KEY_NOT_SUPPORTED(INT_ERR),
		STATUS_STRING_TRUNCATED(INT_ERR),
		STATUS_ILLEGAL_CALLBACK_OBJECT(INT_ERR),
		STATUS_ILLEGAL_LOG_HANDLER(INT_ERR),
		STATUS_ILLEGAL_LOG_LEVEL(INT_ERR),
		STATUS_ILLEGAL_VALUE("Illegal value"), //$NON-NLS-1$
		STATUS_NO_RULEFILE("No rule file"), //$NON-NLS-1$
		STATUS_NO_INITIAL_SHAPE("No shape"), //$NON-NLS-1$
		STATUS_CGB_ERROR("Rule file error"), //$NON-NLS-1$
		STATUS_NOT_INITIALIZED(INT_ERR),
		STATUS_ALREADY_INITIALIZED(INT_ERR),
		STATUS_INCONSISTENT_TEXTURE_PARAMS("Cannot create texture"), //$NON-NLS-1$
		STATUS_CANCELED("Canceled"), //$NON-NLS-1$
		STATUS_UNKNOWN_ATTRIBUTE("Unknown attribute"), //$NON-NLS-1$
		STATUS_UNKNOWN_RULE("Unknown rule"), //$NON-NLS-1$
		STATUS_ARGUMENTS_MISMATCH(INT_ERR),
		STATUS_BUFFER_TO_SMALL(INT_ERR),
		STATUS_UNKNOWN_FORMAT("Unknown format"), //$NON-NLS-1$
		STATUS_ENCODE_FAILED("Export failed"), //$NON-NLS-1$
		STATUS_ATTRIBUTES_ALREADY_SET(INT_ERR),
		STATUS_ATTRIBUTES_NOT_SET(INT_ERR),
		STATUS_GEOMETRY_ALREADY_SET(INT_ERR),
		STATUS_GEOMETRY_NOT_SET(INT_ERR),
		STATUS_ILLEGAL_GEOMETRY(INT_ERR),
		STATUS_NO_GEOMETRY(INT_ERR),
		STATUS_NO_CGB_FOUND(INT_ERR),
		STATUS_MULTIPLE_CGBS_FOUND(INT_ERR);

		private final String label;

		/**
		 * Generic labels get the constant name appended; STATUS_KEY_NOT_FOUND loses its
		 * seven-character "status_" prefix after lowercasing and becomes "Internal error: key not
		 * found".
		 */
		Status(final String label) {
			this.label=label.equals(INT_ERR) ?
					label+": "+this.name().toLowerCase().substring(7). //$NON-NLS-1$
					replace('_', ' ') : label;
		}

		/**
		 * Filled on first use from values(), which returns a new array on every call, so repeated
		 * lookups reuse one array.
		 */
		private static Status[] valuesro;

		/**
		 * Codes outside the ordinal range map to STATUS_ILLEGAL_VALUE rather than throwing, so
		 * check still raises an exception for them.
		 */
		static public Status valueOf(int i) {
			return i >= 0 && i < valuesro().length ? valuesro()[i]
					: Status.STATUS_ILLEGAL_VALUE;
		}

		public static final Status[] valuesro() {
			if (valuesro==null)
				valuesro=Status.values();
			return valuesro;
		}

		public int value() {
			return ordinal();
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Key of VALIDATE_CACHE: an encoder ID plus the option values a caller passed in before
	 * validation.
	 */
	static class ValidateCacheKey {
		private final String encoderId;
		private final Map<String, Object> values;

		ValidateCacheKey(EncoderOptions opts) {
			encoderId=opts.getEncoderInfo().getID();
			// Holds the map returned by opts.copy(), so the key compares against the values
			// present when validate was called.
			values=opts.copy();
		}

		@Override
		public boolean equals(final Object key) {
			// Values are compared with optionsEquals, so array options match by content and keys
			// with null values match only if both maps hold them.
			if (key instanceof ValidateCacheKey &&
					((ValidateCacheKey)key).encoderId.equals(encoderId)
					&& optionsEquals(values,((ValidateCacheKey)key).values))
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			// Hashes the encoder ID alone, which keeps hashCode consistent with equals; every
			// option set of one encoder shares a bucket and equals tells them apart.
			return encoderId.hashCode();
		}

		@Override
		public String toString() {
			return encoderId+':'+values;
		}
	}

	/**
	 * Holds up to 32 validated option sets; it keeps insertion order, so the eldest inserted entry
	 * is dropped and a get does not refresh an entry. validate synchronizes on this map for every
	 * access.
	 */
	private static final LinkedHashMap<ValidateCacheKey,EncoderOptions> VALIDATE_CACHE=new LinkedHashMap<ValidateCacheKey,EncoderOptions>() {
		private static final long serialVersionUID=-3496004828680531134L;
		@Override
		protected boolean removeEldestEntry(Map.Entry<ValidateCacheKey,EncoderOptions> eldest) {
			if (size() > 32)
				return true;     // keep at most 32 validated option sets
			return false;
		}
	};

	/**
	 * Severity of rule errors; valueOf indexes the constant array, so 0, 1 and 2 give error,
	 * warning and info and any other value throws ArrayIndexOutOfBoundsException.
	 */
	public enum CGAErrorLevel {
		CGAERROR, CGAWARNING, CGAINFO;

		private static CGAErrorLevel[] valuesro;

		public static final CGAErrorLevel[] valuesro() {
			if (valuesro==null)
				valuesro=CGAErrorLevel.values();
			return valuesro;
		}

		static public CGAErrorLevel valueOf(int i) {
			return valuesro()[i];
		}

		/**
		 * Translates the level into an IStatus severity for the platform log.
		 */
		public int getSeverity() {
			switch (this) {
				case CGAERROR:
					return IStatus.ERROR;
				case CGAWARNING:
					return IStatus.WARNING;
				case CGAINFO:
					return IStatus.INFO;
			}
			return IStatus.CANCEL;
		}
	};

	/**
	 * Native cache owned by one instance and released by close; readTexture(InputStream, ...)
	 * creates one per call inside try-with-resources so the handle is destroyed even when reading
	 * fails.
	 */
	private static class DefaultPRTCache implements Closeable {

		private final long nativeHandle;

		/**
		 * Throws at once when the native side returns INVALID_HANDLE, so a constructed instance
		 * always holds a non-zero handle.
		 */
		public DefaultPRTCache() throws CEClientException {
			nativeHandle=_createDefaultCache();
			if (nativeHandle==INVALID_HANDLE)
				throw new CEClientException(Status.STATUS_UNSPECIFIED_ERROR, "Couldn't create default cache."); //$NON-NLS-1$
		}

		public long getNativeHandle() {
			return nativeHandle;
		}

		@Override
		public void close() {
			// Destroys the native cache; the handle is not cleared, so the instance is closed at
			// most once.
			_destroyDefaultCache(nativeHandle);
		}

	}

	/**
	 * Log levels of the Procedural Runtime.
	 */
	public static enum LogLevel {

		/**
		 * For the first six constants the native level equals the ordinal, which valueOf relies
		 * on; LOG_NO uses level 1000 but has ordinal 6.
		 */
		LOG_TRACE(0, IStatus.INFO),
		LOG_DEBUG(1, IStatus.INFO),
		LOG_INFO(2, IStatus.INFO),
		LOG_WARNING(3, IStatus.WARNING),
		LOG_ERROR(4, IStatus.ERROR),
		LOG_FATAL(5, IStatus.ERROR),
		LOG_NO(1000, IStatus.INFO);

		private final int lvl;
		private final int severity;

		private LogLevel(final int lvl, final int severity) {
			this.lvl=lvl;
			this.severity=severity;
		}

		public int getLevel() {
			return lvl;
		}

		static public LogLevel valueOf(int i) {
			// Level 1000 reaches LOG_NO through the explicit test; 0 to 6 index the array, so
			// valueOf(3) gives LOG_WARNING and valueOf(6) gives LOG_NO, while 7 or -1 throw
			// ArrayIndexOutOfBoundsException.
			return i==LOG_NO.getLevel() ? LOG_NO : LogLevel.values()[i];
		}

		public int getSeverity() {
			return severity;
		}

	};

	/**
	 * Registers the default with the preference store, lets an environment variable override it
	 * and maps the result to a LogLevel; the stored value is an ordinal, while init passes
	 * getLevel() to the native side.
	 */
	public static LogLevel getPRTLogLevel() {
		// The default is LOG_NO's ordinal, 6, which LogLevel.valueOf maps back to LOG_NO.
		int logLevel=DEFAULT_PRT_LOG_LEVEL.ordinal();
		GlobalPreferencePage.getPrefsStore().setDefault(PRT_LOG_LEVEL, logLevel);
		if (EnvironmentVar.hasLong(PRT_LOG_LEVEL))
			logLevel=(int)EnvironmentVar.getLong(PRT_LOG_LEVEL);
		try {
			// Any stored number that LogLevel.valueOf cannot map lands in the catch below, which
			// writes the default back so later reads succeed.
			return LogLevel.valueOf(logLevel);
		} catch (final Throwable th) { // invalid stored level: reset to the default
			EnvironmentVar.setLong(PRT_LOG_LEVEL, DEFAULT_PRT_LOG_LEVEL.ordinal());
			return DEFAULT_PRT_LOG_LEVEL;
		}
	}

	/**
	 * One key serves as both the preference default name and the environment variable read above.
	 */
	public static final String PRT_LOG_LEVEL="prt_log_level"; //$NON-NLS-1$
	private static final LogLevel DEFAULT_PRT_LOG_LEVEL=LogLevel.LOG_NO;

	/**
	 * Reads the generate thread count the same way as the log level; the default 0, or any
	 * negative value, becomes the core count, so on an 8-core machine it returns 8.
	 */
	public static int getPRTGenerateThreads() {
		int generateThreads=DEFAULT_PRT_GENERATE_THREADS;
		GlobalPreferencePage.getPrefsStore().setDefault(PRT_GENERATE_THREADS, generateThreads);
		if (EnvironmentVar.hasLong(PRT_GENERATE_THREADS))
			generateThreads=(int)EnvironmentVar.getLong(PRT_GENERATE_THREADS);
		if (generateThreads<=0) { // <-- non-positive means one per core
			generateThreads=SystemInfo.getCoreCount();
		}
		return generateThreads;
	}

	private static final String PRT_GENERATE_THREADS="prt_generate_threads"; //$NON-NLS-1$
	private static final int DEFAULT_PRT_GENERATE_THREADS=0;

	/**
	 * Two-way mapping between generate kinds and encoder IDs, filled only through addGenEnc in the
	 * static initializer.
	 */
	private static final Map<IDerivable.Generate, String> gen2enc=new HashMap<>();
	static final Map<String, IDerivable.Generate> enc2gen=new HashMap<>();
	/**
	 * Keeps both maps in step; registering the same encoder for a second generate kind would
	 * replace its enc2gen entry while the first kind's gen2enc entry stays.
	 */
	private static final void addGenEnc(final IDerivable.Generate gen, final String enc) {
		gen2enc.put(gen, enc);
		enc2gen.put(enc, gen);
	}

	/**
	 * Returns null for a generate kind that has no registered encoder.
	 */
	public static final String encoderFor(final IDerivable.Generate gen) {
		return gen2enc.get(gen);
	}

	/**
	 * Returns null for an encoder ID that no generate kind maps to.
	 */
	public static final IDerivable.Generate generateFor(final String enc) {
		return enc2gen.get(enc);
	}

	/**
	 * Encoder IDs passed to getEncoderInfo for the shared option sets and used in the generate
	 * mapping below.
	 */
	public static final String REPORT_ENCODER="com.esri.prt.core.CGAReportEncoder"; //$NON-NLS-1$
	public static final String ATTR_EVAL_ENCODER="com.esri.prt.core.AttributeEvalEncoder"; //$NON-NLS-1$
	public static final String PRINT_ENCODER="com.esri.prt.core.CGAPrintEncoder"; //$NON-NLS-1$
	public static final String GEOMETRY_ENCODER="com.esri.prt.codecs.ce.GeometryEncoder"; //$NON-NLS-1$
	public static final String ERROR_ENCODER="com.esri.prt.core.CGAErrorEncoder"; //$NON-NLS-1$
	public static final String ATTR_USAGE_ENCODER="com.esri.prt.codecs.ce.AttributeUsageEncoder"; //$NON-NLS-1$

	/**
	 * Non-null once init has started; init returns early when it is set, so the runtime is
	 * initialized at most once.
	 */
	private static CELogHandler logHandler;

	/**
	 * Empty on purpose: calling any static method triggers class initialization, so callers can
	 * use this to run all static initializers of this class.
	 */
	static public void init() {
	}

	static {
		// Collects every location looked at, separated by ';', so a failure log shows where the
		// extensions were searched.
		final StringBuilder tried=new StringBuilder(I18N.PRT_LOCATIONS_SEARCHED.value());
		try {
			final Path path=new Path("/lib/prt_extensions"); //$NON-NLS-1$
			final Activator activator=Activator.getDefault();
			if (activator == null)
				throw new NullPointerException(Activator.class.getName()+" not found"); //$NON-NLS-1$
			final Bundle bundle=activator.getBundle();
			if (bundle == null)
				throw new NullPointerException("Bundle not found"); //$NON-NLS-1$

			// A missing path throws FileNotFoundException, which the outer catch logs without
			// rethrowing.
			final URL url=FileLocator.find(bundle, path, null);
			if (url == null) {
				throw new FileNotFoundException(TextUtilities.toString(path)+" in "+Activator.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
			} else
				tried.append(url).append(';');

			final URL fileURL=FileLocator.resolve(url);
			tried.append(fileURL).append(';');
			tried.append(fileURL.toString()).append(';');

			File extDir=null;
			// For a file URL, dropping the five characters of "file:" leaves the path, so
			// "file:/x/lib/prt_extensions" becomes "/x/lib/prt_extensions" and its parent "/x/lib"
			// is used as extDir.
			if ("file".equals(fileURL.getProtocol())) { //$NON-NLS-1$
				extDir=new File(fileURL.toString().substring(5)).getParentFile();
				tried.append(extDir.getAbsolutePath()).append(';');
			} else {
				URI fileURI=null;
				try {
					// For other protocols the URL is converted to a file URL first; if that or the
					// URI conversion fails, the catch falls back to scanning plugin directories.
					fileURI=FileLocator.toFileURL(fileURL).toURI();
					extDir=new File(fileURI).getParentFile();
					tried.append(extDir.getAbsolutePath()).append(';');
				} catch (final Throwable th) {
					// fall back to searching the platform specific plugin directory
					final String ws_os_arch=System.getProperty("osgi.ws")+"."+System.getProperty("osgi.os")+"."+System.getProperty("osgi.arch"); //$NON-NLS-1$ //$NON-NLS-2$
					// The scan base is relative to the process working directory: "plugins" in
					// standalone mode, otherwise its parent.
					extDir=new File(Version.isStandalone() ? "plugins" : "..").getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
					final String libName=Activator.getDefault().getBundle().getSymbolicName()+'.'+ws_os_arch;
					// Takes the lib folder of the first directory whose name starts with the
					// bundle name plus ws.os.arch; if none matches, extDir stays the scanned base
					// directory.
					for (final File plugin : extDir.listFiles()) {
						if (plugin.isDirectory() && plugin.getName().startsWith(libName)) {
							extDir=new File(plugin,"lib"); //$NON-NLS-1$
							tried.append(extDir.getAbsolutePath()).append(';');
							break;
						}
					}
				}
			}

			// Initializes the runtime with the found directory and the configured log level; the
			// environment extension paths are added inside init.
			init(extDir, getPRTLogLevel());

		} catch (final Throwable th) {
			// Failures are not rethrown, so class initialization goes on; the prtInitErr system
			// property holds a message and the log receives the list of tried locations.
			System.setProperty("prtInitErr", "Procedural Runtime initialization failed\nSee Log for details."); //$NON-NLS-1$ //$NON-NLS-2$
			LOG.severeNoDialog("PRT initialization failed. "+tried, th); //$NON-NLS-1$
		}
	}

	/**
	 * Converts a native return code: out of memory becomes NativeOutOfMemoryException, OK and
	 * already-initialized pass, and every other code, including unknown ones mapped to
	 * STATUS_ILLEGAL_VALUE, becomes a CEClientException.
	 */
	static void check(final int returnState) throws CEClientException, NativeOutOfMemoryException {
		final Status status=Status.valueOf(returnState);
		if (status == Status.STATUS_OUT_OF_MEM)
			throw new NativeOutOfMemoryException(status.toString());
		if (status != Status.STATUS_OK && status != Status.STATUS_ALREADY_INITIALIZED)
			throw new CEClientException(status);
	}

	/**
	 * Resolves a file name to a workspace file in a fixed order: absolute workspace path, then
	 * project-relative when no default folder is given, otherwise the referencing container for
	 * RULES, the default folder, the project and finally a workspace-wide lookup. force selects
	 * existing members only, while without it file handles are returned.
	 */
	public static IFile resolveFile(final CEFolder dflt, IResource ref, String filename, final boolean force) {

		// Null, empty, or a backslash anywhere after the first character returns null before any
		// lookup.
		if (filename == null || filename.length() == 0 || filename.indexOf('\\')>0) // <- not resolvable
			return null;

		if (filename.startsWith("/")) //$NON-NLS-1$
			return WorkspaceResources.toIFile(filename, force);

		// Without a reference resource the current project is used, and without that too the name
		// is resolved workspace-wide.
		if (ref == null)
			ref=CEFolder.getCurrentProject();
		if (ref == null)
			return WorkspaceResources.toIFile(filename, force);

		if (dflt == null)
			return resolveFileContainerRelative(ref.getProject(), filename, force);

		IFile ret;

		// Only for RULES with force set, the name is tried relative to the referencing resource's
		// container first, so a rule can refer to a sibling file.
		if (dflt == CEFolder.RULES && force) { // try relative to the referencing container first
			if (!(ref instanceof IContainer))
				ref=ref.getParent();
			ret=resolveFileContainerRelative((IContainer)ref, filename, force);
			if (ret != null)
				return ret;
		}

		// Next the default folder of the reference; a miss there falls back to the project root,
		// and a miss there to the workspace-wide lookup.
		final IContainer container=dflt.getFolder(ref, force);
		final IResource resource=resolveFileContainerRelative(container, filename, force);
		ret=null;
		if (resource == null && ref != null) {
			if (ref.getProject() != null)
				ret=resolveFileContainerRelative(ref.getProject(), filename, force);
		} else if (resource instanceof IFile)
			ret=(IFile)resource;
		if (ret != null)
			return ret;

		return WorkspaceResources.toIFile(filename, force);
	}

	/**
	 * Same search order as resolveFile but for folders; here the RULES step relative to the
	 * referencing container runs whether or not force is set, and a backslash in the name is not
	 * rejected.
	 */
	public static IContainer resolveContainer(final CEFolder dflt, final IResource ref, String filename, final boolean force) {

		if (filename == null || filename.length() == 0)
			return null;

		if (filename.startsWith("/")) //$NON-NLS-1$
			return WorkspaceResources.toIContainer(filename, force);

		IResource base=ref;

		if (base == null)
			base=CEFolder.getCurrentProject();
		if (base == null)
			return WorkspaceResources.toIContainer(filename, force);

		if (dflt == null)
			return resolveContainerContainerRelative(base.getProject(), filename, force);

		IContainer ret;

		// Relative to the referencing resource's container first, using its parent when the
		// reference is a file.
		if (dflt == CEFolder.RULES) { // try relative to the referencing container first
			if (!(base instanceof IContainer))
				base=base.getParent();
			ret=resolveContainerContainerRelative((IContainer)base, filename, force);
			if (ret != null)
				return ret;
		}

		final IContainer container=dflt.getFolder(base, force);
		final IResource resource=resolveContainerContainerRelative(container, filename, force);
		ret=null;
		if (resource == null && base != null) {
			if (base.getProject() != null)
				ret=resolveContainerContainerRelative(base.getProject(), filename, force);
		} else if (resource instanceof IContainer)
			ret=(IContainer)resource;
		if (ret != null)
			return ret;

		return WorkspaceResources.toIContainer(filename, force);
	}

	/**
	 * With force, findMember returns an existing resource or null; without it, getFile returns a
	 * handle that may not exist. Either way the result is null when it is not a file or its parent
	 * folder does not exist.
	 */
	private static IFile resolveFileContainerRelative(final IContainer base, final String relative, final boolean force) {
		if (base == null)
			return WorkspaceResources.toIFile(relative, force);
		final IResource resource=force ? base.findMember(new Path(relative)) : base.getFile(new Path(relative));
		return (resource instanceof IFile && !resource.getParent().exists())
				? null : resource instanceof IFile ? (IFile)resource : null;
	}

	/**
	 * Folder counterpart of resolveFileContainerRelative, with the same force and parent-exists
	 * rules.
	 */
	private static IContainer resolveContainerContainerRelative(final IContainer base, final String relative, final boolean force) {
		if (base == null)
			return WorkspaceResources.toIContainer(relative, force);

		final IResource resource=force ? base.findMember(new Path(relative)) : base.getFolder(new Path(relative));
		return (resource instanceof IContainer && !resource.getParent().exists())
				? null : resource instanceof IContainer ? (IContainer)resource : null;
	}

	/**
	 * Returns the workspace root for NO_CGA or "/", otherwise the project of the first resource
	 * the path maps to, or null when it maps to none.
	 */
	public static IContainer getBase(final String reference) {
		IContainer container=null;
		if (NO_CGA.equals(reference)
				|| "/".equals(reference)) // <-- no rule file or root: use the workspace root //$NON-NLS-1$
			container=WorkspaceResources.getWorkspaceRoot();
		if (container == null) {
			final IResource[] rs=WorkspaceResources.toIResource(new File(reference), true);
			if (rs != null && rs.length > 0)
				container=rs[0].getProject();
		}
		return container;
	}

	/**
	 * The list holds groups of four indices, two into each name table; a group 0, 1, 2, 3 prints
	 * attrNames1[0] attrNames2[1] "->" attrNames1[2] attrNames2[3] on one line.
	 */
	private static StringBuilder dump(final String[] attrNames1, final String[] attrNames2, final IntList list) {
		final StringBuilder sb=new StringBuilder();
		for (int j=0; j<list.size(); j+=4) {
			sb.append(attrNames1[list.get(j+0)]);
			sb.append(attrNames2[list.get(j+1)]);
			sb.append("->"); //$NON-NLS-1$
			sb.append(attrNames1[list.get(j+2)]);
			sb.append(attrNames2[list.get(j+3)]);
			sb.append('\n');
		}
		return sb;
	}

	/**
	 * Arrays compare by content through ArrayUtilities.equals, other values by equals; a must not
	 * be null.
	 */
	public static boolean optionEquals(final Object a, final Object b) {
		if (a.getClass().isArray())
			return ArrayUtilities.equals(a, b);
		return a.equals(b);
	}

	/**
	 * Two maps are equal when they hold the same keys with equal values by optionEquals; same
	 * instance short-circuits and a size difference fails at once.
	 */
	public static boolean optionsEquals(final Map<String, Object> a, final Map<String, Object> b) {

		if (b == a)
			return true;
		if (b.size() != a.size())
			return false;
		try {
			for (final Map.Entry<String, Object> entry : a.entrySet()) {
				final String key=entry.getKey();
				final Object va=entry.getValue();
				// A null value matches only a key that b also holds with a null value; a key
				// absent from b does not match.
				if (va == null) {
					if (b.get(key) == null && b.containsKey(key))
						continue;
					return false;
				}
				if (!optionEquals(va, b.get(key)))
					return false;
			}
		} catch (final ClassCastException unused) {
			// Exceptions thrown while comparing values count as a mismatch rather than reaching
			// the caller.
			return false;
		} catch (final NullPointerException unused) {
			return false;
		}
		return true;
	}

	/**
	 * Normalizes encoder options in place by passing them through the native encoder, and caches
	 * the result per encoder ID and input values so equal inputs return the cached values without
	 * a native call.
	 */
	public static void validate(final EncoderOptions encoderOptions) throws CEClientException {

		// The key is built before defaults are filled, so it captures the caller's original values
		// and a later call with the same values hits the cache.
		final ValidateCacheKey cacheKey=new ValidateCacheKey(encoderOptions);
		boolean returnWithCached=false;
		synchronized (VALIDATE_CACHE) {
			final EncoderOptions cached=VALIDATE_CACHE.get(cacheKey);
			if (cached != null) {
				// On a hit the map is replaced wholesale with the cached entries; array values go
				// through ArrayUtilities.copyOf, other values are put as they are.
				encoderOptions.clear();
				for (final Map.Entry<String, Object> entry : cached.entrySet()) {
					final Object v=entry.getValue();
					encoderOptions.put(entry.getKey(), v.getClass().isArray()
							? ArrayUtilities.copyOf(v) : v);
				}
				returnWithCached=true;
			}
		}
		// The lock is released between lookup and store, so two threads with the same input may
		// both validate; the later put replaces the earlier entry.
		if (returnWithCached)
			return;

		// Defaults are filled in before packing so the native side receives every option of the
		// encoder.
		encoderOptions.getEncoderInfo().fillMissingEntriesWithDefaults(encoderOptions);
		final MegaString megaString=new MegaString("Validate"); //$NON-NLS-1$
		// Packs the option map into a shared string table and one key, value and start list per
		// type: boolean, int, double and string.
		final MegaMap megaMap=new MegaMap(megaString, 1, true);

		megaMap.add(encoderOptions, 1);

		final int[] starts=megaString.getStarts();

		final int[]      bkeys=(int[])megaMap.bkeys.toSimpleArray();
		final byte[]     bvals=megaMap.bvals.toPackedByteArray();
		final int[]      bstarts=(int[])megaMap.bStarts.toSimpleArray();

		final int[]      ikeys=(int[])megaMap.ikeys.toSimpleArray();
		final int[]      ivals=megaMap.ivals._getArray();
		final int[]      istarts=(int[])megaMap.iStarts.toSimpleArray();

		final int[]      dkeys=(int[])megaMap.dkeys.toSimpleArray();
		final double[]   dvals=megaMap.dvals._getArray();
		final int[]      dstarts=(int[])megaMap.dStarts.toSimpleArray();

		final int[]      skeys=(int[])megaMap.skeys.toSimpleArray();
		final int[]      svals=megaMap.svals._getArray();
		final int[]      sstarts=(int[])megaMap.sStarts.toSimpleArray();

		// The native call receives the packed arrays and returns the string table characters, or
		// null on failure.
		final char[] vChars=_validate(
				encoderOptions.getEncoderInfo().getID().toCharArray(),
				megaString.getChars(), starts, bkeys, bvals, bstarts, ikeys, ivals, istarts, dkeys, dvals, dstarts, skeys, svals, sstarts);
		if (vChars == null)
			throw new CEClientException(Status.STATUS_UNSPECIFIED_ERROR);
		// The returned characters are split with the starts taken before the call to rebuild the
		// name table that key indices refer to.
		final String[] names=unpack(vChars, megaString.getStarts());
		// The same packed arrays are read back after the native call, so their contents at that
		// point become the map's values; string values are name table indices, hence asString only
		// in the last call.
		update(encoderOptions, names, bkeys, bvals, bstarts, false);
		update(encoderOptions, names, ikeys, ivals, istarts, false);
		update(encoderOptions, names, dkeys, dvals, dstarts, false);
		update(encoderOptions, names, skeys, svals, sstarts, true);

		synchronized (VALIDATE_CACHE) {
			// Stores a copy so later changes by the caller do not alter the cached entry.
			VALIDATE_CACHE.put(cacheKey, encoderOptions.copy());
		}
	}

	/**
	 * Prints the name table strings picked by the indices in list, one per line, under a heading.
	 */
	private static void printStrings(final char[] chars, final int[] starts, final IntList list, final String name) {
		System.out.println(name+":"); //$NON-NLS-1$
		for (int i=0; i<list.size(); i++)
			System.out.println("  index "+list.get(i)+" : "+new String(chars, starts[list.get(i)], starts[list.get(i)+1]-starts[list.get(i)])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	}

	/**
	 * starts holds one more entry than there are strings; with chars "abcde" and starts {0, 3, 5}
	 * the result is "abc" and "de".
	 */
	public static String[] unpack(final char[] chars, final int[] starts) {
		final String[] names=new String[starts.length-1];
		for (int i=0; i<names.length; i++)
			names[i]=new String(chars, starts[i], starts[i+1]-starts[i]);
		return names;
	}

	static private native char[] _validate(char[] encoderId, char[] names,
			int[] nameStarts, int[] bkeys,
			byte[] bvals, int[] bstarts, int[] ikeys, int[] ivalues,
			int[] istarts, int[] dkeys, double[] dvalues, int[] dstarts,
			int[] skeys, int[] svalues, int[] sstarts);

	/**
	 * On the first call under the lock, loads every encoder whose ID the native side lists,
	 * separated by ';', registers its description in system info and logs and skips any that fail;
	 * later calls only look up the map.
	 */
	public static EncoderInfo getEncoderInfo(final String id) {
		synchronized (ENCODER_INFOS) {
			if (ENCODER_INFOS.isEmpty())
				for (final String encoderId : TextUtilities.split(new String(_listEncoderIds()),';')) {
					try {
						final EncoderInfo info=new EncoderInfo(encoderId, _getEncoderInfo(encoderId.toCharArray()));
						ENCODER_INFOS.put(encoderId, info);
						SystemInfoTree.addInfo(CEClient.PRT_SYSINFO, new ConstSystemInfoLeaf(encoderId, info.getDescription()));
					} catch (final Throwable th) {
						LOG.warning(th);
					}
				}
			return ENCODER_INFOS.get(id);
		}
	}

	/**
	 * Calling getEncoderInfo with an empty ID only triggers the loading; the lock is reentrant, so
	 * the nested synchronized block does not block.
	 */
	public static EncoderInfo[] getEncoderInfos() {
		synchronized (ENCODER_INFOS) {
			getEncoderInfo(""); // cache all //$NON-NLS-1$
			final EncoderInfo[] ret=new EncoderInfo[ENCODER_INFOS.size()];
			int i=0;
			for (final EncoderInfo ei : ENCODER_INFOS.values())
				ret[i++]=ei;
			return ret;
		}
	}

	/**
	 * Loads all decoders like getEncoderInfo and also fills EXT2CT: two decoders listing "obj"
	 * with different content types leave both ordinals in that extension's array.
	 */
	public static DecoderInfo getDecoderInfo(final String id) {
		synchronized (DECODER_INFOS) {
			if (DECODER_INFOS.isEmpty())
				for (final String decoderId : TextUtilities.split(new String(_listDecoderIds()),';')) {
					try {
						final DecoderInfo info=new DecoderInfo(decoderId, _getDecoderInfo(decoderId.toCharArray()));
						for (final String ext : info.getFileExtensions()) {
							final int[] types=EXT2CT.get(ext);
							final int[] newTypes=types==null ? new int[] {info.getContentType().ordinal()}
									: ArrayUtilities.append(types, info.getContentType().ordinal());
							EXT2CT.put(ext, newTypes);
						}
						DECODER_INFOS.put(decoderId, info);
						SystemInfoTree.addInfo(CEClient.PRT_SYSINFO, new ConstSystemInfoLeaf(decoderId, info.getDescription()));
					} catch (final Throwable th) {
						LOG.warning(th);
					}
				}
			return DECODER_INFOS.get(id);
		}
	}

	static private native byte[] _getEncoderInfo(char[] id);

	static private native byte[] _getDecoderInfo(char[] id);

	static private native char[] _listDecoderIds();

	static private native char[] _listEncoderIds();

	/**
	 * Asks the native side for information about a rule file through the default cache; returns
	 * null for a null URI, a null answer or any failure.
	 */
	public static RuleFileInfo getRuleFileInfo(final URI uri) {
		if (uri == null)
			return null;

		// Holds the default resolve map lock for the whole native call and releases it in finally,
		// also when the call throws.
		final WSResolveMap rmap=WSResolveMap.getDefaultAndLock();
		try {
			final byte[] b=_getRuleFileInfo(uri.toASCIIString().toCharArray(), PRTCache.getDefault().getNativeHandle());

			return b==null ? null : new RuleFileInfo(uri,b);
		} catch (final Throwable th) {
			LOG.warning(th);
			return null;
		} finally {
			rmap.unlock();
		}

	}

	static private native byte[] _getRuleFileInfo(char[] uri,
			long cachePointer);

	/**
	 * Converts the native char arrays to strings; a null native result or any thrown error gives
	 * null.
	 */
	static public String[] createResolveMap(final URI uri) {
		try {
			final char[][] chars=_createResolveMap(uri.toASCIIString().toCharArray());
			if (chars == null)
				return null;

			final String[] ret=new String[chars.length];
			for (int i=0; i<ret.length; i++)
				ret[i]=new String(chars[i]);
			return ret;

		} catch (final Throwable th) {
			LOG.warning(th);
			return null;
		}
	}

	static private native char[][] _createResolveMap(char[] uri);

	/**
	 * Resets the changed flag of the project maps if the native call succeeded.
	 * 
	 * @param map
	 * @param rc
	 */
	static public void updateResolveMapChangedFlags(final WSResolveMap map, final int rc) {
		// Partial generation counts as success here, so STATUS_NOT_ALL_IS_GENERATED resets the
		// flags as STATUS_OK does.
		if (rc==Status.STATUS_OK.ordinal() || rc==Status.STATUS_NOT_ALL_IS_GENERATED.ordinal())
			map.resetProjectMapsChangedFlag();
	}

	static public void flushCacheEntry(final AbstractCodecInfo.ContentType contentType, final URI uri) {
		flushCacheEntry(contentType, uri.toASCIIString());
	}

	/**
	 * Flushes one cache entry of the default cache for the given content type and URI string.
	 */
	static public void flushCacheEntry(final AbstractCodecInfo.ContentType contentType, final String uri) {
		_flushCacheEntry(contentType.ordinal(), uri.toCharArray(), PRTCache.getDefault().getNativeHandle());
	}

	static private native void _flushCacheEntry(int type, char[] uri,
			long cachePointer);

	public static native void _flushAll(long cachePointer);

	/**
	 * Unpacks every entry of one packed type into the map, from index 0 through keys.length.
	 */
	static private void update(final Map<String, Object> values, final String[] names,
			final int[] keys, final Object packedValues, final int[] starts, final boolean asString) {
		unpack(values, names, keys, 0, keys.length, packedValues, starts, asString);
	}

	/**
	 * Unpacks native key/value arrays into a map.
	 * 
	 * @param values target map
	 * @param names string table
	 * @param indices key indices into the string table
	 * @param first first entry
	 * @param count number of entries
	 * @param packedValues packed values
	 * @param starts value starts, a non-negative following start marks an array
	 * @param asString int values are string table indices
	 */
	static public void unpack(
			final Map<String, Object> values,
			final String[] names, final int[] indices, final int first, final int count,
			final Object packedValues, final int[] starts, final boolean asString) {

		for (int k=0, i=first; k<count; k++, i++) {
			final String key=names[indices[i]];
			// Starts may be stored negated, and Math.abs recovers the offset either way. If the
			// next start is non-negative, the entry is an array of end-start values. For example,
			// starts[i]=3 and starts[i+1]=7 give four values at offsets 3 to 6. starts needs at
			// least first+count+1 entries.
			final int start=Math.abs(starts[i]);

			if (starts[i+1]>=0) {
				Object array=null;
				final int end=starts[i+1];
				final int length=end-start;
				if (packedValues instanceof double[]) {
					array=new double[length];
					System.arraycopy(packedValues, start, array, 0, length);
				} else if (packedValues instanceof int[] && !asString) {
					array=new int[length];
					System.arraycopy(packedValues, start, array, 0, length);
				} else if (packedValues instanceof byte[]) {
					// Booleans are one bit each: for offset 10 the bit is in byte 10>>3=1 under
					// mask 128>>(10%8)=32.
					array=new boolean[length];
					for (int j=0; j<length; j++) {
						// booleans are packed as bits, most significant bit first
						ArrayUtilities.set(array, j,
								(((byte[])packedValues)[(start+j)>>3]
										& (128>>((start+j)%8)))==0 ? Boolean.FALSE : Boolean.TRUE);
					}
				} else {
					// Any other value array, including int indices when asString is set, is read
					// as name table indices that become strings.
					array=new String[length];
					for (int j=0; j<length; j++)
						((String[])array)[j]=names[ArrayUtilities.getInt(packedValues, start+j)];
				}
				values.put(key, array);
			} else if (packedValues instanceof double[]) {
				values.put(key, ArrayUtilities.get(packedValues, start));
			} else if (packedValues instanceof int[] && !asString) {
				values.put(key, ArrayUtilities.get(packedValues, start));
			} else if (packedValues instanceof byte[]) {
				values.put(key, (((byte[])packedValues)[start>>3]
						& (128>>(start%8)))==0 ? Boolean.FALSE : Boolean.TRUE);
			} else {
				values.put(key, names[ArrayUtilities.getInt(packedValues, start)]);
			}

		}
	}

	static native int _generate(long callbacksHandle, long cacheHandle, char[] stringChars, int[] stringStarts,
			char[] filenameChars, int[] filenameStarts, double[] vertices, int[] indices, int[] vertexPerFaceCounts,
			int[] holes, int[] holesPerMeshCounts,
			double[] texCoords0, double[] texCoords1, double[] texCoords2, int[] tcIndices0, int[] tcIndices1, int[] tcIndices2,
			int[] texturesStartFaces, int[] textureIndices, int[] texturesPerMesh, int[] vertexPerMeshCounts,
			int[] indicesPerMeshCounts, int[] texCoordsPerMeshCounts0, int[] texCoordsPerMeshCounts1,
			int[] texCoordsPerMeshCounts2, int[] tcIndicesPerMeshCounts0, int[] tcIndicesPerMeshCounts1,
			int[] tcIndicesPerMeshCounts2, int[] facePerMeshCounts, long occlusionHandle, long[] occlusionSetHandles,
			long[] occlusionSetCounts, long[] occluderHandles, int[] bkeys, byte[] bvals, int[] bcount, int[] bstarts,
			int[] ikeys, int[] ivals, int[] icount, int[] istarts, int[] dkeys, double[] dvals, int[] dcount, int[] dstarts,
			int[] skeys, int[] svals, int[] scount, int[] sstarts, int[] resolveMap, int[] projectResolveMapCount,
			int[] shapePrjMapIndexes, int[] encoders);

	static native long _createLogHandler(CELogHandler handler);

	static native int _destroyLogHandler(long handle);

	static native long _createCallback(AbstractCallbacks callbacks);

	static native int _destroyCallback(long handle);

	static native long _createCache(PRTCache cache);

	static native void _destroyCache(long cachePointer);

	static native long _createDefaultCache();

	public static native long _createRenderer();

	public static native void _abortRenderer(long renderer);

	public static native void _destroyRenderer(long renderer);

	static native int _getRenderQueueSize(long renderer);

	public static native long _render(long renderer, long[] handles,
			int[] flags, int count, C3DContext gl, int program,
			int wireframeProgram, float polygonOffsetFactor, float polygonOffsetUnits,
			boolean wireframeOnShaded, boolean twoSidedLighting,
			int uiMode, double[] modelview, double[] projection,
			int reflectionTexture,float[] rotation, int hasReflectionMap, boolean opaque, boolean alpha, boolean firstCallOfFrame) throws NativeOutOfMemoryException;

	public static native void _setRendererEditModelAlpha(long renderer,
			float alpha);

	public static native void _processRenderQueue(long renderer);
	
	public static native void _relocateRenderHandle(long handle, double dx, double dy, double dz);

	static native int _disposeRenderHandles(long[] handles, int count);

	/**
	 * Creates the native intersector and a minimum-priority thread that checks its queue every 100
	 * ms and processes until it is empty, ignoring errors; once RUN_INTERSECTOR is cleared the
	 * thread leaves the loop and destroys the native object.
	 */
	private static long createIntersector() {
		final long intersector=_createIntersector();
		final Thread t=new Thread("Intersector") { //$NON-NLS-1$
			@Override
			public void run() {
				while (RUN_INTERSECTOR.get()) {
					ThreadUtilities.sleep(100);
					while (_getIntersectorQueueSize(intersector)>0) {
						try {
							_processIntersectorQueue(intersector);
						} catch (final Throwable th) {//
						};
					}
				}
				_destroyIntersector(intersector);
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		return intersector;
	}

	/**
	 * Created during class initialization, so the worker thread starts as soon as this class is
	 * loaded.
	 */
	final static long INTERSECTOR=createIntersector();

	/**
	 * Cleared by the shutdown task in init; while true the intersector thread keeps polling.
	 */
	final static AtomicBoolean RUN_INTERSECTOR=new AtomicBoolean(true);
	private static native long _createIntersector();
	
	static native void _destroyIntersector(long ptr);
	
	public static native void _relocateIntersectorHandle(long ptr, double dx, double dy, double dz);

	public static native boolean _intersects(long ptr, float[] ray, boolean fast) throws NativeOutOfMemoryException;
	public static native boolean _lassoIntersects(long ptr, float[] mvProjMatrix,
					int [] viewport,
					int [] rasterMask,
					final int width,
					final int height,
					final int offsetX,
					final int offsetY,
					final long generation) throws NativeOutOfMemoryException;

	public static native void _clearRasterCache();

	public static native byte _snap(long ptr, float[] selectParams, float[] nearPoint, float[] farPoint, float [] outA, float[] outB, float[] outC, float outNormal[]) throws NativeOutOfMemoryException;

	public static native float _getDistanceToIntersectorHandle(long ptr, float[] hit, float[] nearPoint, float[] farPoint)  throws NativeOutOfMemoryException;

	public static native void _disposeFromIntersector(long ptr);

	static native int _getIntersectorQueueSize(long ptr);

	static native void _processIntersectorQueue(long ptr) throws NativeOutOfMemoryException;

	public static native String _getPRTVersion();

	/**
	 * Cleared by the shutdown task in init to end the picker thread's loop.
	 */
	static final AtomicBoolean RUN_PICKER=new AtomicBoolean(true);

	static native char[] _searchKey(char[] filenameChars, int[] filenameStarts,
					char[] project, char[] pattern, int[] resolveMap, int[] projectResolveMapCount);

	static native int[] _getIntersectingShapesInShapePicker(long pickerPtr,
					float[] pos, float[] ray, boolean isSelection) throws NativeOutOfMemoryException;
	
	static native float _getDistanceToShapeInShapePicker(long pickerPtr, int shapeId, float[] pos, float[] ray, float[] origin) throws NativeOutOfMemoryException;
	
	static native void _relocateShapePickerEntry(long pickerPtr, double dx, double dy, double dz);
	
	static native void _disposeFromShapePicker(long pickerPtr);

	/**
	 * Same pattern as createIntersector for the picker: poll every 100 ms, drain the queue,
	 * destroy the native picker after the flag is cleared.
	 */
	private static long createPicker() {
		final long picker=_createPicker();
		final Thread t=new Thread("Picker") { //$NON-NLS-1$
			@Override
			public void run() {
				while (RUN_PICKER.get()) {
					ThreadUtilities.sleep(100);
					while (_getPickerQueueSize(picker)>0) {
						try {
							_processPickerQueue(picker);
						} catch (final Throwable th) {//
						};
					}
				}
				_destroyPicker(picker);
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		return picker;
	}

	/**
	 * Created during class initialization, which also starts its worker thread.
	 */
	final static long PICKER=createPicker();

	private static native long _createPicker();

	private static native void _destroyPicker(long ptr);

	static native int _getPickerQueueSize(long ptr);

	static native void _processPickerQueue(long pickerPtr) throws NativeOutOfMemoryException;

	static native long _getPickerHandle(long callbacksHandle, int shapeIndex);

	static native void _getShapeAttributes(long ptr, int shapeId, int rootShapeId,
			 Object[] attributes);

	static native long _getShapeRenderHandle(long p, int shapeId);

	static native MeshWrapper[] _getGeometry(long p, int shapeId);

	static native MeshWrapper[] getShapeTreeNodeGeometry(long p, int nodeId) throws NativeOutOfMemoryException;

	static native void _deleteTransientBlob(long p);

	static native ImmutableShapeTree[] _getImmutableShapeTree(long ptr, int shapeId) throws NativeOutOfMemoryException;

	/**
	 * Environment variable holding extra extension directories, separated by the platform path
	 * separator.
	 */
	private static final String ENV_CITYENGINE_EXTENSION_PATHS="CITYENGINE_EXTENSION_PATHS"; //$NON-NLS-1$

	/**
	 * Initializes the Procedural Runtime once.
	 * 
	 * @param bundleExt directory of the bundled extensions
	 * @param prtLogLevel
	 * @throws CEClientException
	 */
	public static synchronized void init(final File bundleExt, final LogLevel prtLogLevel) throws CEClientException {
		// A non-null logHandler means init already ran, even if it threw, so later calls return
		// without retrying.
		if (logHandler != null)
			return;
		try {
			logHandler=new CELogHandler();
			final List<char[]> paths=new ArrayList<>();
			// The bundled directory always comes first; valid directories from the environment
			// variable follow in their order, invalid entries are logged and skipped.
			paths.add(bundleExt.getAbsolutePath().toCharArray());
			final String envPaths=System.getenv(ENV_CITYENGINE_EXTENSION_PATHS);
			if (envPaths != null && !envPaths.isEmpty())
			for (final String path : envPaths.split(File.pathSeparator)) {
				if (path != null && !path.isEmpty()) {
					final File dir=new File(path);
					if (dir.exists() && dir.isDirectory())
						paths.add(dir.getAbsolutePath().toCharArray());
					else
						LOG.warning("Ignored non-valid custom extension path '"+path+"'");
				}
			}

			// STATUS_ALREADY_INITIALIZED passes check, so a runtime that was set up elsewhere is
			// accepted.
			check(_init(paths.toArray(new char[0][]), prtLogLevel.getLevel()));

			// The shutdown task stops both worker threads and occlusion, then waits 250 ms, longer
			// than the 100 ms poll, so the threads can leave their loops and destroy their native
			// objects before _exit.
			ExecDomain.SHUTDOWN.schedule(new Runnable() {

				@Override
				public void run() {
					RUN_INTERSECTOR.set(false);
					RUN_PICKER.set(false);
					CEClientOcclusion.shutdown();
					ThreadUtilities.sleep(250);
					_exit();
				}
			}, Exec.ASYNC);
		} catch (final NativeOutOfMemoryException e) {
			// A native out-of-memory during init is reported as a CEClientException with
			// STATUS_OUT_OF_MEM.
			throw new CEClientException(Status.STATUS_OUT_OF_MEM);
		}
	}

	/**
	 * Removes the generic binary type from a MIME type list.
	 * @param sMIMEType
	 * @return the comma separated remaining types, or null if none remain
	 */
	private static String filterMimeTypes(final String sMIMEType){
		// Splits on ';' or ','; "image/jpeg;application/octet-stream" gives "image/jpeg", and a
		// list holding only the generic type gives null.
		final StringBuilder builder = new StringBuilder();
		for (final String mimeType : sMIMEType.split("[;,]"))
			if (!mimeType.equals("application/octet-stream")) //$NON-NLS-1$
				builder.append(mimeType).append(',');
		if (builder.length() == 0)
			return null;
		else
			builder.setLength(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * Flushes every entry of the default native cache.
	 */
	public static void flushAllCacheEntries() {
		_flushAll(PRTCache.getDefault().getNativeHandle());
	}

	/**
	 * Flushes only URIs the default cache contains, once per content type that EXT2CT lists for
	 * the URI's extension; URIs with an unknown extension are skipped.
	 */
	public static void flushCacheEntries(final String[] uris) {
		final PRTCache cache=PRTCache.getDefault();
		for (final String uri : uris) {
			if (cache.contains(uri)) {
				String ext=TextUtilities.getFileExtensionWithoutDot(uri);
				// When the URI has a fragment, the first extension of its "mimetype" fragment
				// parameter replaces the name's extension.
				if (uri.contains("#")) { //$NON-NLS-1$
					try {
						final String[] exts=MIME.getExtensionsForWithoutDot(URIUtils.getFragment(new URI(uri), "mimetype")); //$NON-NLS-1$
						if (exts.length > 0)
							ext=exts[0];
					} catch (final URISyntaxException e) {
						Activator.getDefault().log.warning("Trying to flush cache entries of an invalid URI "+uri); //$NON-NLS-1$
						assert false;
					}
				}
				// EXT2CT is filled only once decoders have been loaded, which the static
				// initializer does through getDecoderInfos.
				final int[] types=EXT2CT.get(ext);
				if (types != null)
					for (final int type : types)
						_flushCacheEntry(type, uri.toCharArray(), PRTCache.getDefault().getNativeHandle());
			}
		}
	}

	// guarded against reentrant attribute evaluation on the same thread
	public static Map<String, Object>[] evalAttrs(final IGenerateContext ctx, final Map<String, Object>[] attributes) throws Exception {
		if (!shieldEvalAttrs.get().getAndSet(true)) {
			try {
				new GenerateJob(ctx, ATTRIBUTES_ENCODER, attributes).generate(new NullProgressMonitor());
			} finally {
				shieldEvalAttrs.get().set(false);
			}
		}
		return attributes;
	}
	
	/**
	 * Single shared option set for the attribute evaluation encoder; the static initializer sets
	 * its name and shapeId and validates it.
	 */
	static final EncoderOptionsList ATTRIBUTES_ENCODER=new EncoderOptionsList(
					Collections.singletonList(new EncoderOptions(getEncoderInfo(ATTR_EVAL_ENCODER))));
	
	/**
	 * Shared option sets per encoder; the _EXPORT variants use the same encoders with error
	 * handling set to IGNORE before validation.
	 */
	static final EncoderOptions OPTS_PRINT_ENCODER=new EncoderOptions(getEncoderInfo(PRINT_ENCODER));
	static final EncoderOptions OPTS_ERROR_ENCODER=new EncoderOptions(getEncoderInfo(ERROR_ENCODER));
	static final EncoderOptions OPTS_PRINT_ENCODER_EXPORT=new EncoderOptions(getEncoderInfo(PRINT_ENCODER));
	static final EncoderOptions OPTS_ERROR_ENCODER_EXPORT=new EncoderOptions(getEncoderInfo(ERROR_ENCODER));
	static final EncoderOptions OPTS_REPORT_ENCODER_EXPORT=new EncoderOptions(getEncoderInfo(REPORT_ENCODER));
	static final EncoderOptions OPTS_GEOMETRY_ENCODER=new EncoderOptions(getEncoderInfo(GEOMETRY_ENCODER));
	static final EncoderOptions OPTS_ATTR_USAGE_ENCODER=new EncoderOptions(getEncoderInfo(ATTR_USAGE_ENCODER));

	static {

	// Registers each generate kind with its encoder ID in both directions.
	addGenEnc(IDerivable.Generate.GEOMETRY,GEOMETRY_ENCODER);
	addGenEnc(IDerivable.Generate.FULL_REPORTS,REPORT_ENCODER);
	addGenEnc(IDerivable.Generate.ATTRIBUTES,ATTR_EVAL_ENCODER);
	
	addGenEnc(IDerivable.Generate.RENDER_HANDLE,"com.esri.prt.codecs.ce.RenderEncoder");
	addGenEnc(IDerivable.Generate.SHAPE_RENDER,"com.esri.prt.codecs.ce.ShapeRenderEncoder");
	addGenEnc(IDerivable.Generate.JAVA_SHAPETREE,"com.esri.prt.codecs.ce.ShapeTreeEncoder");
	addGenEnc(IDerivable.Generate.ATTR_USAGE,ATTR_USAGE_ENCODER);

		ATTRIBUTES_ENCODER.get(0).put("name", "attributes");
		ATTRIBUTES_ENCODER.get(0).put("shapeId", 0);

		// Reads the runtime version and adds it to system info.
		SystemInfoTree.addInfo(PRT_SYSINFO, new ConstSystemInfoLeaf("Version", _getPRTVersion())); //$NON-NLS-1$

		try {
			// The option sets are validated only while the print set is still empty; validation
			// fills each one with defaults and native values.
			if (OPTS_PRINT_ENCODER.isEmpty()) {
				validate(OPTS_PRINT_ENCODER);
				validate(OPTS_ERROR_ENCODER);

				OPTS_PRINT_ENCODER_EXPORT.put(EO_ERROR_HANDLING, IPRTDelegate.ErrorHandling.IGNORE);
				OPTS_ERROR_ENCODER_EXPORT.put(EO_ERROR_HANDLING, IPRTDelegate.ErrorHandling.IGNORE);
				OPTS_REPORT_ENCODER_EXPORT.put(EO_ERROR_HANDLING, IPRTDelegate.ErrorHandling.IGNORE);
				validate(OPTS_PRINT_ENCODER_EXPORT);
				validate(OPTS_ERROR_ENCODER_EXPORT);
				validate(OPTS_REPORT_ENCODER_EXPORT);

				validate(OPTS_GEOMETRY_ENCODER);
				validate(OPTS_ATTR_USAGE_ENCODER);
				validate(ATTRIBUTES_ENCODER.get(0));

			}
			// register the texture codecs as frame sources and sinks
			for (final DecoderInfo info : getDecoderInfos()) {
				if (info.getContentType() == AbstractCodecInfo.ContentType.CT_TEXTURE) {
					final String mimeTypes=filterMimeTypes(info.getMIMETypes());
					if (!ArrayUtilities.containsEquals(info.getFileExtensions(),"png")) { //$NON-NLS-1$
						if (mimeTypes != null)
							FrameSourceSinkRegistry.register(mimeTypes, new PRTFrameSource(info));
					}
				}
			}
			// Texture encoders become frame sinks only when they list "tif" or "lerc2" and have a
			// MIME type left after filtering.
			for (final EncoderInfo info : getEncoderInfos()) {
				if (info.getContentType() == AbstractCodecInfo.ContentType.CT_TEXTURE) {
					final String mimeTypes=filterMimeTypes(info.getMIMETypes());
					if (ArrayUtilities.containsEquals(info.getFileExtensions(),"tif") //$NON-NLS-1$
									|| ArrayUtilities.containsEquals(info.getFileExtensions(),"lerc2")) //$NON-NLS-1$
					if (mimeTypes != null)
						FrameSourceSinkRegistry.register(mimeTypes, new PRTFrameSink(info));
				}
			}
			// Forwards every preference get, set and has call to the matching native preference
			// function, keyed by the same string.
			final IEnvironmentVarListener envListener=new IEnvironmentVarListener() {

				private String[] cachedKeys;
				private Set<String> keys=new HashSet<>();

				@Override
				public void setBooleanEnv(final String key, final boolean v) {
					_setBooleanPref(key, v);
				}

				@Override
				public void setLongEnv(final String key, final long v) {
					_setLongPref(key, v);
				}

				@Override
				public void setDoubleEnv(final String key, final double v) {
					_setDoublePref(key, v);
				}

				@Override
				public void setStringEnv(final String key, final String v) {
					_setStringPref(key, v.toCharArray());
				}

				@Override
				public boolean getBooleanEnv(final String key) {
					return _getBooleanPref(key);
				}

				@Override
				public long getLongEnv(final String key) {
					return _getLongPref(key);
				}

				@Override
				public double getDoubleEnv(final String key) {
					return _getDoublePref(key);
				}

				@Override
				public String getStringEnv(final String key) {
					return new String(_getStringPref(key));
				}

				@Override
				public boolean hasBooleanEnv(final String key) {
					return _hasBooleanPref(key);
				}

				@Override
				public boolean hasLongEnv(final String key) {
					return _hasLongPref(key);
				}

				@Override
				public boolean hasDoubleEnv(final String key) {
					return _hasDoublePref(key);
				}

				@Override
				public boolean hasStringEnv(final String key) {
					return _hasStringPref(key);
				}

				@Override
				public String[] knownKeys() {
					// Native keys arrive as one ';'-separated string and are cached on first call;
					// later native changes to the key set are not seen.
					if (cachedKeys==null) {
						final String keyString=_getPrefKeys();
						for (final String k : TextUtilities.split(keyString,';'))
							keys.add(k);
						cachedKeys=keys.toArray(new String[keys.size()]);
					}
					return cachedKeys;
				}

				@Override
				public boolean isKnownKey(final String key) {
					// Checks the set that knownKeys fills, so it returns false for every key until
					// knownKeys has run once.
					return keys.contains(key);
				}
			};
			// Defaults are copied from the native preferences before the listener is registered
			// for later changes.
			GlobalPreferencePage.getPrefsStore().setDefaultsFrom(envListener);
			EnvironmentVar.addEnvironmentVarListner(envListener);
		} catch (final Throwable th) {
			// Any startup failure is logged and reported through the prtInitErr property rather
			// than rethrown, so the class still loads.
			System.setProperty("prtInitErr", "Procedural Runtime startup failed\nSee Log for details."); //$NON-NLS-1$ //$NON-NLS-2$
			LOG.severeNoDialog("PRT startup failed. ", th); //$NON-NLS-1$

		}
	}

	static native void _exit();

	static native String _getPrefKeys();

	static native void _setBooleanPref(String key, boolean value);

	static native void _setLongPref(String key, long value);

	static native void _setDoublePref(String key, double value);

	static native void _setStringPref(String key, char[] value);

	static native boolean _getBooleanPref(String key);

	static native long _getLongPref(String key);

	static native double _getDoublePref(String key);

	static native char[] _getStringPref(String key);

	static native boolean _hasBooleanPref(String key);

	static native boolean _hasLongPref(String key);

	static native boolean _hasDoublePref(String key);

	static native boolean _hasStringPref(String key);

	private static native int _init(char[][] pathsToExtensionBundleDirs, int PRTLogLevel);

	/**
	 * Reads a texture by URI through the default cache: metadata first, then pixels from a cached
	 * blob or from decoding; every failure is rethrown as a CEClientException with
	 * STATUS_UNSPECIFIED_ERROR and the cause.
	 */
	public static Frame readTexture(final URI uri, final Map<String, String> infos) throws CEClientException {
		try {
			final int cacheType=PRTCache.PersistentBlobType.CACHE_TYPE_PIXELDATA.ordinal();
			final int ct=AbstractCodecInfo.ContentType.CT_TEXTURE.ordinal();

			final char[] uriCStr=uri.toASCIIString().toCharArray();
			final PRTCache cache=PRTCache.getDefault();
			final byte[] texMetaBuffer=_readTextureMetaData(uriCStr, PRTCache.getDefault().getNativeHandle());
			final TextureInfo ti=new TextureInfo(texMetaBuffer);

			// When infos is given, the texture metadata is copied into it.
			if (infos != null)
				ti.getMetadata(infos);

			ByteBuffer tBuf=null;
			// If the blob lock is taken, the cached pixel blob is fetched, released and unlocked
			// before use; a missing blob gives null.
			if (PRTCache.getDefault().tryLockPersistentBlobs(ct, uriCStr)) {
				tBuf=cache.getPersistentBlob(cacheType, uriCStr);
				cache.releasePersistentBlob(cacheType, uriCStr);
				cache.unlockPersistentBlobs(ct, uriCStr);
				if (tBuf == null)
					return null;
			} else {
				// Otherwise a direct buffer sized from the metadata is filled by the native
				// decoder and its status checked.
				tBuf=allocateTextureBuffer(ti);
				if (tBuf == null)
					return null;
				final int rc=_readTexturePixelData(uriCStr, tBuf, PRTCache.getDefault().getNativeHandle());
				check(rc);
			}

			return createFrame(ti, tBuf);

		} catch (final Throwable e) {
			throw new CEClientException(Status.STATUS_UNSPECIFIED_ERROR, e);
		}
	}

	/**
	 * Decodes a texture from a stream with a temporary native cache, so nothing lands in the
	 * default cache; the cache is destroyed when the try block ends.
	 */
	public static Frame readTexture(
			final InputStream ins,
			final String name,
			final Map<String, String> infos) throws CEClientException {
		try (final DefaultPRTCache defaultCache=new DefaultPRTCache();) {

			// The whole stream is read into a direct buffer the native side decodes from; name is
			// passed along with it.
			final byte[] dat=IOUtilities.readFully(ins);
			@SuppressWarnings("deprecation") final ByteBuffer tNativeBuffer=ByteBuffer.allocateDirect(dat.length);
			tNativeBuffer.put(dat);

			final char[] cName=name.toCharArray();

			final byte[] texMetaBuffer=_readTextureMetaData(tNativeBuffer, cName, defaultCache.getNativeHandle());
			final TextureInfo ti=new TextureInfo(texMetaBuffer);

			if (infos != null)
				ti.getMetadata(infos);

			final ByteBuffer tBuf=allocateTextureBuffer(ti);
			if (tBuf == null)
				return null;

			final int rc=_readTexturePixelData(tNativeBuffer, cName, tBuf, defaultCache.getNativeHandle());
			check(rc);

			return createFrame(ti, tBuf);

		} catch (final Throwable e) {
			throw new CEClientException(Status.STATUS_UNSPECIFIED_ERROR, e);
		}
	}

	/**
	 * One byte per pixel for grey8, otherwise bytes per pixel from the metadata; a 256×128 image
	 * with 4 bytes per pixel needs 131072 bytes.
	 */
	private static ByteBuffer allocateTextureBuffer(final TextureInfo ti) {
		if (ti.grey8())
			return BufferUtilities.allocateDirect(ti.getWidth()*ti.getHeight()*1);
		return BufferUtilities.allocateDirect(ti.getWidth()*ti.getHeight()*ti.getBytesPerPixel());
	}

	/**
	 * Grey8 data becomes an RGB8 frame, float data a FloatFrame, and anything else a frame chosen
	 * by Frame.newFrame from bytes per pixel.
	 */
	private static Frame createFrame(final TextureInfo ti, final ByteBuffer tBuf) {
		Frame frame=null;
		if (ti.grey8()) {
			// grey8 data is expanded to a normalized RGB8 frame
			final ByteBuffer rgb8=convertGrey8ToRGB8AndNormalize(tBuf);
			frame=new RGB8Frame(ti.getWidth(), ti.getHeight(), 1, rgb8);
		} else if (ti.getFormat() == FloatFrame.class) {
			frame=new FloatFrame(ti.getWidth(), ti.getHeight(), 1, tBuf);
		} else {
			frame=Frame.newFrame(ti.getWidth(), ti.getHeight(), 1, ti.getBytesPerPixel(), tBuf);
		}
		return frame;
	}

	/**
	 * Encodes a frame with the given encoder: validates the options, packs image properties and
	 * encoder options into one MegaMap, and passes both with the pixels to the native encoder.
	 */
	public static void encodeTexture(
			final Frame pixelData,
			final boolean grey8,
			final Map<String, Object> infos,
			final EncoderOptions encoderOptions,
			final AbstractCallbacks callbacks) throws CEClientException {
		try {
			validate(encoderOptions);
			final MegaString megaString=new MegaString("Encode Texture"); //$NON-NLS-1$
			final MegaMap megaMap=new MegaMap(megaString, 1, false);

			// Image properties are added first; the format follows the frame class, and a Grey16
			// frame is declared GREY8 when grey8 is set. Other frame classes add no format.
			megaMap.add("width", pixelData.dimI); //$NON-NLS-1$
			megaMap.add("height", pixelData.dimJ); //$NON-NLS-1$

			if (pixelData instanceof RGBA8Frame)
				megaMap.add("format", "RGBA8"); //$NON-NLS-1$ //$NON-NLS-2$
			else if (pixelData instanceof RGB8Frame)
				megaMap.add("format", "RGB8"); //$NON-NLS-1$ //$NON-NLS-2$
			else if (pixelData instanceof Grey16Frame)
				megaMap.add("format", grey8 ? "GREY8" : "GREY16"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			else if (pixelData instanceof FloatFrame)
				megaMap.add("format", "FLOAT32"); //$NON-NLS-1$ //$NON-NLS-2$

			// projectionRef is added only as a String and geoTransform only as a double[]; other
			// types are ignored.
			if (infos != null) {
				final Object projectionRef=infos.get("projectionRef"); //$NON-NLS-1$
				if (projectionRef instanceof String)
					megaMap.add("projectionRef", projectionRef); //$NON-NLS-1$
				final Object geoTransform=infos.get("geoTransform"); //$NON-NLS-1$
				if (geoTransform instanceof double[])
					megaMap.add("geoTransform", geoTransform); //$NON-NLS-1$
			}

			// Counts taken before the encoder options are added, so the native side learns how
			// many leading entries of each type are image properties.
			final int bCount=megaMap.bkeys.size();
			final int iCount=megaMap.ikeys.size();
			final int dCount=megaMap.dkeys.size();
			final int sCount=megaMap.skeys.size();

			megaMap.add(encoderOptions, 1);

			final int[] starts=megaString.getStarts();

			final int[]      bkeys=(int[])megaMap.bkeys.toSimpleArray();
			final byte[]     bvalues=megaMap.bvals.toPackedByteArray();
			final int[]      bstarts=(int[])megaMap.bStarts.toSimpleArray();

			final int[]      ikeys=(int[])megaMap.ikeys.toSimpleArray();
			final int[]      ivalues=megaMap.ivals._getArray();
			final int[]      istarts=(int[])megaMap.iStarts.toSimpleArray();

			final int[]      dkeys=(int[])megaMap.dkeys.toSimpleArray();
			final double[]   dvalues=megaMap.dvals._getArray();
			final int[]      dstarts=(int[])megaMap.dStarts.toSimpleArray();

			final int[]      skeys=(int[])megaMap.skeys.toSimpleArray();
			final int[]      svalues=megaMap.svals._getArray();
			final int[]      sstarts=(int[])megaMap.sStarts.toSimpleArray();

			// With grey8 set, the 16-bit pixels are reduced to 8 bits before being passed in.
			check(_encodeTexture(
					encoderOptions.getEncoderInfo().getID().toCharArray(),
					grey8 ? convert16to8(pixelData.pixels) : pixelData.pixels,
					megaString.getChars(), starts,
					bCount, iCount, dCount, sCount,
					bkeys, bvalues, bstarts,
					ikeys, ivalues, istarts,
					dkeys, dvalues, dstarts,
					skeys, svalues, sstarts, callbacks.getNativeHandle()
					));

		} catch (final CEClientException e) {
			throw e;
		} catch (final Throwable e) {
			// Failures other than CEClientException become STATUS_UNSPECIFIED_ERROR without the
			// cause.
			throw new CEClientException(Status.STATUS_UNSPECIFIED_ERROR);
		}
	}

	/**
	 * Output has half the input capacity: an 8-byte buffer holds four 16-bit values and yields
	 * four bytes. clear() resets the position, so the whole buffer is read whatever its previous
	 * position.
	 */
	private static ByteBuffer convert16to8(final ByteBuffer p) {
		final int length=p.capacity()/2;
		final ByteBuffer pu8=BufferUtilities.allocateDirect(length);
		p.clear();
		for (int i=0; i<length; i++) {
			// keep the second byte of each 16 bit value
			p.get();
			pu8.put(p.get());
		}
		return pu8;
	}

	private static ByteBuffer convertGrey8ToRGB8AndNormalize(final ByteBuffer grey8Data) {
		// The output is three times the input size, one RGB triple per grey byte; a first pass
		// finds the minimum and maximum.
		final ByteBuffer rgb=BufferUtilities.allocateDirect(grey8Data.capacity()*3);
		int min=0xFF,max=0;
		grey8Data.clear();
		for (int j=0; j<grey8Data.capacity(); j++) {
			final int v=grey8Data.get()&0xFF;
			if (v>max)
				max=v;
			if (v<min)
				min=v;
		}
		// a uniform image has no range to stretch
		final int div=Math.max(max-min, 1);
		grey8Data.clear();
		for (int j=0; j<grey8Data.capacity(); j++) {
			// Stretches values to 0 to 255: with min 50 and max 150, a value of 100 gives
			// 50×255/100=127, written to all three channels.
			final byte v=(byte)(((grey8Data.get()&0xFF)-min)*255/div);
			rgb.put(v);
			rgb.put(v);
			rgb.put(v);
		}
		return rgb;
	}

	@SuppressWarnings("deprecation")
	private static native byte[] _readTextureMetaData(char[] name, long cachePointer);

	private static native int _readTexturePixelData(char[] name, ByteBuffer buf, long cachePointer);

	private static native int _encodeTexture(char[] encoderId, ByteBuffer buf, char[] packedKeys,
			int[] keysStarts, int numBools, int numInts, int numDoubles, int numStrings,
			int[] bKeys, byte[] bools, int[] boolStarts, int[] iKeys, int[] ints, int[] intStarts,
			int[] dKeys, double[] doubles, int[] doubleStarts, int[] sKeys, int[] strings, int[] stringStarts, long callbacksPointer);

	@SuppressWarnings("deprecation")
	private static native byte[] _readTextureMetaData(ByteBuffer data, char[] name, long cachePointer);

	private static native int _readTexturePixelData(ByteBuffer data, char[] name, ByteBuffer buf, long cachePointer);

	/**
	 * Per-thread flag evalAttrs sets while an attribute evaluation runs and clears in finally.
	 */
	static InitializedThreadLocal<AtomicBoolean> shieldEvalAttrs=new InitializedThreadLocal<>(AtomicBoolean.class);

	/**
	 * Caches decoder lists per content type set; declared before the static block below because
	 * static initializers run in textual order and that block uses it.
	 */
	private static final Map<EnumSet<AbstractCodecInfo.ContentType>, DecoderInfo[]> types2infos=new HashMap<>();

	// file extensions of the decodable assets per content type
	public static String[] ASSET_EXTS=ClassUtilities.EMPTY_StringA;
	public static String[] ASSET_PIXMAP=ClassUtilities.EMPTY_StringA;
	public static String[] ASSET_GEOMETRY=ClassUtilities.EMPTY_StringA;
	public static String[] ASSET_MATERIAL=ClassUtilities.EMPTY_StringA;
	public static String[] ASSET_STRING=ClassUtilities.EMPTY_StringA;
	public static String[] ASSET_TABLE=ClassUtilities.EMPTY_StringA;
	static {

		// Each asset list joins the extensions of every decoder of one content type; ASSET_EXTS
		// then joins the five lists.
		for (final DecoderInfo i : getDecoderInfos(EnumSet.of(AbstractCodecInfo.ContentType.CT_TEXTURE)))
			ASSET_PIXMAP=(String[])ArrayUtilities.cat(ASSET_PIXMAP, i.getFileExtensions());

		for (final DecoderInfo i : getDecoderInfos(EnumSet.of(AbstractCodecInfo.ContentType.CT_GEOMETRY)))
			ASSET_GEOMETRY=(String[])ArrayUtilities.cat(ASSET_GEOMETRY, i.getFileExtensions());

		for (final DecoderInfo i : getDecoderInfos(EnumSet.of(AbstractCodecInfo.ContentType.CT_MATERIAL)))
			ASSET_MATERIAL=(String[])ArrayUtilities.cat(ASSET_MATERIAL, i.getFileExtensions());

		for (final DecoderInfo i : getDecoderInfos(EnumSet.of(AbstractCodecInfo.ContentType.CT_STRING)))
			ASSET_STRING=(String[])ArrayUtilities.cat(ASSET_STRING, i.getFileExtensions());

		for (final DecoderInfo i : getDecoderInfos(EnumSet.of(AbstractCodecInfo.ContentType.CT_TABLE)))
			ASSET_TABLE=(String[])ArrayUtilities.cat(ASSET_TABLE, i.getFileExtensions());

		ASSET_EXTS=(String[])ArrayUtilities.cat(ASSET_PIXMAP,
				ASSET_GEOMETRY,ASSET_MATERIAL,ASSET_STRING,ASSET_TABLE);

	}

	/**
	 * Filters all decoders by content type once per distinct set and caches the result, so
	 * decoders loaded later are not reflected for a set already cached.
	 */
	public static DecoderInfo[] getDecoderInfos(final EnumSet<AbstractCodecInfo.ContentType> types) {
		synchronized (DECODER_INFOS) {
			DecoderInfo[] infos=types2infos.get(types);
			if (infos==null) {
				final List<DecoderInfo> ds=new ArrayList<>();
				for (final DecoderInfo d : getDecoderInfos()) {
					if (types.contains(d.getContentType()))
						ds.add(d);
				}
				infos=ds.toArray(new DecoderInfo[ds.size()]);
				types2infos.put(types, infos);
			}
			return infos;
		}
	}

	/**
	 * Forces loading of all decoders through getDecoderInfo with an empty ID and returns them in
	 * map iteration order.
	 */
	public static DecoderInfo[] getDecoderInfos() {
		synchronized (DECODER_INFOS) {
			getDecoderInfo(""); // cache all //$NON-NLS-1$
			final DecoderInfo[] ret=new DecoderInfo[DECODER_INFOS.size()];
			int i=0;
			for (final DecoderInfo di : DECODER_INFOS.values())
				ret[i++]=di;
			return ret;
		}
	}

	/**
	 * Purge hook that empties the whole default native cache.
	 */
	public static class PurgeHandler implements IPurgeHandler {

		@Override
		public void purge() {
			CEClient.flushAllCacheEntries();
		}

	}

	/**
	 * Destroys a cache created by _createDefaultCache; DefaultPRTCache.close calls it.
	 */
	static native void _destroyDefaultCache(long cachePointer);

}
