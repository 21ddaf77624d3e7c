/* Stand-in for the host application's org.corebounce.lib3d2.misc.C3DShaderRegistry: shader lookup. No
shaders are compiled here, so there is no program for any id. */
package org.corebounce.lib3d2.misc;

public class C3DShaderRegistry {

	public static C3DGLSLProgram getGLSLProgram(Object renderHost, String id) {
		return null;
	}
}
