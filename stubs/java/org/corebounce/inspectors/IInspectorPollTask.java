/* Stand-in for the host application's org.corebounce.inspectors.IInspectorPollTask: a task the
 * inspector polls. */
package org.corebounce.inspectors;

import java.io.File;

public interface IInspectorPollTask {
	void poll(File file);
}
