/* Stand-in for the host application's com.esri.renderer.RendererHelper: uniform parameter sets and
polygon offset presets. */
package com.esri.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

public class RendererHelper {

	public enum PolygonOffsetMode {
		NATIVE(1f, 1f), LINES(-1f, -1f);

		public final float factor;
		public final float units;

		PolygonOffsetMode(float factor, float units) {
			this.factor = factor;
			this.units = units;
		}
	}

	/** Uniform values to set, by uniform name. */
	public static class ParameterHelper {
		private final Map<String, float[]> uniforms = new LinkedHashMap<>();

		public void uniform2f(String name, float x, float y) {
			uniforms.put(name, new float[] { x, y });
		}

		public void uniform3f(String name, float x, float y, float z) {
			uniforms.put(name, new float[] { x, y, z });
		}

		/** The values set for the uniform, or null. */
		public float[] getUniform(String name) {
			return uniforms.get(name);
		}
	}
}
