/* Stand-in for the host application's org.corebounce.util.MemoryTrackerObject: base class of
 * memory-tracked objects; it keeps an object id and the creation time (no real tracking). */
package org.corebounce.util;

import java.io.PrintWriter;

public abstract class MemoryTrackerObject implements IMemoryTrackerObject {
	private final long objectID = ClassUtilities.getNewObjectID();
	private final int creationTime = (int)(System.currentTimeMillis() / 1000L);

	@Override
	public abstract String getMemoryTrackerInfo();

	@Override
	public abstract long getMemoryTrackerSize();

	@Override
	public String getMemoryTrackerName() {
		return TextUtilities.getShortClassName(this);
	}

	@Override
	public long getObjectID() {
		return objectID;
	}

	/** Seconds since the epoch at construction. */
	@Override
	public int getCreationTime() {
		return creationTime;
	}

	@Override
	public boolean hasStackTrace() {
		return false;
	}

	@Override
	public void printStackTrace(final PrintWriter pw) {
	}
}
