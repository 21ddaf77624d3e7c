/* Stand-in for the host application's org.corebounce.collections.IObjectID: an object with a
 * process-unique numeric id. */
package org.corebounce.collections;

public interface IObjectID {
	long getObjectID();
}
