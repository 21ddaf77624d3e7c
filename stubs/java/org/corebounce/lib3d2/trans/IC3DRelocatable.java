/* Stand-in for the host application's org.corebounce.lib3d2.trans.IC3DRelocatable (type only). */
package org.corebounce.lib3d2.trans;

public interface IC3DRelocatable {
}
