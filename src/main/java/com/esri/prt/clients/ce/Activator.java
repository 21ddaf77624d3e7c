/*
 * Plug-in activator that records itself as the shared instance and loads the native libraries in
 * its constructor. getDefault returns that instance, and if it is called before the platform has
 * created the plug-in, it constructs one, which loads the libraries as well.
 */
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.LoadLibrary;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	public static final String		ID	= IDUtilities.id(Activator.class);

	// The shared instance
	private static Activator		plugin;

	public Log log = Log.get(this);
	
	/**
	 * The constructor
	 */
	public Activator() {
		// The instance must be stored before getDefault is called on the next line; otherwise
		// getDefault would see null and construct a second Activator.
		setPlugin(this);
		// Load native libraries
		Activator.getDefault();
		// Libraries load in this fixed sequence, and loadLibrary only prints a failure, so one
		// missing library does not stop the later ones from being attempted.
		loadLibrary("glutess");
		loadLibrary("com.esri.prt.renderer.opengl");
		loadLibrary("com.esri.prt.toolbox");
		loadLibrary("com.esri.prt.core");
		loadJogl();
		loadLibrary("com_esri_prt_clients_ce");
		
	}

	private void loadLibrary(String name) {
		try {
			new SystemLoadLibrary(name);
		} catch (Throwable e) {
			System.out.println("Failed to load " + name + ": " + e);
		}
	}

	private void loadJogl() {
		try {
			// Reflecting on C3DContext forces that class to be resolved here, so a load failure is
			// caught and printed instead of surfacing later.
			C3DContext.class.getFields();
		} catch (Throwable e) {
			System.out.println("failed to activate jogl: " + e);
		}
	}

	private static void setPlugin(Activator p) {
		plugin = p;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		if (plugin == null) {
			System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
			// The nested constructor already calls setPlugin(this), so this assignment stores the
			// same object again.
			setPlugin(new Activator());
		}
		return plugin;
	}

	private static class SystemLoadLibrary extends LoadLibrary {
		public SystemLoadLibrary(String name) {
			super(name);
		}
		@Override
		protected final void load(String name) {
			// System.loadLibrary maps the bare name to the platform's file name and searches
			// java.library.path.
			System.loadLibrary(name);
		}
	}
}
