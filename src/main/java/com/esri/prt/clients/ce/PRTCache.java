/*
 * Keeps the Java side of a cache whose handle comes from CEClient: per content type, maps of
 * transient entries that wrap native blob handles, and per PersistentBlobType, maps of persistent
 * entries holding image metadata or pixel data keyed by resource URI strings. The routines under
 * the native-routines header take char[] keys, intern them, and run under the instance lock while
 * counting references, locks and shared keys. Pixel data is written to blob files named by its
 * MD5. On flushAll the metadata entries go to a file, unused transient entries are dropped, and
 * that file is read back and deleted, restoring metadata entries plus file-backed pixel entries.
 * The blob store is trimmed to the configured size at construction and on dispose. Workspace
 * resource changes and polled files flush native entries by URI, and capture sets record every
 * transient key looked up.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.inspectors.IInspectorPollTask;
import org.corebounce.inspectors.Inspector;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.IResourceListener;
import org.corebounce.io.ResourceMonitor;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.IDisposable;
import org.corebounce.rcp.ISingleton;
import org.corebounce.rcp.Log;
import org.corebounce.rcp.Trace;
import org.corebounce.rcp.preferences.GlobalPreferencePage;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.BufferUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.IntegerUtilities;
import org.corebounce.util.MemoryTrackerObject;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.URIUtils;
import org.corebounce.util.Version;
import org.eclipse.core.internal.resources.Resource;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * The single instance is built in a static initializer, and the constructor registers it as poll
 * task, resource listener and shutdown task.
 */
public final class PRTCache implements IDisposable, ISingleton, IInspectorPollTask, IResourceListener {

	private static final Log				log					= Activator.getDefault().log;

	private final static boolean			DBG					= false;

	/**
	 * Used both as the preference default key and as the system property name that
	 * getDiskCacheSize reads.
	 */
	public static String					DISK_CACHE_KEY		= "prtDiskCache";
	/**
	 * Megabytes; getDiskCacheSize scales this by 1024*1024, so 2048 becomes 2147483648 bytes.
	 */
	public static final long				DISK_CACHE_SZ_MB	= 2048;
	/**
	 * Fixed once at class load; a size of zero or less turns loadCache, writeMetadataFile and
	 * append into no-ops.
	 */
	private final static boolean			USE_PERSISTENT_CACHE;
	private static final String				CACHE_EXT_WITH_DOT	= ".prtcache";
	/**
	 * Every key passed to getTransientBlob is added to each set here; the list itself is the lock
	 * for all access.
	 */
	private final List<Set<String>>			captures			= new ArrayList<>();

	static {
		GlobalPreferencePage.getPrefsStore().setDefault(DISK_CACHE_KEY, DISK_CACHE_SZ_MB);
		// Static blocks run in textual order, so this flag and the preference default exist before
		// the singleton block below constructs the instance.
		USE_PERSISTENT_CACHE = getDiskCacheSize() > 0;
	}

	public enum PersistentBlobType {
		CACHE_TYPE_IMAGE_METADATA, CACHE_TYPE_PIXELDATA;
		/**
		 * Labels used by PersistentEntry.toString; an index outside the enum throws before the
		 * switch is reached.
		 */
		static String toString(int index) {
			switch (values()[index]) {
			case CACHE_TYPE_IMAGE_METADATA:
				return "META";
			case CACHE_TYPE_PIXELDATA:
				return "PIXEL";
			default:
				return "UNKNOWN";
			}
		}
	};

	private final ConcurrentHashMap<String, PersistentEntry>[]	persistentCache; // indexed by PersistentBlobType.ordinal
	private final ConcurrentHashMap<String, TransientEntry>[]	transientCache;	// indexed by AbstractCodecInfo.ContentType.ordinal
	/**
	 * Keys currently present in any transient map; addTransientEntry adds them, flushContentType
	 * and flushEntry remove them, all under the instance lock.
	 */
	final Set<String>											keySet	= new HashSet<String>();
	private final File											metaDirectory;
	private final File											blobDirectory;
	/**
	 * Zero means not yet created or already disposed.
	 */
	private long												nativeHandle;
	private static final PRTCache								singleton;
	static {
		// The metadata file lives under the workspace root, while blob files live under the temp
		// directory.
		singleton = new PRTCache(
				new File(WorkspaceResources.toFile(WorkspaceResources.getWorkspaceRoot()), ".prtcache"),
				new File(IOUtilities.getTempDir(), ".prtcache"));
	}

	/**
	 * Shared arrays returned by contentType2persistentType; the texture array lists metadata then
	 * pixel data, matching their ordinals 0 and 1.
	 */
	private static final PersistentBlobType[]			EMPTY_PersistentBlobTypeA = new PersistentBlobType[0];
	private static final PersistentBlobType[]			Texture_PersistentBlobTypeA = new PersistentBlobType[]{
		PersistentBlobType.CACHE_TYPE_IMAGE_METADATA,
		PersistentBlobType.CACHE_TYPE_PIXELDATA};

	/**
	 * Generic arrays cannot be created directly, hence the unchecked raw ConcurrentHashMap arrays.
	 */
	@SuppressWarnings("unchecked")
	private PRTCache(File metaDirectory, File blobDirectory) {
		super();
		this.metaDirectory = metaDirectory;
		nativeHandle = 0;
		this.blobDirectory = blobDirectory;
		this.persistentCache = new ConcurrentHashMap[PersistentBlobType.values().length];
		for (int i = 0; i < persistentCache.length; ++i) {
			persistentCache[i] = new ConcurrentHashMap<String, PersistentEntry>();
		}
		transientCache = new ConcurrentHashMap[AbstractCodecInfo.ContentType.values().length];
		for (int i = 0; i < transientCache.length; ++i) {
			transientCache[i] = new ConcurrentHashMap<String, TransientEntry>();
		}
		// Safe mode wipes both cache directories; otherwise the existing blob store is cut down to
		// the size limit.
		if (Version.isSafeMode()) {
			IOUtilities.delete(metaDirectory);
			IOUtilities.delete(blobDirectory);
		} else {
			trimDiskCache();
		}
		// The native cache is created only after both map arrays are filled, since this instance
		// is passed to it.
		nativeHandle = CEClient._createCache(this);
		Inspector.addPollTask(this);
		ResourceMonitor.addGlobalResourceListener(this,
				EnumSet.of(ResourceMonitor.ResourceChange.CONTENT_CHANGED, ResourceMonitor.ResourceChange.MOVED,
						ResourceMonitor.ResourceChange.REMOVED));
		// Ensures the native cache is flushed and destroyed when the shutdown domain runs.
		ExecDomain.SHUTDOWN.schedule(new Runnable() {
			@Override
			public void run() {
				dispose();
			};
		}, Exec.ASYNC);
	}

	@Override
	public boolean isDisposed() {
		return nativeHandle == 0;

	}

	@Override
	public void dispose() {
		// The handle check lets dispose run more than once without touching the native cache
		// twice, but trimDiskCache runs on every call.
		if (nativeHandle != 0) {
			CEClient._flushAll(nativeHandle);
			CEClient._destroyCache(nativeHandle);
			nativeHandle = 0;
		}
		trimDiskCache();
	}

	public static PRTCache getDefault() {
		return singleton;
	}

	/**
	 * Records a looked-up key into every active capture; the empty check skips the loop when
	 * nobody is capturing.
	 */
	private void lookup(String key) {
		synchronized (captures) {
			if (captures.isEmpty()) {
				return;
			}
			for (Set<String> capture : captures) {
				capture.add(key);
			}
		}
	}

	/**
	 * The returned set fills while capturing; endCapture removes by identity, so the same instance
	 * must be passed back.
	 */
	public Set<String> startCapture() {
		Set<String> capture = new HashSet<>();
		synchronized (captures) {
			captures.add(capture);
		}
		return capture;
	}

	public void endCapture(Set<String> capture) {
		synchronized (captures) {
			CollectionUtilities.removeIdentity(captures, capture);
		}
	}

	public boolean isCapturing() {
		synchronized (captures) {
			return !captures.isEmpty();
		}
	}

	private static PersistentBlobType intToPersistentBlobType(int v) {
		return PersistentBlobType.values()[v];
	}

	long getNativeHandle() {
		return nativeHandle;
	}

	/**
	 * Checks transient keys only, not persistent entries.
	 */
	synchronized public boolean contains(String resourceURI) {
		return keySet.contains(resourceURI);
	}

	//
	// POLL TASK
	//

	@Override
	public void poll(File file) {
		CEClient.flushCacheEntries(new String[] { file.toURI().toString() });
	}

	/**
	 * Resources without a location URI, such as members of a project that no longer exists, get
	 * their URI from the local manager; those still without one are skipped, leaving null slots at
	 * the end of the array passed on.
	 */
	static private void flushCachEntries(Collection<IResource> deltas) {
		String uris[] = new String[deltas.size()];
		int n = 0;
		for (IResource resource : deltas) {
			URI uri = resource.getLocationURI();
			if (uri == null) {
				IProject project = resource.getProject();
				// The project resource itself is excluded from the fallback.
				if (project != null && !project.exists() && project != resource) {
					try {
						uri = ((Resource) resource).getLocalManager().locationURIFor(resource);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				if (uri == null) {
					continue;
				}
			}
			// The ASCII form escapes non-ASCII characters, whereas poll passes
			// file.toURI().toString().
			uris[n++] = uri.toASCIIString();
		}
		CEClient.flushCacheEntries(uris);
	}

	//
	// RESOURCE LISTENER
	//

	@Override
	public void resourcesAdded(Collection<IResource> addedResources) {
	}

	@Override
	public void resourcesRemoved(Collection<IResource> removedResources) {
		flushCachEntries(removedResources);
	}

	@Override
	public void resourcesChanged(Collection<IResource> changedResources) {
		flushCachEntries(changedResources);
	}

	@Override
	public void resourcesContentChanged(Collection<IResource> changedResources) {
		flushCachEntries(changedResources);
	}

	@Override
	public void resourceMoved(IResource oldResource, IResource newResource) {
		// Only the old location is flushed; the new one is left alone.
		flushCachEntries(Collections.singleton(oldResource));
	}

	/**
	 * Reads records in writeEntry format (UTF key, int length, bytes) until EOFException ends the
	 * loop normally; the file is deleted in finally, so each metadata file is read at most once.
	 */
	private void loadCache() {
		if (!USE_PERSISTENT_CACHE) {
			return;
		}
		File file = getMetaFile();
		try (InputStream fis = new FileInputStream(file); DataInputStream in = new DataInputStream(fis);) {
			while (true) {
				int metadataType = PersistentBlobType.CACHE_TYPE_IMAGE_METADATA.ordinal();
				int pixelDataType = PersistentBlobType.CACHE_TYPE_PIXELDATA.ordinal();
				String key = in.readUTF();
				int size = in.readInt();
				// The buffer size comes from the record's length field.
				ByteBuffer data = BufferUtilities.allocateDirect(size);
				IOUtilities.copy(in, data);
				// Resets position to zero so later readers see the record from its start.
				data.clear();
				PersistentEntry entry = new PersistentEntry(key, metadataType, data);
				byte pmd5[] = entry.getPixelDataMD5();
				// A record of a version outside the accepted range has no digest and is dropped.
				if (pmd5 == null) {
					continue;
				}
				File blob = getBlobFile(intToPersistentBlobType(pixelDataType), pmd5);
				// A metadata record is kept only if the pixel-data blob named by its digest is
				// still readable, for example one not removed by trimDiskCache.
				if (!IOUtilities.isReadable(blob)) {
					continue;
				}
				// Entries already in the maps win over loaded records.
				if (!persistentCache[metadataType].containsKey(key)) {
					persistentCache[metadataType].put(key, entry);
				}
				if (!persistentCache[pixelDataType].containsKey(key)) {
					// The pixel entry is file-backed with no buffer, so data() loads it lazily,
					// and its size is the file length cast to int.
					persistentCache[pixelDataType].put(key,
							new PersistentEntry(key, pixelDataType, blob, pmd5, (int) blob.length()));
				}
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			log.warning("Failed to read PRTCache metadata file.", e);
		} finally {
			IOUtilities.delete(file);
		}
	}

	/**
	 * Overwrites the metadata file with every metadata entry currently mapped; loadCache reads it
	 * back.
	 */
	private void writeMetadataFile() {
		if (!USE_PERSISTENT_CACHE) {
			return;
		}
		try (OutputStream fos = new FileOutputStream(getMetaFile(), false);
				DataOutputStream out = new DataOutputStream(fos);) {
			for (PersistentEntry entry : persistentCache[PersistentBlobType.CACHE_TYPE_IMAGE_METADATA.ordinal()]
					.values()) {
				writeEntry(entry, out);
			}
		} catch (IOException e) {
			log.warning("Failed to write PRTCache metadata file.", e);
		}
	}

	/**
	 * Only pixel data becomes a blob file, named by the MD5 of its content; metadata is persisted
	 * by writeMetadataFile instead.
	 */
	private void append(PersistentEntry entry) {
		if (!USE_PERSISTENT_CACHE) {
			return;
		}
		if (entry.type == PersistentBlobType.CACHE_TYPE_IMAGE_METADATA.ordinal()) {
			return;
		}
		File file = getBlobFile(intToPersistentBlobType(entry.type), entry.md5());
		try (RandomAccessFile out = new RandomAccessFile(file, "rw");) {
			FileChannel channel = out.getChannel();
			// md5() is computed first, then the buffer is rewound so the write covers it from
			// position zero.
			entry.data().clear();
			channel.write(entry.data());
			IOUtilities.closeWithoutException(channel);
			IOUtilities.closeWithoutException(out);
		} catch (Throwable e) {
			e.printStackTrace();
			// A partly written blob file would load as valid later, so it is removed.
			IOUtilities.delete(file);
		}
	}

	private File getMetaFile() {
		// Creates the directory before each open, so it may be called on a fresh workspace.
		metaDirectory.mkdirs();
		String fileName = PersistentBlobType.CACHE_TYPE_IMAGE_METADATA.name() + CACHE_EXT_WITH_DOT;
		return new File(metaDirectory, fileName);
	}

	/**
	 * Writes the key, the buffer limit as length, then rewinds and copies the buffer contents.
	 */
	static private void writeEntry(PersistentEntry entry, DataOutputStream out) throws IOException {
		out.writeUTF(entry.key);
		out.writeInt(entry.data().limit());
		entry.data().clear();
		IOUtilities.copy(entry.data(), out);
	}

	// disk cache subdirectories

	private File getBlobDirectory(PersistentBlobType type) {
		return new File(blobDirectory, type.name());
	}

	// cache files are of <typedir>/<prefix>/<md5-name>

	private File getBlobFile(PersistentBlobType type, byte[] md5) {
		// The subdirectory name is the hex of the digest's leading range (0, 3) and the file name
		// the hex of the full digest; mkdirs makes the subdirectory exist before a write.
		File subdir = new File(getBlobDirectory(type), TextUtilities.toHex(md5, 0, 3));
		subdir.mkdirs();
		return new File(subdir, TextUtilities.toHex(md5));
	}

	/**
	 * Recursively gathers regular files below the given path.
	 */
	private void collect(File file, Set<File> files) {
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				collect(f, files);
			}
		} else if (file.isFile()) {
			files.add(file);
		}

	}

	// keeps the most recently modified blob files up to the disk cache size, deletes the rest
	private void trimDiskCache() {
		// Sorts newest first; equal timestamps fall back to path order so the TreeSet does not
		// drop files with the same time.
		Set<File> files = new TreeSet<File>(new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				long t1 = o1.lastModified();
				long t2 = o2.lastModified();
				return t1 > t2 ? -1 : t1 < t2 ? 1 : o1.compareTo(o2);
			}
		});
		for (PersistentBlobType type : PersistentBlobType.values()) {
			File blobDir = getBlobDirectory(type);
			if (blobDir.exists() && blobDir.isDirectory()) {
				collect(blobDir, files);
			}
		}
		long sz = 0;
		long diskCacheSize = getDiskCacheSize();
		// Keeps files newest first while the running total fits; the first one that would overflow
		// stops the walk. With limit 100 and sizes 60, 30, 20, 5 it keeps 60 and 30, then deletes
		// 20 and 5, even though 5 alone would fit.
		for (Iterator<File> iter = files.iterator(); iter.hasNext();) {
			File p = iter.next();
			long length = p.length();
			if (sz + length > diskCacheSize) {
				break;
			}
			sz += length;
			iter.remove();
		}
		for (File file : files) {
			IOUtilities.delete(file);
		}
	}

	/**
	 * Reads the system property, not the preference store; if it is missing or unparsable the
	 * default is written back as the property. Example: 2048 gives 2147483648 bytes.
	 */
	public static long getDiskCacheSize() {
		long mb = DISK_CACHE_SZ_MB;
		try {
			mb = Long.parseLong(System.getProperty(DISK_CACHE_KEY));
		} catch (Throwable t) {
			System.setProperty(DISK_CACHE_KEY, Long.toString(mb));
		}
		return mb * 1024 * 1024;
	}

	// -------------------------------------
	// native routines
	// -------------------------------------

	void unlockPersistentBlobs(int contentType, char[] key) {
		// For textures this unlocks both metadata and pixel entries; other content types have no
		// persistent types, so nothing happens.
		for (PersistentBlobType type : contentType2persistentType(contentType)) {
			unlockPersistentBlob(type.ordinal(), key);
		}
	}

	/**
	 * Returns the native data handle and counts a reference, or 0 when absent; captures record the
	 * key even on a miss.
	 */
	synchronized long getTransientBlob(int contentType, char[] key) {
		String sKey = TextUtilities.intern(key);
		Trace.m(false, contentType, sKey);
		lookup(sKey);
		TransientEntry entry = transientCache[contentType].get(sKey);
		if (entry != null) {
			++entry.refCount; // increment transientblob now refcount
		}
		return entry == null ? 0 : entry.data;
	}

	/**
	 * Only decrements; removal happens later when a flush finds refCount below one.
	 */
	synchronized void releaseTransientBlob(int contentType, char[] key) {
		String sKey = TextUtilities.intern(key);
		Trace.m(false, contentType, sKey);
		TransientEntry entry = transientCache[contentType].get(sKey);
		if (entry != null) {
			--entry.refCount;
		}
	}

	/**
	 * Indexes persistentCache by position in blobTypes, which matches the ordinals for the texture
	 * array. Returns null when the content type has no persistent types or no entry exists;
	 * otherwise missing types leave null slots.
	 */
	private PersistentEntry[] getPersistentEntries(int contentType, String key) {
		PersistentBlobType blobTypes[] = contentType2persistentType(contentType);
		if (blobTypes.length == 0) {
			return null;
		}
		PersistentEntry[] entries = new PersistentEntry[blobTypes.length];
		int nFound = 0;
		for (int i = 0; i < blobTypes.length; ++i) {
			PersistentEntry pentry = persistentCache[i].get(key);
			if (pentry != null) {
				entries[i] = pentry;
				++nFound;
			}
		}
		return nFound == 0 ? null : entries;
	}

	private static PersistentBlobType[] contentType2persistentType(int contentType) {
		PersistentBlobType blobTypes[];
		if (contentType == AbstractCodecInfo.ContentType.CT_TEXTURE.ordinal()) {
			// return all Texture persistent types
			blobTypes = Texture_PersistentBlobTypeA;
		} else {
			// no persistent types for other content types
			blobTypes = EMPTY_PersistentBlobTypeA;
		}
		return blobTypes;
	}

	/**
	 * If some existing transient entry holds the same persistent entries, that entry is shared
	 * under this key as well and the given data handle is not stored.
	 */
	synchronized long insertAndGetTransientBlob(int contentType, char[] key, long data) {
		String sKey = TextUtilities.intern(key);
		Trace.m(false, contentType, sKey);

		PersistentEntry[] pentries = getPersistentEntries(contentType, sKey);
		if (pentries != null) {
			for (TransientEntry e : transientCache[contentType].values()) {
				if (ArrayUtilities.sameElements(e.pentries, pentries)) {
					return addTransientEntry(contentType, sKey, e);
				}
			}
		}
		return addTransientEntry(contentType, sKey, new TransientEntry(data, pentries));
	}

	/**
	 * A key already present keeps its entry and only gains a reference. Otherwise the entry is
	 * mapped, shareCount counts the keys mapped to it, and key records the first one. Example: key
	 * A stores a new entry (share 1, ref 1); key B sharing it gives share 2, ref 2.
	 */
	private long addTransientEntry(int contentType, String sKey, TransientEntry entry) {
		TransientEntry eentry = transientCache[contentType].get(sKey);
		if (eentry != null) {
			assert (keySet.contains(sKey));
			assert (eentry.shareCount > 0);
			++eentry.refCount; // increment transient blob refcount
			return eentry.data;
		} else {
			transientCache[contentType].put(sKey, entry);
			keySet.add(sKey);
			entry.key = entry.shareCount == 0 ? sKey : entry.key; // only if this is the first use of this blob
			entry.shareCount++;
			entry.refCount++;
			return entry.data;
		}
	}

	/**
	 * All-or-nothing: locks every persistent entry of the content type only if each exists. A
	 * texture with only metadata returns false and changes no counts.
	 */
	synchronized boolean tryLockPersistentBlobs(int contentType, char[] key) {
		String sKey = TextUtilities.intern(key);
		Trace.m(false, contentType, sKey);
		PersistentEntry[] entries = getPersistentEntries(contentType, sKey);
		if (entries == null) {
			return false;
		}
		boolean success = true;
		for (PersistentEntry e : entries) {
			if (e == null) {
				success = false;
				break;
			}
		}
		if (success) {
			for (PersistentEntry e : entries) {
				++e.lockCount;
			}
		}
		return success;
	}

	/**
	 * Equal content (same size and MD5) maps the key to the existing entry and discards the new
	 * buffer; this scan computes digests and may load file-backed entries from disk. Only
	 * genuinely new entries are appended to disk.
	 */
	synchronized void insertPersistentBlobAndLock(int blobType, char[] key, ByteBuffer data) {
		String sKey = TextUtilities.intern(key);
		Trace.m(false, blobType, sKey);
		PersistentEntry entry = new PersistentEntry(sKey, blobType, data);
		for (PersistentEntry pentry : persistentCache[blobType].values()) {
			if (pentry.equals(entry)) {
				// we already have this data in cache
				persistentCache[blobType].put(sKey, pentry);
				++pentry.lockCount;
				return;
			}
		}
		// new entry ...add to cache
		persistentCache[blobType].put(sKey, entry);
		++entry.lockCount;
		append(entry);
	}

	/**
	 * The key must be mapped, or the increment throws NullPointerException; the buffer is rewound,
	 * and it is null if a file-backed load failed.
	 */
	synchronized ByteBuffer getPersistentBlob(int blobType, char[] key) {
		String sKey = TextUtilities.intern(key);
		Trace.m(false, blobType, sKey);
		PersistentEntry entry = persistentCache[blobType].get(sKey);
		++entry.refCount;
		if (entry.data() != null) {
			entry.data().clear();
		}
		return entry.data();
	}

	/**
	 * Removes only this key's mapping once both counts reach zero; other keys mapped to the same
	 * entry keep it.
	 */
	synchronized void releasePersistentBlob(int blobType, char[] key) {
		String sKey = TextUtilities.intern(key);
		Trace.m(false, blobType, sKey);
		PersistentEntry entry = persistentCache[blobType].get(sKey);
		if (--entry.refCount == 0 && entry.lockCount == 0) {
			persistentCache[blobType].remove(sKey);
		}
	}

	synchronized void unlockPersistentBlob(int blobType, char[] key) {
		String sKey = TextUtilities.intern(key);
		Trace.m(false, blobType, sKey);
		PersistentEntry entry = persistentCache[blobType].get(sKey);
		if (--entry.lockCount == 0 && entry.refCount == 0) {
			persistentCache[blobType].remove(sKey);
		}
	}

	// flush all data that is not marked in use
	synchronized void flushAll() {
		Trace.m(false);
		if (USE_PERSISTENT_CACHE) {
			writeMetadataFile();
		}
		for (AbstractCodecInfo.ContentType contentType : AbstractCodecInfo.ContentType.values()) {
			flushContentType(contentType.ordinal());
		}
		loadCache();
	}

	// flush all entries in a single transientCache[] that is not marked in use
	synchronized void flushContentType(int contentType) {
		Trace.m(false, contentType);

		Iterator<Map.Entry<String, TransientEntry>> it = transientCache[contentType].entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, TransientEntry> next = it.next();
			if (next.getValue().refCount < 1) {
				it.remove();
				keySet.remove(next.getKey());
				if (next.getValue().shareCount == 1) {
					next.getValue().dispose();
				} else {
					next.getValue().shareCount--;
				}
			}
		}
	}

	// flush the specified key from transientCache
	// if the entry is not marked in use
	synchronized void flushEntry(int contentType, char[] key) {
		String sKey = TextUtilities.intern(key);
		Trace.m(false, contentType, sKey);

		// Same rule as flushContentType for a single key; in-use entries stay.
		TransientEntry oldValue = transientCache[contentType].get(sKey);
		if (oldValue == null) {
			return;
		} else if (oldValue.refCount > 0) {
			return;
		}

		oldValue = transientCache[contentType].remove(sKey);
		if (oldValue != null) {
			keySet.remove(sKey);
			if (oldValue.shareCount == 1) {
				oldValue.dispose();
			} else {
				oldValue.shareCount--;
			}
		}
	}

	// -------------------------------------
	// support routines
	// -------------------------------------

	static final class TransientEntry extends MemoryTrackerObject implements IDisposable {
		/**
		 * Native blob handle, zero after dispose.
		 */
		long							data;
		PersistentEntry[]				pentries;
		int								shareCount;
		/**
		 * One counter for the entry, summed over all keys sharing it.
		 */
		long							refCount;
		String							key;									// only fill in the first time a blob is cached

		TransientEntry(long data, PersistentEntry[] pentries) {
			this.data = data;
			this.pentries = pentries;
		}

		@Override
		public String toString() {
			return shareCount == 0 ? "(*Disposed*)" : pentries == null ? key : TextUtilities.toString(pentries);
		}

		@Override
		public String getMemoryTrackerInfo() {
			return "shareCount:" + shareCount;
		}

		@Override
		public long getMemoryTrackerSize() {
			// A rough estimate: 32 plus 16 per persistent entry.
			return 32 + (pentries == null ? 0 : pentries.length) * 16;
		}

		@Override
		public void dispose() {
			if (isDisposed()) {
				return;
			}
			// The native blob is deleted before the handle is cleared.
			CEClient._deleteTransientBlob(data);
			data = 0;
			pentries = null;
			shareCount = 0;
			refCount = 0;
		}

		@Override
		public boolean isDisposed() {
			// A freshly constructed entry also reports disposed until addTransientEntry raises
			// shareCount.
			if (shareCount == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Buffer-backed entries take size from buffer capacity; file-backed entries carry size and
	 * digest and load data lazily.
	 */
	static final class PersistentEntry extends MemoryTrackerObject {
		final String				key;
		private ByteBuffer			dataBuffer;
		private File				cacheFile;
		final int					type;
		int							refCount;
		int							lockCount;
		private byte[]				md5;
		final int					size;

		PersistentEntry(String key, int type, ByteBuffer dataBuffer) {
			this.key = key;
			this.dataBuffer = dataBuffer;
			this.type = type;
			this.size = dataBuffer.capacity();
		}

		PersistentEntry(String key, int type, File cacheFile, byte[] md5, int size) {
			this.key = key;
			this.cacheFile = cacheFile;
			this.type = type;
			this.md5 = md5;
			this.size = size;
		}

		/**
		 * Equality is by size and digest, not key, and hashCode also comes from the digest;
		 * computing it may load a file.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof PersistentEntry && size == ((PersistentEntry) obj).size
					&& Arrays.equals(md5(), ((PersistentEntry) obj).md5());
		}

		byte[] md5() {
			if (md5 == null) {
				md5 = BufferUtilities.md5(data());
			}
			return md5;
		}

		@Override
		public String toString() {
			String uri = URIUtils.trimFragmentAndQuery(key);
			int lastIndex = uri.lastIndexOf('/');
			String desc = uri.substring(lastIndex + 1);
			// For example, a pixel entry keyed by a URI ending in /tex.png prints PIXEL/tex.png.
			return PersistentBlobType.toString(type) + '/' + desc;
		}

		@Override
		public String getMemoryTrackerInfo() {
			return "locks:" + lockCount + ", refs:" + refCount;
		}

		@Override
		public long getMemoryTrackerSize() {
			// A file-backed entry reports zero until its data is loaded.
			return dataBuffer == null ? 0 : data().capacity();
		}

		/**
		 * Loads the whole file into a direct buffer and touches it so trimDiskCache's newest-first
		 * order keeps it; a read failure deletes the file so later runs drop it.
		 */
		public ByteBuffer data() {
			if (dataBuffer == null) {
				try (RandomAccessFile in = new RandomAccessFile(cacheFile, "r")) {
					FileChannel channel = in.getChannel();
					dataBuffer = BufferUtilities.allocateDirect((int) cacheFile.length());
					channel.read(dataBuffer);
					IOUtilities.closeWithoutException(channel);
					IOUtilities.closeWithoutException(in);
					IOUtilities.touch(cacheFile); // mark file for LRU cache tracking
					dataBuffer.clear();
				} catch (Throwable t) {
					IOUtilities.delete(cacheFile); // discard the file for subsequent runs
				}
			}
			return dataBuffer;
		}

		@Override
		public int hashCode() {
			return IntegerUtilities.bytesToInt(md5());
		}

		/**
		 * Metadata starts with an int version; for versions 3 through 99999 the next 16 bytes are
		 * the pixel-data digest, otherwise null is returned.
		 */
		byte[] getPixelDataMD5() {
			if (type == PersistentBlobType.CACHE_TYPE_IMAGE_METADATA.ordinal()) {
				data().clear();
				int version = data().getInt();
				ClassUtilities.BREAK.IF(version != 3);
				if (version >= 3 && version < 100000) {
					byte tmp[] = new byte[16];
					data().get(tmp);
					return tmp;
				}
			}
			return null;
		}

	}

}
