/*
 * Builds an array of materials of type T from an array of names.
 */
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.buffers.IC3DMaterial;

public interface IMaterialFactory<T extends IC3DMaterial> {

	public T[] create(String[] names);

}
