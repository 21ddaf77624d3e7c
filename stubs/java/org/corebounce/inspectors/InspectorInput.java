/* Stand-in for the host application's org.corebounce.inspectors.InspectorInput: only the type and
 * its comparator interface are used by the plug-in. */
package org.corebounce.inspectors;

public class InspectorInput {

	/** Orders the objects under inspection. */
	public interface IComparator {
		int compare(Object o1, Object o2);
	}
}
