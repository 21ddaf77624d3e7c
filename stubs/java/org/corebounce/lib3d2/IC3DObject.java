/* Stand-in for the host application's org.corebounce.lib3d2.IC3DObject: marker type of scene objects. */
package org.corebounce.lib3d2;

public interface IC3DObject {
}
