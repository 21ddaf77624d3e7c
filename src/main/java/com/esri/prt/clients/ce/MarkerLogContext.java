/*
 * Turns log calls about an IDerivable into Eclipse problem markers of type ERROR_MARKER_ID on a
 * resource, or prints them to stdout when the resource is null. get caches one context per
 * derivable, so the resource and identity captured on the first call are reused afterwards. log
 * maps the status severity to a marker severity and tags each marker with the object's UUID and
 * sub-object id. clearMarkers removes these markers from a resource and everything below it.
 */
package com.esri.prt.clients.ce;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.corebounce.rcp.ILogContext;
import org.corebounce.script.JObjectId;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class MarkerLogContext implements ILogContext {
	public static final String ERROR_MARKER_ID = "com.esri.prt.clients.ce.error",
			UUID = "uuid",
			SUB_OBJ_ID = "subObjId";
	/**
	 * Weak keys let a cached context be dropped once its derivable is no longer referenced; access
	 * goes through static synchronized methods.
	 */
	private static final Map<IDerivable, MarkerLogContext> derivable2ctx = new WeakHashMap<IDerivable, MarkerLogContext>();
	private IResource resource;
	private java.util.UUID uuid;
	private int subObjId;
	private String name;
	
	public MarkerLogContext(IResource resource, IDerivable derivable) {
		this.resource = resource;
		this.name = derivable.toString();
		uuid = derivable.getUUID();
		subObjId = derivable.getSubObjId();
	}
	
	public static synchronized ILogContext get(IResource resource, IDerivable derivable) {
		// A cached context keeps the resource from its first creation, even if a later call passes
		// a different one.
		MarkerLogContext ctx = derivable2ctx.get(derivable);
		if(ctx == null) {
			ctx = new MarkerLogContext(resource, derivable);
			derivable2ctx.put(derivable, ctx);
		}
		return ctx;
	}

	@Override
	public boolean log(int severity, String prefix, String msg, Map<String, Object> attrs) {
		Map<String, Object> map = new HashMap<String, Object>();
		MarkerUtilities.setMessage(map, msg);
		// Only WARNING and ERROR map directly; every other severity becomes an info marker.
		switch(severity) {
			case IStatus.WARNING: map.put(IMarker.SEVERITY, IMarker.SEVERITY_WARNING); break;
			case IStatus.ERROR: map.put(IMarker.SEVERITY, IMarker.SEVERITY_ERROR); break;
			default:
				map.put(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
		}
		try {
			map.put(UUID, UUIDGen.asBinaryString(uuid));
			map.put(SUB_OBJ_ID, subObjId);
			String objId = JObjectId.toString(uuid, subObjId);
			if(resource == null) {
				System.out.println(name + ":" + map); // just echo to stdout
			} else {
				// Caller attributes are added after the built-in ones and can replace them, except
				// location and editor id, which are set afterwards for .cej resources.
				if(attrs!= null)
					map.putAll(attrs);
				
				if(TextUtilities.hasFileExtension(resource.getName(), "cej")) {
					map.put(IMarker.LOCATION, name + " - " + objId);
					map.put("org.eclipse.ui.editorID", "com.procedural.cityengine.editors.editor.cEModel");
				}
				MarkerUtilities.createMarker(resource, map, ERROR_MARKER_ID);
			}
			// True means the marker was created or echoed; anything thrown while building or
			// creating it makes the method return false.
			return true;
		}
		catch(Throwable t) {
			// ignore
		}
		return false;
	}

	public static synchronized void clearMarkers(IResource resource) {
		
		try {
			// The true argument also matches marker subtypes, and DEPTH_INFINITE covers all
			// descendant resources.
			resource.deleteMarkers(ERROR_MARKER_ID, true, IResource.DEPTH_INFINITE);
		} catch (Throwable e) {
			// ignore
		}
	}
}
