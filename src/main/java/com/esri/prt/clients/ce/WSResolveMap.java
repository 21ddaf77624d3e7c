package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo.ContentType;
import com.procedural.cityengine.version.CEFolder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.corebounce.collections.IntList;
import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.ResourceMonitor.ResourceChange;
import org.corebounce.io.ResourceMonitor.ResourceEvent;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.preview.PreviewFactory;
import org.corebounce.rcp.ISingleton;
import org.corebounce.rcp.Log;
import org.corebounce.util.MemoryTrackerObject;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.URIUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public final class WSResolveMap extends MemoryTrackerObject implements IResourceChangeListener, IResourceDeltaVisitor, ISingleton {

	private static final Log log = Activator.getDefault().log;
	
	/** Workspace Resolve Map singleton */
	private static WSResolveMap singleton;

	/** Set of all file extensions handled (supported) */
	static final Set<String> EXTS = new HashSet<String>();

	/** Set of all file extensions supporting embedded resources */
	static final Set<String> EXTSEMBEDDED = new HashSet<String>();

	/** Buffer for string/file names */
	final MegaString filenames = new MegaString("WorkspaceResolveMap");

	/** Projects map */
	private final Map<IResource, ProjectResolveMap> projectMaps =
			new HashMap<IResource, ProjectResolveMap>();

	/** Read write lock */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/** Resolve map */
	int[] resolveMap;

	/** Resolve map sizes per project/RPK */
	private final IntList resolveMapCount = new IntList();
	
	/** List of changes */
	final ConcurrentLinkedQueue<ResourceEvent> changes =
			new ConcurrentLinkedQueue<ResourceEvent>();

	/** CGB to key map */
	final Map<URI, String> cgb2key = new HashMap<URI, String>();

	/** Latch to notify first scanning */
	final CountDownLatch firstTime = new CountDownLatch(1);

	/** Resolve generation counter */
	final AtomicLong generation = new AtomicLong(0);

	/**
	 * Constructor
	 */
	private WSResolveMap() {

		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);

		filenames.getOrCreate(UNKNWON_TEXTURE);

		try {
			if (EXTS.isEmpty()) {
				assert EXTSEMBEDDED.isEmpty();
				for (DecoderInfo di : CEClient.getDecoderInfos(EnumSet.of(ContentType.CT_GEOMETRY, ContentType.CT_TEXTURE, ContentType.CT_MATERIAL, ContentType.CT_CGB,
						ContentType.CT_STRING, ContentType.CT_TABLE)))
					for (String e : di.getFileExtensions()) {
						// Both cases are stored because lookups in collect and
						// allowRecursiveResolve compare extensions exactly.
						EXTS.add(e.toLowerCase());
						EXTS.add(e.toUpperCase());
						if (di.canHandleEmbeddedResources()) {
							EXTSEMBEDDED.add(e.toLowerCase());
							EXTSEMBEDDED.add(e.toUpperCase());
						}
					}
			}

			// Start with project folders scan
			for (IProject p : WorkspaceResources.getWorkspaceRoot().getProjects())
				getState(p);

			processChanges(false);

			// First scan done
			firstTime.countDown();

		} catch (Throwable e) {
			log.severeNoDialog(e);
			// Locks go on with what was scanned.
			firstTime.countDown();
		}
	}

	/**
	 * Get the default resolve map instance
	 * This lock() first, so do not miss unlock() to prevent a dead lock
	 * @return WorkspaceResolveMap instance
	 */
	public static synchronized WSResolveMap getDefaultAndLock() {
		if (singleton == null)
			singleton = new WSResolveMap();
		// Waits for pending workspace notifications so their events are queued before lock applies
		// them.
		IOUtilitiesWorkspace.awaitResourceNotifications();
		singleton.lock();
		return singleton;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		try {
			if (delta != null)
				delta.accept(this);
		} catch (CoreException e) {
		}
	}

	@Override
	public synchronized boolean visit(final IResourceDelta d) throws CoreException {
		if (d == null || d.getFullPath().isEmpty())
			return true;
		IResource res = d.getResource();
		IProject prj = res.getProject();
		if (prj == null)
			return true;

		// Changes are tracked per project, RPK files are tracked on their own
		IResource rpk = prj;
		IFile rpkFile;
		// An RPK file becomes its own tracked unit. Every other resource maps to its project.
		if (res instanceof IFile && TextUtilities.hasFileExtension(rpkFile = (IFile) res, new String[] { "rpk" }))
			rpk = rpkFile;

		ResourceChange c = null;
		int kind = d.getKind();
		switch (kind) {
		case IResourceDelta.ADDED:
			c = ResourceChange.ADDED;
			break;
		case IResourceDelta.CHANGED:
			if (WorkspaceResources.isContentChange(d.getFlags())) {
				c = ResourceChange.CHANGED;
			}
			break;
		case IResourceDelta.REMOVED:
			c = ResourceChange.REMOVED;
			break;
		}

		if (c != null) {
			addChange(new ResourceEvent(c, Collections.singleton(rpk), null));
			// Once an event is queued for this project or RPK, its children are not visited. A
			// CHANGED delta with no content change queues nothing, and descending continues.
			return false;
		}
		return true;
	}
	
	/**
	 * Add a resource change event to the apply queue to be executed later
	 * 
	 * @param event
	 * @return true if the event was queued, false if it has no resources
	 */
	boolean addChange(final ResourceEvent event) {
		if (event.resources.isEmpty())
			return false;

		changes.add(event);

		return true;
	}

	/**
	 * Get resolve map, must be protected by read lock
	 * 
	 * @return resolve map
	 */
	int[] getResolveMap() {
		return resolveMap;
	}

	/**
	 * Protected by read lock 
	 * @return entry counts per project/RPK combined with its flags
	 */
	int[] getProjectResolveMapCount() {
		// The low 30 bits hold the entry count. Bit 30 marks an RPK and bit 31 marks a map rebuilt
		// since the last reset. For example, an RPK with 5 entries that was just rebuilt reports
		// 0xC0000005.
		int[] counts = resolveMapCount.toSimpleArray();
		for (ProjectResolveMap prm : projectMaps.values()) {
			counts[prm.idx] |= prm.flags;
		}
		
		return counts;
	}

	/**
	 * With a writer lock RPK entries must be synchronised with the decoder cache
	 */
	void resetProjectMapsChangedFlag() {
		for (final ProjectResolveMap prm : projectMaps.values())
			prm.flags &= 0x7fffffff;
	}

	/**
	 * Get populated filename chars, populate under write lock
	 * 
	 * @return filenames chars
	 */
	@SuppressWarnings("null")
	public char[] getFilenameChars() {
		return filenames.getChars();
	}

	/**
	 * Get populated filename starts, populate under write lock
	 * 
	 * @return filenames starts
	 */
	@SuppressWarnings("null")
	public int[] getFilenameStarts() {
		return filenames.getStarts();
	}

	/**
	 * Get the index of a IProject/IFile entry in the project maps
	 * 
	 * @param p project entry
	 * @return index or -1
	 */
	public int getIndex(final IResource p) {
		final ProjectResolveMap prm = p == null ? null : projectMaps.get(p);
		return prm == null ? -1 : prm.idx;
	}

	/**
	 * Get the index of a filename entry in the file names buffer
	 * 
	 * @param name filename to query
	 * @return index or -1
	 */
	public int getFilenameIndex(final String name) {
		return filenames.get(name);
	}

	/**
	 * Query if a given filename is contained
	 * 
	 * @param name filename to query
	 * @return true, if filename is contained
	 */
	public boolean containsFilename(final String name) {
		return filenames.contains(name);
	}

	/**
	 * Get project resolve state
	 * 
	 * @param p project (or rpk) to query
	 * @return project resolve state
	 */
	public ProjectResolveMap getState(final IResource p) {
		ProjectResolveMap prm = projectMaps.get(p);
		if (prm == null) {
			prm = new ProjectResolveMap(p, projectMaps.size());
			projectMaps.put(p, prm);
		}

		return prm;
	}

	/**
	 * Get all RPK resolve maps.
	 */
	private Set<ProjectResolveMap> getAllRPKProjectResolveMaps() {
		Set<ProjectResolveMap> rpks = new HashSet<ProjectResolveMap>();
		for (Entry<IResource, ProjectResolveMap> rr : projectMaps.entrySet()) {
			// Bit 30 is tested alone, so a set bit 31 cannot make this result negative.
			if (((rr.getValue().flags & CEClient.IS_RPK) > 0))
				rpks.add(rr.getValue());
		}

		return rpks;
	}

	/**
	 * Process all changes, protected by writer lock
	 * @param errorCheck If true, only check if structural changes must go into effect now. I.e. log an error.
	 */
	private void processChanges(final boolean errorCheck) {
		Set<ProjectResolveMap> prjChanged = null;

		// Process all changed projects
		Set<ProjectResolveMap> directResolve = new HashSet<ProjectResolveMap>();
		for (ProjectResolveMap prm : projectMaps.values())
			prm.setStructureChange(false);
		boolean wasRemovedOrMoved = false;
		// Under a re-entrant read lock the changes are only looked at: they stay queued for the
		// next write lock, which applies them.
		final Iterator<ResourceEvent> queued = changes.iterator();
		for (;;) {
			ResourceEvent event = errorCheck ? (queued.hasNext() ? queued.next() : null) : changes.poll();
			if (event == null)
				break;

			boolean rescanStructure = false;

			// The cases fall through on purpose. REMOVED and MOVED also force a rescan of all
			// RPKs. These and ADDED force a structural rescan of the resource. CHANGED rescans
			// only RPKs, whose contents come from the decoder; projects only get their cache
			// flushed.
			switch (event.change) {
			case REMOVED:
			case MOVED:
				wasRemovedOrMoved = true;
			case ADDED:
				rescanStructure = true;
			case CHANGED:
			case CONTENT_CHANGED:
				for (IResource p : event.resources) {
					ProjectResolveMap prm = errorCheck ? projectMaps.get(p) : getState(p);
					if (prm != null) {
						if (rescanStructure || ((prm.flags & CEClient.IS_RPK) > 0))
							prm.setStructureChange(true);
						directResolve.add(prm);
					}
				}
				break;
			}
		}

		// Were resources removed or moved? Then all RPKs must be scanned again
		if (wasRemovedOrMoved) {
			for (ProjectResolveMap rrpk : getAllRPKProjectResolveMaps()) {
				rrpk.setStructureChange(true);
				directResolve.add(rrpk);
			}
		}

		// Update projects and rpk maps
		prjChanged = directResolve;
		for (ProjectResolveMap prm : prjChanged) {
			if (prm.structureChange && errorCheck)
				log.warning("Workspace structure change deferred to next slot.");
			// Old entries are flushed before idxs is cleared. The cached key list was built from
			// the previous scan, and addFiles resets it afterwards.
			prm.flushCache();
			if (!errorCheck && prm.structureChange) {
				prm.idxs.clear();
				prm.flags |= CEClient.CHF_RESOLVE_MAP;
				// Setting this to null makes updateResolveMap rebuild the merged array from all
				// projects.
				resolveMap = null;
				try {
					prm.addFiles();
				} catch (Throwable t) {
					log.severeNoDialog(t);
				}
			}
		}

		// Update resolve map
		updateResolveMap();

		// Incremented on every pass, including the error-check pass, even if nothing changed.
		generation.incrementAndGet();
	}

	/**
	 * Update resolve map, protected by writer lock
	 */
	void updateResolveMap() {
		// Merge all resolve maps
		if (resolveMap == null) {
			resolveMapCount.clear();

			// Indices are handed out as projectMaps.size() at insertion and entries are never
			// removed, so idx values run 0..n-1 and every slot gets filled.
			ProjectResolveMap[] mapsByIdx = new ProjectResolveMap[projectMaps.size()];
			int sz = 0;
			for (ProjectResolveMap prj : projectMaps.values()) {
				mapsByIdx[prj.idx] = prj;
				sz += prj.idxs.size();
			}
			// Each entry takes four ints: the VFS parent path, the VFS name, the key URI parent
			// and the key name, each an index into filenames. For example, three projects with 2,
			// 0 and 5 entries give 28 ints and counts 2, 0, 5.
			int[] m = new int[sz];

			int pos = 0;
			for (int i = 0; i < mapsByIdx.length; i++) {
				int cc = mapsByIdx[i].idxs.size();
				System.arraycopy(mapsByIdx[i].idxs._getArray(), 0, m, pos, cc);
				pos += cc;

				resolveMapCount.add(cc / 4);

			}

			resolveMap = m;
		}
	};

	/**
	 * Lock and ensure updated data is available. Lock must be unlocked
	 */
	private void lock() {
		try {
			// Blocks until the constructor's first scan has finished.
			firstTime.await();
		} catch (Throwable t) {
			// The interrupt stays set for the caller.
			Thread.currentThread().interrupt();
		}

		// All up to date?
		if (changes.isEmpty()) {
			lock.readLock().lock();
			return;
		}

		// Re-entrant (due to extend) and no writes
		if (lock.getReadHoldCount() > 0) {
			lock.readLock().lock();
			// Structure changes cannot be applied here, only report them
			processChanges(true);
			return;
		}
	
		// Write lock to process all pending operations
		lock.writeLock().lock();
		try {
			processChanges(false);
		} finally {
			lock.readLock().lock();
			lock.writeLock().unlock();
		}
	}

	/**
	 * Unlock
	 */
	public void unlock() {
		lock.readLock().unlock();
	}

	@Override
	public String getMemoryTrackerInfo() {
		Set<String> exts = new HashSet<String>();
		// Both cases are stored in EXTS, so they are folded to lower case to list each extension
		// once.
		for (String e : EXTS) {
			exts.add(e.toLowerCase());
		}
		return projectMaps.size() + " projects and RPKs" + exts;
	}

	/**
	 * Add all our sub sizes to ours
	 */
	@Override
	public long getMemoryTrackerSize() {
		return resolveMapCount.size() * 4 + projectMaps.size() * 16;
	}

	@Override
	public String toString() {
		return "WorkspaceResolveMap";
	}

	/**
	 * Lookup key for a CGB, protected by read lock
	 * 
	 * @param cgb URI of a CGB
	 * @return mapped key or empty string
	 */
	public String getCGBKey(final URI cgb) {
		final String key = cgb2key.get(cgb);
		// Returns "" for a CGB that has no mapping.
		return key == null ? "" : key;
	}

	/**
	 * Protected by read lock. Get resolve generation
	 * 
	 * @return resolve generation state
	 */
	public long getGeneration() {
		return generation.get();
	}

	public static WSResolveMap getDefault() {
		// This is null until getDefaultAndLock has created the instance.
		return singleton;
	}

	/**
	 * Lookup an entry
	 * @param key
	 * @return true, if the key resolves to a URI
	 */
	public boolean containsKey(final String key) {
		if (getURI(key) != null)
			return true;
		return false;
	}

	/**
	 * @param key
	 * @return resolved URI or null
	 */
	public URI getURI(final String key) {
		StringBuilder sb = new StringBuilder();
		String name = TextUtilities.getParentPathAndName(key, sb);
		final String parent = sb.toString();

		int[] rmi = getResolveMap();
		// This is a linear scan in project index order, and the first entry whose VFS parent and
		// name match wins. A key URI that fails to parse ends the search with null.
		for (int i = 0; i < rmi.length; i += 4) {
			String vfsParent = filenames.getString(rmi[i + 0]);
			String vfsName = filenames.getString(rmi[i + 1]);

			if (vfsParent.equals(parent)) {
				if (vfsName.equals(name)) {
					String keyUri = filenames.getString(rmi[i + 2]);
					keyUri = keyUri + '/' + filenames.getString(rmi[i + 3]);
					try {
						return new URI(keyUri);
					} catch (Throwable t) {
						// Filesystem definition error
					}
					break;
				}
			}
		}

		return null;
	}

	/**
	 * @return all keys of the resolve map
	 */
	public String[] getKeys() {
		int[] rmi = getResolveMap();
		String[] sa = new String[rmi.length / 4];
		for (int i = 0; i < rmi.length; i += 4) {
			String vfsParent = filenames.getString(rmi[i + 0]);
			String vfsName = filenames.getString(rmi[i + 1]);
			sa[i / 4] = vfsParent + '/' + vfsName;
		}

		return sa;
	}

	/**
	 * Refresh resolve map
	 */
	public static void refresh() {
		// Locking applies any queued changes; the lock is released right away.
		WSResolveMap wrm = WSResolveMap.getDefaultAndLock();
		wrm.unlock();
	}

	/**
	 * Subclass per project/RPK state
	 */
	public class ProjectResolveMap extends MemoryTrackerObject implements Iterable<String> {

		private final IResource prjOrRpk;

		final int idx;

		final IntList idxs = new IntList();

		int flags;

		boolean structureChange;

		private String[] filenamesA;

		/**
		 * Construct a project/RPK resolve map
		 * 
		 * @param prjOrRpk IProject, IFile (RPK) or null
		 */
		public ProjectResolveMap(final IResource prjOrRpk, final int idx) {
			this.prjOrRpk = prjOrRpk;
			this.idx = idx;
			if (prjOrRpk instanceof IProject)
				this.flags = 0x00000000;
			else
				this.flags = CEClient.IS_RPK;
			
			// Collect method requires an update.
			addChange(new ResourceEvent(ResourceChange.ADDED, Collections.singleton(prjOrRpk), null));
		}

		@Override
		public String getMemoryTrackerInfo() {
			return idxs.size() / 4 + " files";
		}

		@Override
		public long getMemoryTrackerSize() {
			return idxs.size() * 4 + 16;
		}

		@Override
		public String toString() {
			return prjOrRpk.getName();
		}

		@Override
		public int hashCode() {
			// Equality and hashing use idx only, which is unique within one workspace map.
			return idx;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ProjectResolveMap) {
				ProjectResolveMap other = (ProjectResolveMap) obj;
				if (other.idx == idx)
					return true;
			}
			return false;
		}

		/**
		 * Add all entries by scanning
		 */
		public void addFiles() throws CoreException, URISyntaxException {
			if (prjOrRpk instanceof IProject && ((IProject) prjOrRpk).isOpen()) {
				// Scan project directly
				Set<IFile> rs = collect((IContainer) prjOrRpk, new HashSet<IFile>());
				for (IFile file : rs) {
					String path = file.getLocationURI().toASCIIString();
					String vfs = TextUtilities.toString(file.getFullPath());

					// Special CGB handling
					if (TextUtilities.hasFileExtension(path, new String[] { "cgb" }))
						cgb2key.put(file.getLocationURI(), vfs);

					// Put recursively so embedded resources resolve as well
					addPathAndUriRecursive(vfs, path);
				}
			} else if (prjOrRpk instanceof IFile) {
				// Allow RPK thru decoder
				URI pathUri = prjOrRpk.getLocationURI();
				if (pathUri != null) {
					String[] nms = CEClient.createResolveMap(pathUri);
					if (nms != null) {
						// The decoder returns flat pairs: the VFS path at an even index and the
						// key URI right after it.
						for (int k = 0; k < nms.length; k += 2) {
							String key = nms[k + 1];
							String vfs = nms[k + 0];

							// Special CGB handling
							if (TextUtilities.hasFileExtension(key, new String[] { "cgb" }))
								cgb2key.put(new URI(key), vfs);

							addPathAndUri(vfs, key);
						}
					}
				}
			}
			filenamesA = null;
		}

		/**
		 * Add mapping to project maps. Actually this is no different from
		 * {@link #addFiles()} in the same thread context. But for extensions resules
		 * from RPKs we have an expensive part -> the O(n) cache flush. So we do large
		 * batches at once.
		 */
		public void extend(final String[] nms) {
			for (int k = 0; k < nms.length; k += 2) {
				addPathAndUri(nms[k + 0], nms[k + 1]);
			}
			filenamesA = null;
			// This forces a rebuild of the merged map that includes the added entries.
			resolveMap = null;
			flushCache();
			updateResolveMap();

			generation.incrementAndGet();
		}

		/**
		 * Add a path/URI pair and recursively process RPKs
		 * 
		 * @param vfs path
		 * @param key URI
		 */
		private void addPathAndUriRecursive(final String vfs, final String key) {
			addPathAndUri(vfs, key);
			if (allowRecursiveResolve(key))
				try {
					String[] nms2 = CEClient.createResolveMap(new URI(key));
					if (nms2 != null)
						for (int k2 = 0; k2 < nms2.length; k2 += 2) {
							String key2 = nms2[k2 + 1];
							String vfs2 = nms2[k2 + 0];
							// Nested entries are prefixed with the container's VFS path. For
							// example, "/p/a.rpk" plus "rules/x.cga" gives "/p/a.rpk/rules/x.cga".
							String vfs3 = vfs + "/" + vfs2;
							addPathAndUri(vfs3, key2);
						}
				} catch (URISyntaxException e) {
					// Scan error on file
				}
		}

		/**
		 * Add resolve map entry
		 * @param vfs path
		 * @param key URI
		 */
		private void addPathAndUri(String vfs, String key) {
			// VFS path
			StringBuilder vfsPath = new StringBuilder(vfs.length());
			String vfsName = TextUtilities.getParentPathAndName(vfs, vfsPath);

			idxs.add(filenames.getOrCreate(vfsPath.toString()));
			idxs.add(filenames.getOrCreate(vfsName));

			// Key URI
			vfsPath.setLength(0);
			TextUtilities.getParentPathAndName(URIUtils.trimFragmentAndQuery(key), vfsPath);
			// The parent is computed from the trimmed key, but the name is cut from the untrimmed
			// key, so any query or fragment stays on the name. For example, "file:/a/b.cgb?x"
			// gives the parent "file:/a" and the name "b.cgb?x".
			String keyName = key.substring(vfsPath.length() + 1);
			
			idxs.add(filenames.getOrCreate(vfsPath.toString()));
			idxs.add(filenames.getOrCreate(keyName));
		}

		/**
		 * Collect assets of a resource recursively (folder) or for an RPK file
		 * 
		 * @param container Container resource
		 * @param files     list to receive files
		 * @return files list
		 */
		private Set<IFile> collect(final IContainer container, final Set<IFile> files) throws CoreException {
			if (PreviewFactory.isPreviewContainer(container))
				return files;

			// In the ce.lib project, only the assets, rules and bin folders are scanned.
			final boolean ceLib = "ce.lib".equals(container.getProject().getName());
			for (IResource r : container.members()) {
				if (r instanceof IContainer) {
					if (ceLib) {
						String name = r.getName();
						if (!(CEFolder.ASSETS.toString().equals(name) || CEFolder.RULES.toString().equals(name) || CEFolder.BIN.toString().equals(name)))
							continue;
					}
					collect((IContainer) r, files);
				} else if (r instanceof IFile && EXTS.contains(r.getFileExtension()))
					files.add((IFile) r);
			}

			return files;
		}

		/**
		 * Filename iterator
		 */
		@Override
		public Iterator<String> iterator() {
			return new Iterator<String>() {

				private int i;

				final int[] starts = filenames.getStarts();

				final char[] fnames = filenames.getChars();

				@Override
				public boolean hasNext() {
					// Each call to next consumes two ints, so every entry yields two strings:
					// first its VFS path, then its key URI.
					return i < idxs.size() / 2;
				}

				@Override
				public String next() {
					int idx0 = idxs.get(i * 2 + 0);
					int idx1 = idxs.get(i * 2 + 1);
					i++;
					// Consecutive starts bound each name, so the length is starts[idx+1] -
					// starts[idx].
					return new String(fnames, starts[idx0], starts[idx0 + 1] - starts[idx0]) + '/'
							+ new String(fnames, starts[idx1], starts[idx1 + 1] - starts[idx1]);
				}

				/**
				 * This unmodifiable iterator.
				 */
				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		/**
		 * Flush cache for this entries
		 */
		public void flushCache() {
			if (filenamesA == null) {
				filenamesA = new String[idxs.size() / 4];
				int i = 0;
				// Only the second string of each entry, the key URI, is kept for the decoder cache
				// flush.
				for (Iterator<String> it = iterator(); it.hasNext();) {
					it.next();
					filenamesA[i++] = it.next();
				}
			}
			CEClient.flushCacheEntries(filenamesA);
		}
		
		/**
		 * Set structure change.
		 * @param structureChange
		 */
		public void setStructureChange(boolean structureChange) {
			this.structureChange = structureChange;
		}

	}
	
	/**
	 * Content unknown
	 */
	public static final String UNKNWON_TEXTURE = "builtin:unknowntexture.png";
	
	private static final boolean DBG = false;

	/**
	 * Should a resolve file related to CGA compiles?
	 * @param file
	 * @return true, if the file extension supports embedded resources
	 */
	public static boolean allowRecursiveResolve(final String file) {
		final int ix = file.lastIndexOf('.');
		// ix > 0 excludes names that only start with a dot. Matching is case-exact, which is why
		// EXTSEMBEDDED holds both cases.
		return (ix > 0 && EXTSEMBEDDED.contains(file.substring(ix + 1)));
	}

}
