/*
 * Holds a single process-wide list of CGA listeners in static state. The add and remove methods
 * change that list, and getCGAListeners returns the live list itself, not a copy.
 */
package com.esri.prt.clients.ce;

import org.eclipse.core.runtime.ListenerList;

public final class CGAListenerRegistry
{
	private static final ListenerList<ICGAListener> cgaListeners = new ListenerList<>();

	public static ListenerList<ICGAListener> getCGAListeners()
	{
		return cgaListeners;
	}

	public static void addCGAListener(final ICGAListener listener)
	{
		cgaListeners.add(listener);
	}

	public static void removeCGAListener(final ICGAListener listener)
	{
		cgaListeners.remove(listener);
	}
}
