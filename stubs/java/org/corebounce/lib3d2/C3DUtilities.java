/* Stand-in for the host application's org.corebounce.lib3d2.C3DUtilities: the GL-thread check. The
host renders on the SWT thread, so that thread counts as the OpenGL thread here. */
package org.corebounce.lib3d2;

import org.corebounce.threads.EXE;

public class C3DUtilities {

	public static boolean isOpenGLThread() {
		return EXE.isSWTThread();
	}
}
