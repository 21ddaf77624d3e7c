/*
 * Tracks the shape trees of one derivable object in an ordered list, where the last entry is the
 * current tree and each entry has an id and an in-use count. setShapeTree appends a tree and
 * removes older entries whose count is zero, flushing their CEClient cache entries. Those cache
 * entries are keyed by the object id and the tree id. Callers adjust counts by id with
 * incSTInUseCount and decSTInUseCount, and ids come from a static counter that only the SWT thread
 * may advance.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.util.LinkedList;
import java.util.List;

import org.corebounce.script.JObjectId;
import org.corebounce.threads.EXE;
import org.corebounce.util.TextUtilities;

public class ShapeTreesTracker {

	/**
	 * Flushing asks the cache to drop only ids of zero or more, so an entry stored under this id
	 * is removed without a cache flush.
	 */
	public static long NO_CACHE = -1;

	private static class STEntry  {
		IShapeTree shapeTree;
		long id;
		int inUseCount;
	}

	private List<STEntry> shapeTrees = new LinkedList<>();
	private static long nextSTId = 0;
	private IDerivable derivable;

	public ShapeTreesTracker(IDerivable derivable) {
		this.derivable = derivable;
	}

	public void dispose() {
		flushAllUnusedShapeTrees();
		// Expects every entry's count to have fallen to zero before disposal.
		assert shapeTrees.isEmpty();
		shapeTrees = null;
		derivable = null;
	}

	// Manage use of scene_tree instance
	// Decrement the inUseCount of a previously allocated scene_tree id
	public synchronized void decSTInUseCount(long stId) {
		// An id that is not in the list is ignored.
		for (STEntry st : shapeTrees) {
			if (st.id == stId) {
				st.inUseCount--;
				assert st.inUseCount >= 0;
				break;
			}
		}
	}

	// Increment the inUseCount of a previously allocated scene_tree id
	public synchronized void incSTInUseCount(long stId) {
		for (STEntry st : shapeTrees) {
			if (st.id == stId) {
				assert st.inUseCount >= 0;
				st.inUseCount++;
				break;
			}
		}
	}

	public synchronized long getCurSTIdAndincInUseCount() {
		// Throws IndexOutOfBoundsException when no tree has been set.
		STEntry st = shapeTrees.get(shapeTrees.size() - 1);
		st.inUseCount++;
		return st.id;
	}
	
	public static long getNextSTId() {
		if (!EXE.isSWTThread())
			throw new IllegalThreadStateException("not SWT thread");

		long ret = nextSTId;
		// Wraps from Long.MAX_VALUE back to 0, so the ids handed out are never negative.
		if (nextSTId == Long.MAX_VALUE)
			nextSTId = 0;
		else
			nextSTId++;

		return ret;
	}

	public synchronized long getCurrentSTId() {
		return shapeTrees.get(shapeTrees.size() - 1).id;
	}

	public synchronized void setShapeTree(IShapeTree st,long stId) {
		STEntry stentry = new STEntry();
		stentry.shapeTree = st;
		stentry.id = stId;
		stentry.inUseCount = 0;
		shapeTrees.add(stentry);
		// The tree just added is kept even though its count is 0.
		flushUnusedShapeTrees(true);
	}

	public synchronized IShapeTree getCurrentShapeTree() {
		return shapeTrees.isEmpty() ? null : shapeTrees.get(shapeTrees.size()-1).shapeTree;
	}

	public synchronized IShapeTree getShapeTree(long id) {
		for (STEntry st : shapeTrees) {
			if (st.id == id)
				return st.shapeTree;
		}
		return null;
	}

	public synchronized void clearShapeTree() {
		flushAllUnusedShapeTrees();
		assert shapeTrees.isEmpty();
	}

	public static String getOIDString(IDerivable derivable){
		return derivable == null ? null : JObjectId.toString(derivable.getUUID(), derivable.getSubObjId());
	}

	public static String getShapeTreeCacheKey(IDerivable derivable, long id){
		// An object id string followed by a colon and the tree id, for example with tree id 5 the
		// key ends in :5.
		return getOIDString(derivable) + ':' + Long.toString(id);
	}
	
	private void flushUnusedShapeTrees(boolean leaveNewest) {
		int i = 0;
		// i moves only past entries that are kept, because a removal shifts later entries down:
		// counts 0,2,0,0 with leaveNewest give 2,0.
		while (i != shapeTrees.size()) 
			if (leaveNewest && i == shapeTrees.size() - 1)
				i++;
			else {
				STEntry entry = shapeTrees.get(i);
				if (entry.inUseCount == 0) {
					if (entry.id >= 0)
						CEClient.flushCacheEntry(AbstractCodecInfo.ContentType.CT_SHAPETREE, getShapeTreeCacheKey(derivable, entry.id));
					shapeTrees.remove(i);
				} else 
					i++;
			}
	}

	@Override
	public synchronized String toString()  {
		StringBuilder sb = new StringBuilder();
		for (STEntry entry : shapeTrees) 
			sb.append("[").append(TextUtilities.toString(entry.shapeTree)).append(" - ").append(entry.id).append(" - ").append(entry.inUseCount).append("]");
		return sb.toString();
	}

	public synchronized void flushAllUnusedShapeTrees() {
		flushUnusedShapeTrees(false);
	}
	
	public synchronized void flushOldUnusedShapeTrees() {
		flushUnusedShapeTrees(true);
	}
	
}
