/* Stand-in for the host application's org.corebounce.util.IMemoryTrackerObject: an object that
 * reports its memory use to the host's memory tracker. */
package org.corebounce.util;

import java.io.PrintWriter;

import org.corebounce.collections.IObjectID;

public interface IMemoryTrackerObject extends IObjectID {
	String getMemoryTrackerName();

	String getMemoryTrackerInfo();

	long getMemoryTrackerSize();

	int getCreationTime();

	boolean hasStackTrace();

	void printStackTrace(PrintWriter pw);
}
