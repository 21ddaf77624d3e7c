/* Stand-in for the host application's org.corebounce.lib3d2.IC3DObjectSetProvider: a model that
provides scene objects (type only). */
package org.corebounce.lib3d2;

public interface IC3DObjectSetProvider {
}
