/* Stand-in for the host application's org.corebounce.rcp.ILogContext: a receiver of log messages that belong
to one object. */
package org.corebounce.rcp;

import java.util.Map;

public interface ILogContext {
	/** Logs msg with an IStatus severity; returns false when the message could not be logged. */
	boolean log(int severity, String prefix, String msg, Map<String, Object> attrs);
}
