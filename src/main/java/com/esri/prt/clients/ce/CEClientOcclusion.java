/*
 * Keeps a static registry from occlusion-set keys, derived from a derivable's variant bits, to
 * native occlusion-set handles. Each set counts its tracked users and queues handles for release.
 * Release is deferred: processDisposedOcclusionHandles, or lockOcclusionSets(true), takes the
 * write lock, destroys sets whose count is zero and frees the queued handles. Map access is
 * synchronized on the map itself. The read/write lock keeps holders of the read lock from
 * overlapping a disposal pass, and callers must unlock the lock they are given.
 */
package com.esri.prt.clients.ce;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.corebounce.collections.LongList;

/**
 * Class takes care of the mapping of variant number and occlusion set handles.
 * Static methods only for internal use.
 * 
 */
public final class CEClientOcclusion {

	private final static Map<Long, OcclusionSet> KEYS2OCCLUSION_SET = new HashMap<Long, OcclusionSet>();
	private final static ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();


	private static native long _createOcclusionSet();
	private static native void _destroyOcclusionSet(long handle);
	private static native void _disposeOcclusionHandles(long setHandle, long[]	handles, int numHandles);

	/**
	 * Variant 0 maps to the universal key 1. An odd variant clears bit 0, so 0b1011 becomes
	 * 0b1010. An even variant is complemented, so 6 becomes -7, which has every bit set except
	 * bits 1 and 2.
	 */
	public static long getOcclusionSetKey(IDerivable derivable) {

		assert !derivable.isDisposed() : "Derivable disposed, unable to get variant.";

		long variant = derivable.getDerivableSource().getVariant();
		
		if (variant == 0L)
			// when 0, then it always renders everything.
			return 1L;
		else if ((variant & 0x1) > 0L) {
			// inclusive
			long key = (variant & ~0x1);
			assert (key != 0L) : "Invalid variant.";
			return key;
		} else {
			// exclusive
			long key = ~(variant);
			assert (key != 0L) : "Invalid variant.";
			return key;
		}
	}

	/**
	 * Key 1 matches any query; otherwise a single shared bit is enough, so query 0b0100 matches
	 * set key 0b0110.
	 */
	public static boolean queryKeyMatchesOcclusionSetKey(long queryKey, long setKey) {
		if (setKey == 1L) {
			// universal handle -> always matches
			return true;
		}
		return ((queryKey & setKey) != 0L);
	}

	/**
	 * Returns null instead of an empty list when no registered set matches.
	 */
	public static LongList getMatchingOcclusionSetHandles(long queryKey) {

		LongList handles = new LongList();

		synchronized (KEYS2OCCLUSION_SET) {

			for (Map.Entry<Long, OcclusionSet> entry : KEYS2OCCLUSION_SET.entrySet()) {

				long setKey = entry.getKey();

				if (queryKeyMatchesOcclusionSetKey(queryKey, setKey)) {
					OcclusionSet set = entry.getValue();
					handles.add(set.handle);
				}
			}
		}
	
		if(handles.isEmpty()) {
			return null;
		}
		
		return handles;
	}

	/**
	 * A new set starts with count 0, and a disposal pass destroys count-zero sets, so
	 * addHandleTracking has to run before the next pass or the new set is lost.
	 */
	public static long getOrCreateOcclusionSetHandle(long occlusionSetKey) {
	
		synchronized (KEYS2OCCLUSION_SET) {

			Long key = Long.valueOf(occlusionSetKey);

			OcclusionSet set = KEYS2OCCLUSION_SET.get(key);

			if (set == null) {
				set = new OcclusionSet(_createOcclusionSet());
				KEYS2OCCLUSION_SET.put(key, set);
			}

			return set.handle;
		}
	}

	/**
	 * Handles are only queued here, and the native release happens in the next disposal pass. A
	 * handle of -1 is ignored.
	 */
	public static void disposeOcclusionHandle(long occlusionHandle, long occlusionSetKey) {
		synchronized (KEYS2OCCLUSION_SET) {
			OcclusionSet set = KEYS2OCCLUSION_SET.get(Long.valueOf(occlusionSetKey));
			assert set != null;

			if(occlusionHandle != -1) {
				set.disposeList.add(occlusionHandle);
			}
		}
	}

	/**
	 * Needs only the map monitor, so the write lock is taken only when there is a zero-count set
	 * or a queued handle.
	 */
	private static boolean needsDisposalProcess() {

		synchronized (KEYS2OCCLUSION_SET) {

			if(KEYS2OCCLUSION_SET.isEmpty())
				return false;

			for(OcclusionSet s : KEYS2OCCLUSION_SET.values()) {
				if(s.count == 0 || !s.disposeList.isEmpty()) {
					return true;
				}
			}

			return false;
		}
	}

	private static void processDisposedOcclusionHandlesInternal() {

		synchronized (KEYS2OCCLUSION_SET) {
			Iterator<Map.Entry<Long, OcclusionSet>> it = KEYS2OCCLUSION_SET.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<Long, OcclusionSet> e = it.next();
				OcclusionSet set = e.getValue();

				// count == 0: delete the entire occlusion set, else: dispose the collected occlusion handles.
				if(set.count == 0) {
					_destroyOcclusionSet(set.handle);
					it.remove();
				}else if (!set.disposeList.isEmpty()) {
					// The list's array is passed together with its size, so only the first size
					// entries are released.
					_disposeOcclusionHandles(set.handle, (long[]) set.disposeList._getArray(), set.disposeList.size());
					set.disposeList.clear();
				}
			}
		}
	}

	public static void processDisposedOcclusionHandles() {

		if(!needsDisposalProcess())
			return;

		// The write lock waits until all read-lock holders from lockOcclusionSets(false) have
		// unlocked, so no set is destroyed while a reader still uses its handle.
		Lock lock = LOCK.writeLock();
		lock.lock();
		try {
			processDisposedOcclusionHandlesInternal();
		}finally {
			lock.unlock();
		}
	}


	/**
	 * Increments must be balanced by removeHandleTracking; when the count returns to 0, the next
	 * disposal pass destroys the set.
	 */
	public static void addHandleTracking(long occlusionSetKey) {
		synchronized (KEYS2OCCLUSION_SET) {
			OcclusionSet set = KEYS2OCCLUSION_SET.get(Long.valueOf(occlusionSetKey));
			assert set != null;
			set.count++;
		}
	}

	public static void removeHandleTracking(long occlusionSetKey) {
		synchronized (KEYS2OCCLUSION_SET) {
			OcclusionSet set = KEYS2OCCLUSION_SET.get(Long.valueOf(occlusionSetKey));
			assert set != null;
			assert set.count >= 1;
			set.count--;
		}
	}

	/**
	 * Locks the occlusion sets globally for the calling thread.
	 * @param fullCheck if true the write lock is taken and disposed occlusion
	 *        handles are processed, otherwise the read lock is taken
	 * @return the lock
	 */
	public static Lock lockOcclusionSets(boolean fullCheck) {
		// A full check runs a disposal pass while holding the write lock; the caller owns the
		// returned lock and must unlock it.
		Lock lock;
		if (fullCheck) {
			lock = LOCK.writeLock();
			lock.lock();
			processDisposedOcclusionHandlesInternal();
		} else {
			lock = LOCK.readLock();
			lock.lock();
		}
		return lock;
	}
	
	/**
	 * Destroys the native handle of every set still registered and then empties the map.
	 */
	public static void shutdown() {

		assert KEYS2OCCLUSION_SET.isEmpty() : "Found open occlusion sets.";

		for (OcclusionSet s : KEYS2OCCLUSION_SET.values()) {
			_destroyOcclusionSet(s.handle);
		}

		KEYS2OCCLUSION_SET.clear();
	}

	public static boolean isEmpty() {
		return KEYS2OCCLUSION_SET.isEmpty();
	}

	/**
	 * Pairs a native set handle, which must be nonzero, with its user count and the handles
	 * waiting to be released.
	 */
	private static class OcclusionSet {

		public final long handle;
		public int count = 0;

		public final LongList disposeList = new LongList();

		public OcclusionSet(long handle) {
			assert handle != 0L;
			this.handle = handle;
		}
	}
}
