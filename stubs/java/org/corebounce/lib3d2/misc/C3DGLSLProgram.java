/* Stand-in for the host application's org.corebounce.lib3d2.misc.C3DGLSLProgram: a GLSL program; no GL
here, so its GL name is 0. */
package org.corebounce.lib3d2.misc;

import javax.media.opengl.GL4;

public class C3DGLSLProgram {

	public int getGLName(GL4 gl) {
		return 0;
	}
}
