package com.esri.prt.clients.ce;

import org.corebounce.rcp.IDisposable;
import org.corebounce.rcp.Log;

/**
 * This class is not final so that users can derive from it in order to
 * receive their log messages.
 * 
 */
public class CELogHandler implements IDisposable {

	private final static boolean DBG_PRT_CONSOLE = false;

	/**
	 * 0 means disposed. Any other value is the native handler created for this object.
	 */
	private long nativeHandler;

	public CELogHandler() {
		nativeHandler = CEClient._createLogHandler(this);
	}

	/**
	 * Forwards a log message to the platform log.
	 * 
	 * @param msg
	 * @param level
	 */
	void logEvent(final String msg, CEClient.LogLevel level) {
		Log.log(level.getSeverity(), Activator.ID, msg, false);
	}

	/**
	 * Entry point taking raw characters and a numeric level. The level is converted through
	 * LogLevel.valueOf(int).
	 */
	final void logEvent(final char[] msg, int level) {
		logEvent(new String(msg), CEClient.LogLevel.valueOf(level));
	}

	@Override
	public void dispose() {
		// A second dispose does nothing, because the handle is reset to 0.
		if (!isDisposed()) {
			CEClient._destroyLogHandler(nativeHandler);
			nativeHandler = 0;
		}
	}

	@Override
	public boolean isDisposed() {
		if (nativeHandler == 0) {
			return true;
		}
		return false;
	}

}
